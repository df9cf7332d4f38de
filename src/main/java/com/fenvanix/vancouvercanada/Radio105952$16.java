/*
 * Fills the activity's track-info fields for one item when details arrive, then removes dialog 3
 * and shows dialog 2. Title and description come from the item in both branches. Artist, album and
 * year come from trackDetails, or become empty when it is null. The shoutcast field is cleared.
 */
package com.fenvanix.vancouvercanada;

final class Radio105952$16
  implements TrackDetailsListener
{
  final Radio105952 activity;
  final AudioItem item;

  Radio105952$16(Radio105952 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails trackDetails)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    if (trackDetails != null)
    {
      this.activity.trackInfoArtist = trackDetails.artist;
      this.activity.trackInfoAlbum = trackDetails.album;
      this.activity.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    Radio105952.updateTrackInfoDisplay(this.activity);
    this.activity.showDialog(2);
  }
}
