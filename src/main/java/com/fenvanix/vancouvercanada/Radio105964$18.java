/*
 * Runnable for a Radio105964 instance that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105964$18 implements Runnable {
	final Radio105964 this$0;

	Radio105964$18(Radio105964 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);

		// Show error message.
		Toast.makeText(this.this$0, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
