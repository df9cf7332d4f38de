/*
 * Shows the track info dialog for one audio item using only its title and description, with
 * artist, album, year and the shoutcast field left empty.
 */
package com.fenvanix.vancouvercanada;

final class Radio105953$17 implements Runnable {
	final Radio105953 radio;
	final AudioItem item;

	Radio105953$17(Radio105953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		//Dialog 3: track info loading
		radio.removeDialog(3);
		Radio105953.clearTrackInfoProgress(radio);
		// The dialog is prepared here before the fields are filled and the view is updated.
		Radio105953.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio105953.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		//Dialog 2: track info
		radio.showDialog(2);
	}


}
