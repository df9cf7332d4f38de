/*
 * Fills the radio's track info fields from the captured item, taking artist, album and year from
 * the details or blanking them when the details are null. It then removes dialog 3, updates the
 * views, marks the info as showing, refreshes it and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105972$16
	implements TrackDetailsListener
{	
	final Radio105972 radio;final AudioItem item;
	
	Radio105972$16(final Radio105972 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if(trackDetails != null)
		{
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
}
