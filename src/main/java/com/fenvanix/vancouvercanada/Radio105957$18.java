/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105957$18 implements Runnable {
	final Radio105957 radio;
	
	Radio105957$18(Radio105957 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
