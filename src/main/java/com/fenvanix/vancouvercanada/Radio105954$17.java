/*
 * Same dialog flow as the details listener, but with no details: closes dialog 3, takes title and
 * description from the item, clears the other fields and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105954$17 implements Runnable {
	final Radio105954 owner;
	final AudioItem item;

	Radio105954$17(Radio105954 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio105954.access$5200(this.owner);
		Radio105954.access$5400(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Radio105954.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
