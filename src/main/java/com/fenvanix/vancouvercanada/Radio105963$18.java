/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, duration 1.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105963$18 implements Runnable
{
    final Radio105963  this$0;

    Radio105963$18(Radio105963 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
