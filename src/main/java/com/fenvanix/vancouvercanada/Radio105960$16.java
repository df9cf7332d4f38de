/*
 * Fills the owner's track-info fields for one captured track once its details arrive, then removes
 * dialog 3 and shows dialog 2. Title and description come from the AudioItem, and artist, album
 * and year come from details, or are empty when details is null. The shoutcast field is always
 * cleared, and showingTrackInfo is set before the dialog is shown.
 */
package com.fenvanix.vancouvercanada;

final class Radio105960$16 implements TrackDetailsListener {
    final Radio105960 owner;

    final AudioItem val$currentTrack;

    Radio105960$16(Radio105960 radio105960, AudioItem audioItem) {
        this.owner = radio105960;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.owner.removeDialog(3);
        Radio105960.access$5200(this.owner);
        this.owner.trackInfoTitle = this.val$currentTrack.title;
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$currentTrack.description;
        Radio105960.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio105960.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
