/*
 * When fetched details arrive, removes dialog 3 and fills the track info fields from the item and
 * the details, using empty strings for artist, album and year when details is null, then refreshes
 * the views and shows dialog 2. Unlike Radio105958$17, it prepares the dialog after setting the
 * fields.
 */
package com.fenvanix.vancouvercanada;

/**
 * Callback that is activated when the track info has been fetched.
 */
final class TrackInfoFetchCallback implements TrackDetailsListener {
	final Radio105958 radio;
	final AudioItem item;

	TrackInfoFetchCallback(Radio105958 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		radio.removeDialog(3);
		Radio105958.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (details != null) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105958.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio105958.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
