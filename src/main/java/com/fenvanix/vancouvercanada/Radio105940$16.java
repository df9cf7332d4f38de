/*
 * Fills the activity's track-info fields from val$item and the received TrackDetails, then removes
 * dialog 3 and shows dialog 2 once showingTrackInfo is set.
 */
package com.fenvanix.vancouvercanada;

final class Radio105940$16 implements TrackDetailsListener {
    final Radio105940 this$0;
    final AudioItem val$item;

    Radio105940$16(Radio105940 pActivity, AudioItem audioitem) {
        this$0 = pActivity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null TrackDetails still shows the dialog, with empty artist, album and year; the title
        // and description always come from val$item.
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
