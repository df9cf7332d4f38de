/*
 * Fills the activity's track info fields for one audio item from the details found, then replaces
 * the loading dialog with the track info dialog.
 */
package com.fenvanix.vancouvercanada;

final class Radio105953$16 implements TrackDetailsListener {
	final Radio105953 radio;
	final AudioItem item;

	Radio105953$16(Radio105953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails td)
	{
		//Dialog 3: track info loading
		radio.removeDialog(3);
		Radio105953.clearTrackInfoProgress(radio);

		radio.trackInfoTitle = item.title;
		// Without details, artist, album and year are set to empty strings, so no values from an
		// earlier track stay shown.
		if(td != null)
		{
			radio.trackInfoArtist = td.artist;
			radio.trackInfoAlbum = td.album;
			radio.trackInfoYear = td.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio105953.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio105953.prepareTrackInfoDialog(radio);
		//Dialog 2: track info
		radio.showDialog(2);
	}


}
