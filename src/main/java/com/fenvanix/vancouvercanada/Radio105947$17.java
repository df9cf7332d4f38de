package com.fenvanix.vancouvercanada;

/**
 * Shows the info dialog using only the item's own title and description, for when no track info is
 * available.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio105947 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio105947 local_Radio105947, AudioItem audioitem) {
        this.radio = local_Radio105947;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoVars();
        // The pending dismiss runnable is cancelled before dialog 2 is shown, so it cannot close
        // the new dialog.
        this.radio.dismissTrackInfoRunnable();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.computeTrackInfoString();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
