/*
 * Fills the track info fields with only the item's title and description, blanking artist, album,
 * year and shoutcast, then refreshes the views and shows dialog 2 after removing dialog 3; the
 * dialog is prepared before the fields are set.
 */
package com.fenvanix.vancouvercanada;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio105958$17 implements Runnable {
	final Radio105958 radio;
	final AudioItem item;
	
	Radio105958$17(Radio105958 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio105958.clearTrackInfo(radio);
		Radio105958.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105958.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
