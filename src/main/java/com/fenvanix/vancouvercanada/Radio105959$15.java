/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem. A result goes with that item
 * to Radio105959.access$3100. On error codes -3 or -1 the returned HTML is kept in the activity's
 * lastBadHtml, and other codes are ignored.
 */
package com.fenvanix.vancouvercanada;

final class Radio105959$15 implements StreamInfoTask2.ResultListener {
	final Radio105959 outer;
	final AudioItem item;

	 Radio105959$15(final Radio105959 activity, final AudioItem audioItem) {
		outer= activity;
		item= audioItem;
	}

	 @Override
	 public final void onResult(final com.fenvanix.vancouvercanada.ListenerStats listenerStats) {
		Radio105959.access$3100(outer, item, listenerStats);
	}

	 @Override
	 public final void onError(final String html, final int errorCode) {
		if (errorCode == -3 ||
			errorCode == -1) {
			outer.lastBadHtml= html;
		}
	}
}
