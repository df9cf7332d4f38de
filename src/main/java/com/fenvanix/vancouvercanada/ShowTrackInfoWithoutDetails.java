/*
 * Fills the track-info fields of a Radio105955 from the AudioItem alone, leaving artist, album,
 * year and shoutcast empty. It then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class ShowTrackInfoWithoutDetails implements Runnable {
	
	final Radio105955 radio;
	final AudioItem item;

	ShowTrackInfoWithoutDetails(Radio105955 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}

	@Override
	public final void run() {
		
		Radio105955 radio = this.radio;
		AudioItem item = this.item;
		
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		radio.updateProgressState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
