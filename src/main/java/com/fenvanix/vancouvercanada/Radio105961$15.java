/*
 * Passes a stream info result, together with its audio item, to Radio105961.showTrackInfo.
 */
package com.fenvanix.vancouvercanada;

final class Radio105961$15
	implements StreamInfoTask2.ResultListener
	{
		final AudioItem item;
		final Radio105961 radio;
		Radio105961$15(final Radio105961 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onResult(final ListenerStats streamInfo) {
			this.radio.showTrackInfo(this.item, streamInfo);
		}
		@Override
		public final void onError(final String errorDesc,
			final int errorCode) {
			// Only error codes -3 and -1 store the error description in lastBadHtml; any other
			// error is dropped.
			if ((errorCode == -3)
				|| (errorCode == -1))
				this.radio.lastBadHtml = errorDesc;
		}
	}
