/*
 * Receives track details for one AudioItem and shows them in dialog 2 after closing dialog 3. The
 * item supplies the title and description, while the details supply artist, album and year.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoDialogCallback implements TrackDetailsListener {
	
	final Radio105955 radio;
	final AudioItem item;

	TrackInfoDialogCallback(Radio105955 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		
		Radio105955 radio = this.radio;
		AudioItem item = this.item;
		
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		
		radio.trackInfoTitle = item.title;
		// Details may be null; artist, album and year then become empty strings.
		if (details != null) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateProgressState();
		radio.showDialog(2);
	}
}
