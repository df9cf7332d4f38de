/*
 * Runnable that closes the owner's stream-info and track-info dialogs and fills track info from
 * the audio item's title and description, with artist, album, year and shoutcast blank. It then
 * refreshes the dialog and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoFallbackRunnable implements Runnable {

  final Radio105945 owner;

  final AudioItem item;

  TrackInfoFallbackRunnable(Radio105945 owner_, AudioItem item_) {
    this.owner = owner_;
	  item = item_;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.closeStreamInfoDialog();
    owner.closeTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);  // track info dialog
  }
}
