/*
 * Copies track details for one AudioItem into the Radio105946 track-info fields, then sets
 * showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105946$16 implements TrackDetailsListener {
	Radio105946$16(Radio105946 this$0, AudioItem val$item) {
		radio = this$0;
		item = val$item;
	}

	final Radio105946 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackDetails details) {
		radio.removeDialog(3);
		Radio105946.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null details blank artist, album and year instead of keeping the values from an earlier
		// track.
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
		Radio105946.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio105946.access$5400(radio);
		radio.showDialog(2);
	}
}
