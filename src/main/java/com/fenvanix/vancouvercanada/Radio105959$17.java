/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem with only its title and description.
 * Artist, album, year and shoutcast are blanked, the same fields the TrackDetails listener sets
 * when details exist.
 */
package com.fenvanix.vancouvercanada;

final class Radio105959$17 implements Runnable {
	final Radio105959 outer;
	final AudioItem item;

	 Radio105959$17(final Radio105959 activity, final AudioItem audioItem) {
		outer= activity;
		item= audioItem;
	}

	 @Override
	 public final void run() {
		outer.removeDialog(3);
		Radio105959.access$5200(outer);
		Radio105959.access$5400(outer);
		outer.trackInfoTitle= item.title;
		outer.trackInfoArtist= "";
		outer.trackInfoAlbum= "";
		outer.trackInfoYear= "";
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription= item.description;
		Radio105959.access$5000(outer);
		outer.showingTrackInfo= true;
		outer.showDialog(2);
	}
}
