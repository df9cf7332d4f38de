/*
 * Callback for a stream info request: a result shows track info for the captured item. Only error
 * codes -3 and -1 keep the returned content on the activity, and other errors are dropped.
 */
package com.fenvanix.vancouvercanada;

final class Radio105949$15 implements StreamInfoTask2.ResultListener {
	final Radio105949 radio;
	final AudioItem item;
	
	Radio105949$15(Radio105949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String content, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = content;
		}
		
	}

}
