/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105965$18 implements Runnable {

    private final Radio105965 activity;

    Radio105965$18(final Radio105965 argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void run() {
        final Radio105965 activity = this.activity;
        activity.removeDialog(3); // DIALOG_WAITING_FOR_TRACK_INFO
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
