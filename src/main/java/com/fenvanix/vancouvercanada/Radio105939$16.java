/*
 * Fills the track info fields on Radio105939 for one audio item and shows dialog 2, after removing
 * dialog 3. The title and description always come from the audio item, while artist, album and
 * year come from the details. Shoutcast info is always blank here.
 */
package com.fenvanix.vancouvercanada;

final class Radio105939$16 implements TrackDetailsListener {
	private final Radio105939 mainView;
	private final AudioItem audioItem;

	Radio105939$16(Radio105939 main_view, AudioItem audio_item) {
		this.mainView = main_view;
		this.audioItem = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this.mainView.removeDialog(3);
		Radio105939.clearTrackInfo(this.mainView);
		this.mainView.trackInfoTitle = this.audioItem.title;
		// Null details are allowed; the fields are then set to empty strings rather than left
		// holding the previous track's values.
		if (details != null) {
			this.mainView.trackInfoArtist = details.artist;
			this.mainView.trackInfoAlbum = details.album;
			this.mainView.trackInfoYear = details.year;
		} else {
			this.mainView.trackInfoArtist = "";
			this.mainView.trackInfoAlbum = "";
			this.mainView.trackInfoYear = "";
		}
		this.mainView.trackInfoShoutcast = "";
		this.mainView.trackInfoDescription = this.audioItem.description;
		Radio105939.updateTrackInfoViews(this.mainView);
		this.mainView.showingTrackInfo = true;
		Radio105939.resetTrackInfoDialog(this.mainView);
		this.mainView.showDialog(2);
	}
}
