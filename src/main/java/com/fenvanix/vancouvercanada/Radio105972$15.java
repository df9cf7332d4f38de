/*
 * Result listener for the captured item. On success it passes the listener stats to
 * radio.showTrackInfo. On error codes -3 or -1 it stores the message in radio.lastBadHtml, and it
 * ignores other codes.
 */
package com.fenvanix.vancouvercanada;

final class Radio105972$15
	implements StreamInfoTask2.ResultListener
{	
	final Radio105972 radio;final AudioItem item;
	
	Radio105972$15(final Radio105972 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats listenerStats)
	{
		radio.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onError(String errorMsg, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = errorMsg;
		}
	}

}
