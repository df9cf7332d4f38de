/*
 * Runnable that removes dialog 3 and fills the Radio105967 info fields from the audio item alone.
 * Title and description come from the item, while artist, album, year and shoutcast are blank. It
 * then shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio105967 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio105967 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.displayTrackInfoAndStartPlayback();
		radio.cancelLoadingTrackInfo();
			
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.setTrackInfoTitle();
		radio.showingTrackInfo = true;
		radio.showDialog(2);		
	}
}
