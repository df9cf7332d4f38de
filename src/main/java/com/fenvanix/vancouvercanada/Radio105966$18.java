/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105966$18 implements Runnable {
	final Radio105966 radio;
	
	Radio105966$18 (Radio105966 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
