/*
 * Forwards stream info results for the item to the activity's updateTrackInfo. On error codes -3
 * or -1 it stores the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
	final Radio105941 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio105941 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ListenerStats details)
	{
		radio.updateTrackInfo(item, details);
	}

	@Override
	public void onError(String html, int error)
	{
		if (error == -3)
		{
			radio.lastBadHtml = html;
		}
		else if (error == -1)
		{
			radio.lastBadHtml = html;
		}
	}
	
}
