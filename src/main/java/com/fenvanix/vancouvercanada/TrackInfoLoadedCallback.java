/*
 * A listener that fills the activity's track info fields from a TrackDetails result plus the
 * item's title and description, then shows the toast and the track info dialog.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoLoadedCallback implements TrackDetailsListener
{
	final Radio105941 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio105941 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackDetails details)
	{
		// 3 is the waiting dialog, 2 the track info dialog.
		radio.removeDialog(3);
		radio.clearTrackInfoTimer();

		radio.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from a previous track do not
		// carry over into the dialog.
		if (details != null)
		{
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else
		{
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showTrackInfoToast();
		radio.trackInfoShowing = true;

		radio.clearTrackInfoPending();
		radio.showDialog(2);
	}
	
}
