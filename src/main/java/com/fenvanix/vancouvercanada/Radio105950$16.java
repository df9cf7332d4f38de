/*
 * When TrackDetails arrive for an item, removes dialog 3, takes the title and description from the
 * item and artist, album and genre from the result, clears the comment, then shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105950$16
        implements TrackDetailsListener {
    final Radio105950 radio;
    final AudioItem item;

    Radio105950$16(Radio105950 link, AudioItem audioitem) {
        radio = link;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails result) {
        radio.removeDialog(3);
        Radio105950.access$5200(radio);
        radio.trackTitle = item.title;
        // A null result still leads to dialog 2, with artist, album and genre set empty.
        if (result != null) {
            radio.trackArtist = result.artist;
            radio.trackAlbum = result.album;
            radio.trackGenre = result.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio105950.access$5000(radio);
        radio.trackInfoAvailable = true;
        Radio105950.access$5400(radio);
        radio.showDialog(2);
    }
}
