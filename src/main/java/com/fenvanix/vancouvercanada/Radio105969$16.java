package com.fenvanix.vancouvercanada;

final class Radio105969$16
implements TrackInfoCallback {
    final Radio105969 activity;
    final AudioItem item;

    Radio105969$16(Radio105969 radio105969, AudioItem audioItem) {
        this.activity = radio105969;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never visible together.
        this.activity.removeDialog(3);
        Radio105969.access$5200(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track details, artist, album and genre are set to empty strings so no stale
        // values from an earlier track remain.
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoGenre = trackDetails.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Radio105969.access$5000(this.activity);
        this.activity.infoDialogPending = true;
        Radio105969.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
