/*
 * Shows track info for the stored item without any track details: artist, album and year stay
 * empty. It removes dialog 3 and the track-info dialog first, then shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105942$17 implements Runnable {
    final Radio105942 radio;
    final AudioItem item;

    Radio105942$17( Radio105942 radio,  AudioItem paramAudioItem) {
        this.radio = radio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        this.radio.focusOnCurrentItem();
        this.radio.removeTrackInfoDialog();

        this.radio.trackInfoTitle = this.item.c;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;

        // Called only after all six fields are assigned, the same order the details listener
        // follows.
        this.radio.processSpecialDescription();

        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
