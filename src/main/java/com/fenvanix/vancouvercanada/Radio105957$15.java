/*
 * Receives StreamInfoTask2 results for one AudioItem on behalf of a Radio105957: stats are
 * forwarded with the item to Radio105957.access$3100, and for error codes -3 and -1 the raw HTML
 * is kept in lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105957$15 implements StreamInfoTask2.ResultListener {
	
	final Radio105957 radio;
	
	final AudioItem item;
	
	Radio105957$15(Radio105957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats stats) {
		Radio105957.access$3100(radio, item, stats);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Any other error code leaves lastBadHtml unchanged.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = badHtml;
		}
	}
}
