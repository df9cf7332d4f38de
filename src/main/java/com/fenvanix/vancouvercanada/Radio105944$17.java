package com.fenvanix.vancouvercanada;

/**
 * Fallback that shows dialog 2 with just the item's title and description, the other fields left empty.
 */
final class Radio105944$17
        implements Runnable
{
    Radio105944$17(final Radio105944 owner, final AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.releaseTrackInfoTask();
        radio.releaseTrackInfoItem();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.resetTrackInfoScroll();
        // Marked showing even though only the title and description are known.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio105944 radio;
    final AudioItem item;
}
