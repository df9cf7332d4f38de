/*
 * Copies arriving track details into the owner's fields, taking title and description from the
 * audio item and artist, album and year from the details, then refreshes and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

/**
 * Listener for track information.
 */
final class TrackInfoListener implements TrackDetailsListener {

  final Radio105945 owner;
  
  final AudioItem item;

  TrackInfoListener(Radio105945 owner_, AudioItem item_) {
    this.owner = owner_;
	this.item = item_;
  }

  @Override
  public final void onTrackInfo(TrackDetails trackInfo) {
    owner.removeDialog(3);
    owner.closeStreamInfoDialog();
    owner.trackInfoTitle = item.title;
    
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      // With null details the dialog still opens, with these three fields blank instead of holding
      // earlier values.
      owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.closeTrackInfoDialog();
    owner.showDialog(2);  // track info dialog
  }
}
