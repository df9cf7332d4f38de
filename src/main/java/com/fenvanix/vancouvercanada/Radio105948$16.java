/*
 * Fills the outer activity's track fields from one audio item and its fetched track details, then
 * closes dialog 3 and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105948$16 implements TrackDetailsListener
{
  final Radio105948 outer;
  final AudioItem item;

  Radio105948$16(Radio105948 this$0, final AudioItem item2)
  {
    outer = this$0;
    item = item2;
  }

  @Override
  public final void onTrackInfo(final TrackDetails metadataX)
  {
    outer.removeDialog(3);
    Radio105948.access$5200(outer);
    outer.trackTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blanked.
    if (metadataX != null)
    {
      outer.trackArtist = metadataX.artist;
      outer.trackAlbum = metadataX.album;
      outer.trackYear = metadataX.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // The shoutcast text is always cleared on this path.
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Radio105948.access$5000(outer);
    outer.showingTrackInfo = true;
    Radio105948.access$5400(outer);
    outer.showDialog(2);
  }
}
