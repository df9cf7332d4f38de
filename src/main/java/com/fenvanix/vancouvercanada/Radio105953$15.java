/*
 * Receives the stream info lookup result for one audio item and passes the listener stats to the
 * activity's track info display.
 */
package com.fenvanix.vancouvercanada;

final class Radio105953$15 implements StreamInfoTask2.ResultListener {
	final Radio105953 radio;
	final AudioItem item;

	Radio105953$15(Radio105953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats)
	{
		Radio105953.showTrackInfo(radio, item, stats);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the html; other errors are dropped.
		if(statusCode == -3 || statusCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}


}
