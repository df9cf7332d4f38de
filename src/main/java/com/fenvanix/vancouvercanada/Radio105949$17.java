/*
 * Shows track info for the captured item with only its title and description. Artist, album, year
 * and the shoutcast field are cleared, then the display is refreshed and dialog 3 is replaced by
 * dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105949$17 implements Runnable {
	final Radio105949 radio;
	final AudioItem item;
	
	Radio105949$17(Radio105949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio105949.resetTrackInfo(radio);
		Radio105949.refreshTrackInfoMenu(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105949.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}

}
