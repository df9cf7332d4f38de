package com.fenvanix.vancouvercanada;

/**
 * Listener for the StreamInfoTask for a track.
 */
final class Radio105958$15 
		implements StreamInfoTask2.ResultListener {
	final Radio105958 radio;
	final AudioItem item;

	Radio105958$15(Radio105958 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		radio.showTrackInfoLater(item, stats);
	}

	@Override
	public final void onError(String html, int status) {
		//keep the html only for result codes -3 and -1
		if (status == -3
				|| status == -1) {
			radio.lastBadHtml = html;
		}
	}

}
