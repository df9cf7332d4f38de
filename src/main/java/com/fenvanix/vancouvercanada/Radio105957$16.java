/*
 * When track details arrive for one AudioItem, removes dialog 3, fills the radio's track-info
 * fields and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the details.
 */
package com.fenvanix.vancouvercanada;

final class Radio105957$16 implements TrackDetailsListener {
	
	final Radio105957 radio;
	
	final AudioItem item;
	
	Radio105957$16(Radio105957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails details) {
		radio.removeDialog(3);
		Radio105957.access$5200(radio);
		radio.trackInfoTitle = item.title;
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
		Radio105957.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio105957.access$5400(radio);
		radio.showDialog(2);
	}

}
