/*
 * Shows track details for one audio item: it closes dialog 3, fills the owner's track fields, runs
 * the owner's refresh steps and then shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105954$16 implements TrackDetailsListener {
	final Radio105954 owner;
	final AudioItem item;

	Radio105954$16(Radio105954 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this.owner.removeDialog(3);
		Radio105954.access$5200(this.owner);
		this.owner.trackTitle = this.item.title;
		// Null details blank artist, album and year, so values from an earlier track are not
		// shown.
		if (details != null) {
			this.owner.trackArtist = details.artist;
			this.owner.trackAlbum = details.album;
			this.owner.trackYear = details.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Radio105954.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio105954.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
