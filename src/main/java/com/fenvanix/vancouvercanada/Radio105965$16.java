/*
 * Fills the activity's track info fields for one audio item and then shows dialog 2. The item
 * supplies the title and description, and the details supply artist, album and year.
 */
package com.fenvanix.vancouvercanada;

final class Radio105965$16 implements TrackDetailsListener {
    private final AudioItem item;
    private final Radio105965 activity;

    Radio105965$16(final Radio105965 argActivity, final AudioItem argItem) {
        this.activity = argActivity;
        this.item = argItem;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        final Radio105965 activity = this.activity;
        activity.removeDialog(3); // DIALOG_WAITING_FOR_TRACK_INFO
        activity.dismissTrackInfoWebDialog();
        activity.trackInfoTitle = item.title;
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        }
        else activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateVolume();
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoDialog();
        activity.showDialog(2); // DIALOG_TRACK_INFO
    }
}
