/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the radio's
 * context.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105950$18
        implements Runnable {
    final Radio105950 radio;

    Radio105950$18(Radio105950 link) {
        radio = link;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
