package com.fenvanix.vancouvercanada;

/**
 * Shows the info dialog for one audio item without any track details, replacing dialog 3 with
 * dialog 2.
 */
final class Radio105969$17
implements Runnable {
    final Radio105969 activity;
    final AudioItem item;

    Radio105969$17(Radio105969 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog using only the item's title and description; every other field is cleared.
        this.activity.removeDialog(3);
        this.activity.displayTrackInfoAndStartPlayback();
        // Unlike the details listener, this cancels pending track info loading before the fields
        // are filled.
        this.activity.cancelLoadingTrackInfo();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.setTrackInfoTitle();
        // The flag is set before showDialog(2), so it is already true when that dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
