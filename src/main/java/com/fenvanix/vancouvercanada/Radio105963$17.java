/*
 * Shows track info for the captured AudioItem using only its title and description, leaving
 * artist, album, year and Shoutcast text blank.
 */
package com.fenvanix.vancouvercanada;

final class Radio105963$17 implements Runnable
{
    final Radio105963  this$0;
    final AudioItem    val$item;

    Radio105963$17(Radio105963 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio105963.access$5200(this$0);
        // Unlike the details listener, access$5400 runs here before the fields are filled.
        Radio105963.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio105963.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
