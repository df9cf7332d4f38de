/*
 * Forwards listener stats for one audio item to the radio screen's track-info display, and on
 * status code -3 or -1 stores the returned HTML as the screen's lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105966$15 implements StreamInfoTask2.ResultListener {
	final Radio105966 radio;
	final AudioItem item;
	
	Radio105966$15 (Radio105966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		this.radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if(statusCode == -3 || statusCode == -1) {
			this.radio.lastBadHtml = html;
		}
	}

}
