/*
 * Passes StreamInfoTask2 results for one AudioItem on to radio.showTrackInfo. On an error nothing
 * is shown, and lastBadHtml is the only state the listener can change.
 */
package com.fenvanix.vancouvercanada;

final class TrackResultListener implements StreamInfoTask2.ResultListener {
	
	final Radio105955 radio;
	final AudioItem item;

	TrackResultListener(Radio105955 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		
		this.radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int error) {
		
		// Only these error codes keep the returned html.
		switch (error) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		}
	}

}
