/*
 * Handles the result of a StreamInfoTask2 for one audio item: a result opens the track info dialog
 * with the listener stats, and error codes -3 and -1 keep the returned HTML on the view.
 */
package com.fenvanix.vancouvercanada;

final class Radio105939$15 implements StreamInfoTask2.ResultListener {
	private final Radio105939 mainView;
	private final AudioItem audioItem;

	Radio105939$15(Radio105939 main_view, AudioItem audio_item) {
		this.mainView = main_view;
		this.audioItem = audio_item;
	}

	@Override
	public final void onResult(ListenerStats ls) {
		Radio105939.showTrackInfoDialog(this.mainView, this.audioItem, ls);
	}

	@Override
	public final void onError(String html, int error_code) {
		// Any other error code is ignored, so lastBadHtml keeps its previous value.
		switch (error_code) {
		case -3:
		case -1:
			this.mainView.lastBadHtml = html;
			break;
		}
	}
}
