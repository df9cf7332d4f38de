/*
 * Receives track details for the captured AudioItem and fills the owner's track fields, with title
 * and description from the item and artist, album and year from the details, then replaces dialog
 * 3 with dialog 2.
 */
package com.fenvanix.vancouvercanada;

final class Radio105944$16 implements TrackDetailsListener {
    Radio105944$16(final Radio105944 owner, final AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        radio.removeDialog(3);
        radio.releaseTrackInfoTask();
        radio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // kept from the previous track.
        if (details != null)
        {
            radio.trackArtist = details.artist;
            radio.trackAlbum = details.album;
            radio.trackYear = details.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.releaseTrackInfoItem();
        radio.showDialog(2);
    }

    final Radio105944 radio;
    final AudioItem item;
}
