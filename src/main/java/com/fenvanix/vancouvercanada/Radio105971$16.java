/*
 * Track-details callback that removes dialog 3, fills the activity's trackInfo fields from the
 * captured audio item and the returned details, and then opens dialog 2. Title and description
 * always come from the audio item. Artist, album and year come from the details, the Shoutcast
 * field is always blank, and the access$ calls run in the order shown.
 */
package com.fenvanix.vancouvercanada;

final class Radio105971$16 implements TrackDetailsListener
{
  final Radio105971 radio;
  final AudioItem audioItem;

  Radio105971$16(Radio105971 radio105971, AudioItem paramAudioItem)
  {
    this.radio = radio105971;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackDetails)
  {
    this.radio.removeDialog(3);
    Radio105971.access$5200(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    if (paramTrackDetails != null)
    {
      this.radio.trackInfoArtist = paramTrackDetails.artist;
      this.radio.trackInfoAlbum = paramTrackDetails.album;
      this.radio.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio105971.access$5000(this.radio);
    this.radio.trackInfoShowing = true;
    Radio105971.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
