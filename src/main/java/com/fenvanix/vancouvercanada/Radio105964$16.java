/*
 * Receives TrackDetails for one AudioItem and fills the Radio105964 track fields: the title and
 * description always come from the item, while the artist, album and year come from the details,
 * or become empty strings when the details are null.
 */
package com.fenvanix.vancouvercanada;

final class Radio105964$16 implements TrackDetailsListener {
	final Radio105964 this$0;
	final AudioItem val$item;

	Radio105964$16(Radio105964 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public void onTrackInfo(TrackDetails details) {
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();

		this.this$0.trackTitle = val$item.title;
		if (details != null) {
			this.this$0.trackArtist = details.artist;
			this.this$0.trackAlbum = details.album;
			this.this$0.trackYear = details.year;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Called after the fields and the showing flag are set, so the saved state includes them.
		this.this$0.saveTrackInfoState();

		this.this$0.showDialog(2);

	}
}
