/*
 * Fills the Radio105959 track-info fields from a TrackDetails result for one AudioItem, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the details, or are blanked when the details are null, so values from
 * an earlier track do not remain.
 */
package com.fenvanix.vancouvercanada;

final class Radio105959$16 implements TrackDetailsListener {
	final Radio105959 outer;
	final AudioItem item;

	 Radio105959$16(final Radio105959 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	 @Override
	 public final void onTrackInfo(final TrackDetails trackDetails) {
		outer.removeDialog(3);
		Radio105959.access$5200(outer);
		outer.trackInfoTitle= item.title;
		if (trackDetails != null) {
			outer.trackInfoArtist= trackDetails.artist;
			outer.trackInfoAlbum= trackDetails.album;
			outer.trackInfoYear= trackDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription= item.description;
		Radio105959.access$5000(outer);
		outer.showingTrackInfo= true;
		Radio105959.access$5400(outer);
		outer.showDialog(2);
	}
}
