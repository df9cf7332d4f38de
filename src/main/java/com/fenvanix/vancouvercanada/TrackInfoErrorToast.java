/*
 * A Runnable that closes the waiting dialog on the given activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Radio105941 radio;	

	TrackInfoErrorToast(Radio105941 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void run()
	{
		// Dialog 3 is the waiting dialog.
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
