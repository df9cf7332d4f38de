/*
 * Result listener bound to one screen and item: results go to showTrackInfo, and only error codes
 * -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105962$15 implements StreamInfoTask2.ResultListener {
	
	final Radio105962 radio;
	final AudioItem item;
	
	Radio105962$15(Radio105962 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int code)
	{
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onResult(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}
}
