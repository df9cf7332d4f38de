/*
 * Removes dialog 3 and shows a long toast saying that track info couldn't be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105961$18
	implements Runnable
	{
		final Radio105961 radio;
		Radio105961$18(final Radio105961 radio) {
			this.radio = radio;
		}
		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
