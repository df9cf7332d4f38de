/*
 * Shows the track-info dialog for val$item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.fenvanix.vancouvercanada;

final class Radio105940$17 implements Runnable {
    final Radio105940 this$0;
    final AudioItem val$item;

    Radio105940$17(Radio105940 pActivity, AudioItem audioitem) {
        this$0 = pActivity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Here the state is reset before the fields are set, while the TrackDetails listener
        // resets it after refreshTrackInfo.
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
