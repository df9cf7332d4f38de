/*
 * Receives track details for one AudioItem and fills the owner's track info fields, taking title
 * and description from the item and artist, album and year from the details.
 */
package com.fenvanix.vancouvercanada;

final class Radio105970$16
    implements TrackDetailsListener
{

    Radio105970$16(Radio105970 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    /**
     * Fills the track info fields from details, using empty strings when details is null, releases
     * the item, then replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(details != null)
        {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not details arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        // Here showingTrackInfo is set before saveTrackInfoState runs, unlike the Runnable in
        // Radio105970$17, which saves before setting any field.
        radio.showingTrackInfo = true;
        radio.saveTrackInfoState();
        radio.showDialog(2);
    }

    private final Radio105970 radio;
    private final AudioItem item;
}
