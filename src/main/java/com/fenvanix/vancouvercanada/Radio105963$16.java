/*
 * Fills the Radio105963 track-info fields when details arrive for the captured AudioItem: it
 * removes dialog 3, then sets showingTrackInfo and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105963$16 implements TrackDetailsListener
{
    final Radio105963  this$0;
    final AudioItem    val$item;

    Radio105963$16(Radio105963 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        this$0.removeDialog(3);
        Radio105963.access$5200(this$0);

        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if (details != null)
        {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio105963.access$5000(this$0);

        this$0.showingTrackInfo = true;
        Radio105963.access$5400(this$0);
        this$0.showDialog(2);
    }
}
