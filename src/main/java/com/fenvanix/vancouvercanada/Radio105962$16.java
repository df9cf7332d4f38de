package com.fenvanix.vancouvercanada;

/**
 * Track-details callback that closes dialog 3 and fills the track info fields, taking the title
 * and description from the item and the rest from the details, then prepares and shows dialog 2.
 */
final class Radio105962$16 implements TrackDetailsListener {
	
	final Radio105962 radio;
	final AudioItem item;
	
	Radio105962$16(Radio105962 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails trackInfo)
	{
		radio.removeDialog(3);
		// The lookup task is released first, as showTrackInfo does.
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
