/*
 * Runnable that removes dialog 3 in Radio105943 and shows the unable_to_get_track_info message as
 * a toast.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105943$18
implements Runnable
{

    Radio105943$18(Radio105943 radio105943)
    {
        this$0 = radio105943;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio105943 this$0;
}
