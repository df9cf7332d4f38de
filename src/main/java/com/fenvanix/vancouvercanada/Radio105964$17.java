/*
 * Fills the Radio105964 track fields from one AudioItem alone, leaving the artist, album, year and
 * shoutcast fields empty, then shows the track info.
 */
package com.fenvanix.vancouvercanada;

final class Radio105964$17 implements Runnable {
	final Radio105964 this$0;
	final AudioItem val$item;

	Radio105964$17(Radio105964 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();
		// Unlike the TrackDetails listener, this saves the state right after clearTrackInfo and
		// before the item's fields are set.
		this.this$0.saveTrackInfoState();

		this.this$0.trackTitle = val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.refreshTrackInfoViews();

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
