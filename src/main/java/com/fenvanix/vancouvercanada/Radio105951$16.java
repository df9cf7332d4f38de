/*
 * Fills the outer track-info fields for one item once details arrive, after removing dialog 3 and
 * clearing old info, then opens dialog 2. Null details leave artist, album and year empty; title
 * and description always come from the item.
 */
package com.fenvanix.vancouvercanada;

final class Radio105951$16 implements TrackDetailsListener {
	final Radio105951 outer;
	final AudioItem item;
	Radio105951$16(Radio105951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackDetails details) {
		outer.removeDialog(3);
		Radio105951.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio105951.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio105951.prepareTrackInfo(outer);
		outer.showDialog(2);
	}
}
