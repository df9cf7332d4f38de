/*
 * Receives track details for the captured audio item and fills the activity's track info fields
 * from them, with empty artist, album and year when the details are null. The shoutcast field is
 * cleared, then the display and menu are refreshed and dialog 3 is replaced by dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105949$16 implements TrackDetailsListener {
	final Radio105949 radio;
	final AudioItem item;
	
	Radio105949$16(Radio105949 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		radio.removeDialog(3);
		Radio105949.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105949.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		Radio105949.refreshTrackInfoMenu(radio);
		radio.showDialog(2);
		
	}

}
