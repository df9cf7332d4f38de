/*
 * Runnable that shows the track info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty. Unlike Radio105943$16, it calls access$5400
 * before the trackInfo fields are set.
 */
package com.fenvanix.vancouvercanada;

final class Radio105943$17
implements Runnable
{


    Radio105943$17(Radio105943 radio105943, AudioItem audioitem)
    {
        this$0 = radio105943;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio105943.access$5200(this$0);
        Radio105943.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio105943.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio105943 this$0;
    final AudioItem item;
}
