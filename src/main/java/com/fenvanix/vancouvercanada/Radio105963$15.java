/*
 * Listener bound to a Radio105963 and an AudioItem: it passes a result with the item to
 * access$3100, and error codes -1 and -3 store the message as lastTrackInfoHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105963$15 implements StreamInfoTask2.ResultListener {

	final Radio105963 this$0;
	final AudioItem val$item;

	Radio105963$15(Radio105963 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		Radio105963.access$3100(this$0, val$item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -1:
			// fall through

		case -3:
			this$0.lastTrackInfoHtml = s;
			return;

		case -2:
		default:
			return;
		}
	}
}
