package com.fenvanix.vancouvercanada;

/**
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast text, after closing dialog 3.
 */
final class Radio105962$17 implements Runnable {
	
	final Radio105962 radio;
	final AudioItem item;
	
	Radio105962$17(Radio105962 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Unlike the callback path, the item is released before the fields are set.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoDisplay();
		// The flag is set before showDialog(2), matching the callback path.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
