/*
 * Runnable that shows dialog 2 with track info built only from the AudioItem's title and
 * description, leaving artist, album, year and Shoutcast empty, after removing dialog 3.
 */
package com.fenvanix.vancouvercanada;

final class Radio105970$17
    implements Runnable
{

    Radio105970$17(Radio105970 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The item is released right after the task, before the new fields are set.
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio105970 radio;
    private final AudioItem item;
}
