/*
 * Shows track info for the captured item with title and description only: artist, album, year and
 * shoutcast are blanked. refreshTrackInfo runs here before the fields are set, then the views are
 * updated and dialog 2 is shown.
 */
package com.fenvanix.vancouvercanada;

final class Radio105972$17
	implements Runnable
{	
	final Radio105972 radio;final AudioItem item;
	
	Radio105972$17(final Radio105972 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.refreshTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = ""; 
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
