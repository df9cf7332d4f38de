package com.fenvanix.vancouvercanada;

/**
 * Fallback that shows dialog 2 with just the item's title and URL, the other fields left empty.
 */
final class Radio105944$17
        implements Runnable
{
    Radio105944$17(final Radio105944 this$0, final AudioItem audioItem)
    {
        radio = this$0;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio105944.access$5200(radio);
        Radio105944.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackComment = "";
        radio.trackUrl = item.url;
        Radio105944.access$5000(radio);
        // Marked available even though only the title and URL are known.
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
    }

    final Radio105944 radio;
    final AudioItem item;
}
