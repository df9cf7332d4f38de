/*
 * When track details for one audio item arrive, removes dialog 3, releases the track-info task and
 * item, and fills the radio screen's track fields before showing dialog 2. Null details leave
 * artist, album and year empty, and shoutcast text is cleared in both cases.
 */
package com.fenvanix.vancouvercanada;

final class Radio105966$16 implements TrackDetailsListener {
	final Radio105966 radio;
	final AudioItem item;
	
	Radio105966$16 (Radio105966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this.radio.removeDialog(3);
		this.radio.releaseTrackInfoTask();
		this.radio.trackTitle = this.item.title;
		if(details != null) {
			this.radio.trackArtist = details.artist;
			this.radio.trackAlbum = details.album;
			this.radio.trackYear = details.year;
		}
		else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.releaseTrackInfoItem();
		this.radio.showDialog(2);
	}

}
