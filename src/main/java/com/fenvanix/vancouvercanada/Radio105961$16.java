/*
 * Fills the Radio105961 track info fields for one item from fetched track details, refreshes the
 * views, and replaces dialog 3 with dialog 2. Title and description always come from the item
 * itself.
 */
package com.fenvanix.vancouvercanada;

final class Radio105961$16
	implements TrackDetailsListener
	{
		final AudioItem item;
		final Radio105961 radio;
		Radio105961$16(final Radio105961 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(final TrackDetails trackDetails) {
			this.radio.removeDialog(3);
			Radio105961.clearTrackInfo(this.radio);
			this.radio.trackInfoTitle = this.item.title;
			// With null details, artist, album and year become empty strings instead of being left
			// from before.
			if (trackDetails != null) {
				this.radio.trackInfoArtist = trackDetails.artist;
				this.radio.trackInfoAlbum = trackDetails.album;
				this.radio.trackInfoYear = trackDetails.year;
			}
			else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			Radio105961.updateTrackInfoViews(this.radio);
			this.radio.showingTrackInfo = true;
			// The track info dialog is dismissed only after the views are updated and
			// showingTrackInfo is set, just before showDialog(2).
			Radio105961.dismissTrackInfoDialog(this.radio);
			this.radio.showDialog(2);
		}
	}
