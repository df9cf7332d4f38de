/*
 * Receives track details for one AudioItem for a Radio105956. It removes dialog 3, fills the
 * trackInfo fields from the item's title and description and from the details, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105956$16 implements TrackDetailsListener {
    final Radio105956 this$0;
    final AudioItem ai;
    
    Radio105956$16(Radio105956 radio, AudioItem item) {
      this$0 = radio;
      ai = item;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails paramTrackDetails) {
      this$0.removeDialog(3);
      Radio105956.access$5200(this$0);
      this$0.trackInfoTitle = ai.title;
      // A null result blanks artist, album and year so values left from an earlier track don't
      // remain.
      if (paramTrackDetails != null) {
        this$0.trackInfoArtist = paramTrackDetails.artist;
        this$0.trackInfoAlbum = paramTrackDetails.album;
        this$0.trackInfoYear = paramTrackDetails.year;
      } else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = ai.description;
      Radio105956.access$5000(this$0);
      this$0.showingTrackInfo = true;
      Radio105956.access$5400(this$0);
      this$0.showDialog(2);
    }
}
