/*
 * Shows the track info dialog using only the audio item's title and description, with artist,
 * album, year and shoutcast info blanked. It removes dialog 3 first and opens dialog 2 at the end.
 */
package com.fenvanix.vancouvercanada;

final class Radio105939$17 implements Runnable {
	private final Radio105939 mainView;
	private final AudioItem audioItem;

	Radio105939$17(Radio105939 main_view, AudioItem audio_item) {
		this.mainView = main_view;
		this.audioItem = audio_item;
	}

	@Override
	public final void run() {
		this.mainView.removeDialog(3);
		Radio105939.clearTrackInfo(this.mainView);
		// Here the dialog is reset before the fields are filled, whereas Radio105939$16 resets it
		// after updating the views.
		Radio105939.resetTrackInfoDialog(this.mainView);
		this.mainView.trackInfoTitle = this.audioItem.title;
		this.mainView.trackInfoArtist = "";
		this.mainView.trackInfoAlbum = "";
		this.mainView.trackInfoYear = "";
		this.mainView.trackInfoShoutcast = "";
		this.mainView.trackInfoDescription = this.audioItem.description;
		Radio105939.updateTrackInfoViews(this.mainView);
		this.mainView.showingTrackInfo = true;
		this.mainView.showDialog(2);
	}
}
