/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105947$18 implements Runnable {
    final Radio105947 radio;

    Radio105947$18(Radio105947 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
