/*
 * Shows dialog 2 for one audio item with only its title and description: removes dialog 3,
 * releases the pending track-info task and item, and clears the artist, album, year and shoutcast
 * fields first.
 */
package com.fenvanix.vancouvercanada;

final class Radio105966$17 implements Runnable {
	final Radio105966 radio;
	final AudioItem item;
	
	Radio105966$17 (Radio105966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.releaseTrackInfoTask();
		this.radio.releaseTrackInfoItem();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
