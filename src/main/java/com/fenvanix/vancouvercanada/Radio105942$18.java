/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105942$18 implements Runnable {
    final Radio105942 radio;

    Radio105942$18(Radio105942 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
