/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105954$18 implements Runnable {
	final Radio105954 owner;

	Radio105954$18(Radio105954 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
