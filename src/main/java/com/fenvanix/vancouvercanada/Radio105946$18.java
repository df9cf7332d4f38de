/*
 * Closes dialog 3 and shows the unable_to_get_track_info toast.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105946$18 implements Runnable {
	Radio105946$18(Radio105946 this$0) {
		radio = this$0;
	}

	final Radio105946 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
