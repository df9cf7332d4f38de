/*
 * Shows the track-info dialog for an item with only its title and description, and clears artist,
 * album, year and shoutcast. Unlike the details listener, this calls updateTrackInfoDisplay before
 * the fields are set.
 */
package com.fenvanix.vancouvercanada;

final class Radio105952$17
  implements Runnable
{
  final Radio105952 activity;
  final AudioItem item;

  Radio105952$17(Radio105952 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoViews();
    Radio105952.updateTrackInfoDisplay(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
