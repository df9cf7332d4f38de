/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of the
 * track-info dialog.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105940$18 implements Runnable {
    final Radio105940 this$0;

    Radio105940$18(Radio105940 pActivity) {
        this$0 = pActivity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
