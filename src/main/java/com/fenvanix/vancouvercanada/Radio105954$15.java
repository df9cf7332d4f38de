/*
 * Callback tied to one audio item: error codes -3 and -1 keep the returned HTML on the owner, and
 * a result is handed with the item to the owner.
 */
package com.fenvanix.vancouvercanada;

final class Radio105954$15 implements StreamInfoTask2.ResultListener {
	final Radio105954 owner;
	final AudioItem item;

	Radio105954$15(Radio105954 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio105954.access$3100(this.owner, this.item, stats);
	}
}
