/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * Shoutcast blanked.
 */
package com.fenvanix.vancouvercanada;

final class Radio105961$17
	implements Runnable
	{
		final AudioItem item;
		final Radio105961 radio;
		Radio105961$17(final Radio105961 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Radio105961.clearTrackInfo(this.radio);
			// Unlike the track details listener, this dismisses the track info dialog before the
			// fields are filled.
			Radio105961.dismissTrackInfoDialog(this.radio);
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			Radio105961.updateTrackInfoViews(this.radio);
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}
