/*
 * A Runnable that shows the track info dialog using only the item's own title and description,
 * with artist, album, year and Shoutcast fields blank. First it closes the waiting dialog and
 * clears the timer and pending flag.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoFallback implements Runnable
{
	final Radio105941 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio105941 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		// 3 is the waiting dialog, 2 the track info dialog.
		radio.removeDialog(3);

		radio.clearTrackInfoTimer();

		radio.clearTrackInfoPending();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showTrackInfoToast();

		radio.trackInfoShowing = true;

		radio.showDialog(2);
	}
	
}
