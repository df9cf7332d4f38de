package com.fenvanix.vancouvercanada;

import android.widget.Toast;

/**
 * For displaying a toast when track info can't be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio105958 radio;

	UnableToGetTrackInfoRunnable(Radio105958 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
