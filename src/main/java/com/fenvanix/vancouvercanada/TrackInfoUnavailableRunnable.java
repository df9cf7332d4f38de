/*
 * Shows, on the radio screen, the removal of dialog 3 followed by a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Radio105967 radio;
	
	TrackInfoUnavailableRunnable(Radio105967 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
