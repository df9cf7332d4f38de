package com.fenvanix.vancouvercanada;

import android.widget.Toast;

/**
 * Closes the track info loading dialog and shows a long toast saying the track info could not be
 * obtained.
 */
final class Radio105953$18 implements Runnable {
	final Radio105953 radio;

	Radio105953$18(Radio105953 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		//Dialog 3: track info loading
		radio.removeDialog(3);
		Toast.makeText(radio, com.fenvanix.vancouvercanada.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}



}
