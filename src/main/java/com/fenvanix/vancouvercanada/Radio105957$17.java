/*
 * Shows track info for one AudioItem without any details: dialog 3 is removed, the item's title
 * and description are copied, artist, album, year and shoutcast are blanked, and dialog 2 is
 * shown.
 */
package com.fenvanix.vancouvercanada;

final class Radio105957$17 implements Runnable {
	
	final Radio105957 radio;
	
	final AudioItem item;
	
	Radio105957$17(Radio105957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio105957.access$5200(radio);
		Radio105957.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105957.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
