/*
 * Runnable for the track-info failure path that tells the user, on the owner activity, that track
 * info could not be retrieved.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105970$18
    implements Runnable
{

    Radio105970$18(Radio105970 owner)
    {
        radio = owner;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio105970 radio;
}
