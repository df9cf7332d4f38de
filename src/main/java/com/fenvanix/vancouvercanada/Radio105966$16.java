package com.fenvanix.vancouvercanada;

final class Radio105966$16 implements TrackInfoCallback {
	final Radio105966 radio;
	final AudioItem item;
	
	Radio105966$16 (Radio105966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 opens, so the two never show at the same time.
		this.radio.removeDialog(3);
		Radio105966.access$5200(this.radio);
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
		Radio105966.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio105966.access$5400(this.radio);
		this.radio.showDialog(2);
	}

}
