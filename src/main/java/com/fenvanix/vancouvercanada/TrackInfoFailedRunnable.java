/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Radio105955 radio;

	TrackInfoFailedRunnable(Radio105955 context) {
		this.radio = context;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
