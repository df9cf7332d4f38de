/*
 * Handles the result of a StreamInfoTask2 request for one item: results go to the outer
 * showTrackInfo, and only errors -3 and -1 keep their HTML.
 */
package com.fenvanix.vancouvercanada;

final class Radio105951$15 implements StreamInfoTask2.ResultListener {
	final Radio105951 outer;
	final AudioItem item;
	Radio105951$15(Radio105951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}
	@Override
	public final void onError(String html, int error) {
		if (error != -3 && error != -1) {
			// Only keep the response for errors -3 and -1
			return;
		 }
		outer.lastBadHtml = html;
	}
}
