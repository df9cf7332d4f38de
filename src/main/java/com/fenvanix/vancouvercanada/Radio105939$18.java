/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105939$18 implements Runnable {
	private final Radio105939 mainView;

	Radio105939$18(Radio105939 main_view) {
		this.mainView = main_view;
	}

	@Override
	public final void run() {
		this.mainView.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.mainView, R.string.unable_to_get_track_info, 1).show();
	}
}
