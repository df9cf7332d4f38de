package com.fenvanix.vancouvercanada;

import android.widget.Toast;

/**
 * Holds only the screen, unlike the item-bound runnables, which also serves as the Toast's context
 * for the unable_to_get_track_info message.
 */
final class Radio105962$18 implements Runnable {
	
	final Radio105962 radio;
	
	Radio105962$18(Radio105962 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
