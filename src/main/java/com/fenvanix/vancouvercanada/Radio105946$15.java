/*
 * Listener binding a StreamInfoTask2 result to one AudioItem: results go to
 * Radio105946.access$3100 with that item, and messages for error codes -3 or -1 are stored in
 * lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105946$15 implements StreamInfoTask2.ResultListener {
	Radio105946$15(Radio105946 this$0, AudioItem val$item) {
		radio = this$0;
		item = val$item;
	}

	final Radio105946 radio;
	final AudioItem item;

	@Override
	public final void onResult(ListenerStats result) {
		Radio105946.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String msg, int result) {
		if (result == -3 || result == -1)
			radio.lastBadHtml = msg;
	}
}
