/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105951$18 implements Runnable {
	final Radio105951 outer;
	Radio105951$18(Radio105951 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
