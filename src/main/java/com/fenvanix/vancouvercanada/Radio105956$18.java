/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105956$18 implements Runnable {
    final Radio105956 this$0;
    
    Radio105956$18(Radio105956 radio) {
      this$0 = radio;
    }
    
    @Override
    public final void run() {
              this$0.removeDialog(3);
              Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
