/*
 * Passes a stream-info lookup back to the radio screen: a result shows listener statistics for the
 * item, error codes -3 or -1 keep the returned HTML in lastBadHtml, and any other error is
 * ignored.
 */
package com.fenvanix.vancouvercanada;

final class Radio105968$15 implements StreamInfoTask2.ResultListener {

	Radio105968$15(
		final Radio105968		radio,
		final AudioItem			item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ListenerStats listenerStats) {
		radio.showListenerStats(item, listenerStats);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	final Radio105968		radio;
	final AudioItem 		item;
}
