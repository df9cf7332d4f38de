/*
 * Receives track details for one audio item and fills the radio screen's info fields from the item
 * and those details, then replaces dialog 3 with dialog 2 once the title has been set.
 */
package com.fenvanix.vancouvercanada;

final class AssetInfoCallback implements TrackDetailsListener {
	final Radio105967 radio;
	final AudioItem item; 
	
	AssetInfoCallback(Radio105967 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails track) {
		radio.removeDialog(3);
		radio.displayTrackInfoAndStartPlayback();
		
		radio.infoTitle = item.title;
		if ( track != null ) {
			radio.infoArtist = track.artist;
			radio.infoAlbum = track.album;
			radio.infoYear = track.year;
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.setTrackInfoTitle();
		radio.showingTrackInfo = true;
		radio.cancelLoadingTrackInfo();
		radio.showDialog(2);
	}
}
