/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105949$18 implements Runnable {
	final Radio105949 radio;
	
	Radio105949$18(Radio105949 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
		
	}

}
