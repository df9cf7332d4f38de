/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105968$18 implements Runnable {

	Radio105968$18(
		final Radio105968		radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

	final Radio105968		radio;
}
