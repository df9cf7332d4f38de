/*
 * Handles track details for one AudioItem in Radio105943: it removes dialog 3, fills the
 * activity's trackInfo fields from the item and the details, sets showingTrackInfo and shows
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the details.
 */
package com.fenvanix.vancouvercanada;

final class Radio105943$16
implements TrackDetailsListener
{


    Radio105943$16(Radio105943 radio105943, AudioItem audioitem)
    {
        this$0 = radio105943;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        Radio105943.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        // When no details arrive, artist, album and year are set to empty strings instead of
        // keeping values from an earlier track.
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio105943.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio105943.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio105943 this$0;
    final AudioItem item;
}
