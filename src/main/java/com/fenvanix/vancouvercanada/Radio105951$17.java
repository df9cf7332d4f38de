/*
 * Shows dialog 2 for one item with only the title and description filled, after removing dialog 3.
 * Unlike Radio105951$16, it prepares the track info before setting the fields.
 */
package com.fenvanix.vancouvercanada;

final class Radio105951$17 implements Runnable {
	final Radio105951 outer;
	final AudioItem item;
	Radio105951$17( Radio105951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio105951.clearTrackInfo(outer);
		Radio105951.prepareTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio105951.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
