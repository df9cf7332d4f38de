/*
 * Fills the radio's track fields from the item alone, with artist, album, genre and comment empty,
 * then shows dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105950$17
        implements Runnable {
    final Radio105950 radio;
    final AudioItem item;

    Radio105950$17(Radio105950 link, AudioItem audioitem) {
        radio = link;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio105950.access$5200(radio);
        // access$5400 runs here before the fields are set, whereas the TrackDetails callback calls
        // it after access$5000.
        Radio105950.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio105950.access$5000(radio);
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
    }
}
