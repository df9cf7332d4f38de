/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description; the artist,
 * album, year and shoutcast fields are cleared.
 */
package com.fenvanix.vancouvercanada;

final class Radio105948$17 implements Runnable
{
  final Radio105948 outer;
  final AudioItem item;

  Radio105948$17(Radio105948 this$0, final AudioItem item2)
  {
    outer = this$0;
    item = item2;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Radio105948.access$5200(outer);
    // Unlike Radio105948$16, access$5400 runs here before the fields are set, not after.
    Radio105948.access$5400(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Radio105948.access$5000(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
