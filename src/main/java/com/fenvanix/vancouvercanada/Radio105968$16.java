/*
 * Fills the radio's track-info fields when track details arrive, after removing dialog 3, and then
 * shows dialog 2. Title and description always come from the audio item, while artist, album and
 * year come from the details, or become empty strings when the details are null. The shoutcast
 * field is always cleared before updateTrackInfo runs.
 */
package com.fenvanix.vancouvercanada;

final class Radio105968$16 implements TrackDetailsListener {

	Radio105968$16(
		final Radio105968		radio,
		final AudioItem			item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails trackDetails) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio105968		radio;
	final AudioItem			item;
}
