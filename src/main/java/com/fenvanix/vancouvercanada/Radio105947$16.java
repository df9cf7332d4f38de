/*
 * Handles fetched details for one item: closes dialog 3, clears infoTask and pendingInfoItem,
 * fills the radio's trackInfo fields from the item and the details, resets the scroll and shows
 * dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105947$16 implements TrackDetailsListener {
    final Radio105947 radio;
    final AudioItem item;

    Radio105947$16(Radio105947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;

        // With null details, artist, album and year become empty strings, so the dialog never
        // holds null or an earlier track's values.
        if(details != null) {
            this.radio.trackInfoArtist = details.artist;
            this.radio.trackInfoAlbum = details.album;
            this.radio.trackInfoYear = details.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingInfoItem = null;
        this.radio.showDialog(2);
    }
}
