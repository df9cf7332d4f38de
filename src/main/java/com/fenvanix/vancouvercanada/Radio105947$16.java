package com.fenvanix.vancouvercanada;

/**
 * Fills the track info fields from the loaded info and swaps dialog 3 for dialog 2.
 */
final class Radio105947$16 implements TrackDetailsListener {
    final Radio105947 radio;
    final AudioItem item;

    Radio105947$16(Radio105947 local_Radio105947, AudioItem audioitem) {
        this.radio = local_Radio105947;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;

        if(trackinfo != null) {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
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
