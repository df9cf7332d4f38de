package com.fenvanix.vancouvercanada;

import android.widget.Toast;

/**
 * Ends a failed track info lookup on the activity by showing a long toast with the
 * unable_to_get_track_info message.
 */
final class Radio105969$18
implements Runnable {
    final Radio105969 activity;

    Radio105969$18(Radio105969 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message appears.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
