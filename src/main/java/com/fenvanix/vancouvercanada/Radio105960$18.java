/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast in
 * its place.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105960$18 implements Runnable {
    final Radio105960 owner;

    Radio105960$18(Radio105960 radio105960) {
        this.owner = radio105960;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
