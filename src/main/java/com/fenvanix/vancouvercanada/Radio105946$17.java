/*
 * Fills the track-info fields with only the item's title and description, blanking artist, album,
 * year and shoutcast, and then shows dialog 2 the same way the details listener does.
 */
package com.fenvanix.vancouvercanada;

final class Radio105946$17 implements Runnable {
	Radio105946$17(Radio105946 this$0, AudioItem val$item) {
		radio = this$0;
		item = val$item;
	}

	final Radio105946 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio105946.access$5200(radio);
		Radio105946.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105946.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
