/*
 * Shows the track-info dialog for an item without any looked-up details: after removing dialog 3
 * and clearing the old info, it takes only the title and description from the item, blanks the
 * other fields, and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105968$17 implements Runnable {

	Radio105968$17(
		final Radio105968		radio,
		final AudioItem			item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio105968		radio;
	final AudioItem			item;
}
