/*
 * When track details arrive, fills the radio screen's track-info fields from the stored item and
 * the details. It then removes dialog 3 and the track-info dialog and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105942$16 implements TrackDetailsListener {
    final Radio105942 radio;
    final AudioItem item;

    Radio105942$16( Radio105942 radio,  AudioItem paramAudioItem) {
        this.radio = radio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo( TrackDetails paramTrackDetails) {
        this.radio.removeDialog(3);

        this.radio.focusOnCurrentItem();
        this.radio.trackInfoTitle = this.item.c;
        // With no details, artist, album and year are set to empty strings, so values from an
        // earlier track are not left showing.
        if (paramTrackDetails != null) {
            this.radio.trackInfoArtist = paramTrackDetails.c;
            this.radio.trackInfoAlbum = paramTrackDetails.d;
            this.radio.trackInfoYear = paramTrackDetails.e;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;

        // Runs after every field is set and before the flag is raised, so it sees the complete set
        // of fields.
        this.radio.processSpecialDescription();

        this.radio.showingTrackInfo = true;

        this.radio.removeTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
