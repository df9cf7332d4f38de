/*
 * Shows track info for one track using only the title and description of its AudioItem, with
 * artist, album, year and shoutcast cleared. Unlike the details listener, it calls access$5400
 * before setting the fields rather than after them, then sets showingTrackInfo and shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105960$17 implements Runnable {
    final Radio105960 owner;

    final AudioItem val$currentTrack;

    Radio105960$17(Radio105960 radio105960, AudioItem audioItem) {
        this.owner = radio105960;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio105960.access$5200(this.owner);
        Radio105960.access$5400(this.owner);
        this.owner.trackInfoTitle = this.val$currentTrack.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$currentTrack.description;
        Radio105960.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
