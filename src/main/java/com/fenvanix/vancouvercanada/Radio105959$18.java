/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track details.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105959$18 implements Runnable {
	final Radio105959 outer;

	 Radio105959$18(final Radio105959 activity) {
		outer= activity;
	}

	 @Override
	 public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
