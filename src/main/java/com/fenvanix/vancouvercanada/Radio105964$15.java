/*
 * Listens for a StreamInfoTask2 result about one AudioItem and passes it with that item to
 * showTrackInfo; on status -3 or -1 it stores the returned content in lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105964$15 implements StreamInfoTask2.ResultListener {
	final Radio105964 this$0;
	final AudioItem val$item;

	Radio105964$15(Radio105964 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public void onResult(ListenerStats stats) {
		this.this$0.showTrackInfo(val$item, stats);
	}

	@Override
	public void onError(String fileContent, int status) {
		if (status == -3
			|| status == -1) {
			this.this$0.lastBadHtml = fileContent;
		}
	}
}
