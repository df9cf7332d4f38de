/*
 * Shows dialog 2 for one item without looked-up details: closes dialog 3, clears infoTask, keeps
 * only the item's title and description and blanks artist, album, year and shoutcast.
 */
package com.fenvanix.vancouvercanada;

final class Radio105947$17 implements Runnable {
    final Radio105947 radio;
    final AudioItem item;

    Radio105947$17(Radio105947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        // The pending item is cleared before dialog 2 is shown, as showTrackInfo does.
        this.radio.pendingInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top rather than at the previous track's position.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
