/*
 * Closes dialog 3 on the owning Radio105944 and shows a long toast saying track info could not be
 * obtained.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105944$18
        implements Runnable
{
    Radio105944$18(final Radio105944 owner)
    {
        radio = owner;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Radio105944 radio;
}
