/*
 * Handles the track details lookup for one audio item by filling the activity's info fields from
 * the item and the details, then showing dialog 2 in place of dialog 3.
 */
package com.fenvanix.vancouvercanada;

final class Radio105969$16
implements TrackDetailsListener {
    final Radio105969 activity;
    final AudioItem item;

    Radio105969$16(Radio105969 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        this.activity.displayTrackInfoAndStartPlayback();
        // Title and description always come from the item, never from the details.
        this.activity.infoTitle = this.item.title;
        // With no track details, artist, album and year are set to empty strings so no stale
        // values from an earlier track remain.
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoYear = trackDetails.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // infoShoutcast is cleared whether or not details arrived.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.setTrackInfoTitle();
        this.activity.showingTrackInfo = true;
        // Pending track info loading is cancelled only after the fields are set and
        // showingTrackInfo is true.
        this.activity.cancelLoadingTrackInfo();
        this.activity.showDialog(2);
    }
}
