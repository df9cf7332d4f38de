/*
 * Callback for a StreamInfoTask2 that hands its result to the owning Radio105944 to show with the
 * captured AudioItem, and on error keeps some error texts on the owner.
 */
package com.fenvanix.vancouvercanada;

final class Radio105944$15
        implements StreamInfoTask2.ResultListener
{
    Radio105944$15(final Radio105944 owner, final AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(final ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String result, final int code)
    {
        // Any code not listed, including zero and positive values, falls to default and is
        // ignored.
        switch (code)
        {
            default:
                break;
            // For codes -4 and -2 the text is dropped; only -3 and -1 store their text as
            // lastBadHtml.
            case -4:
            case -2:
                break;
            case -3:
            case -1:
                radio.lastBadHtml = result;
                break;
        }
    }

    final Radio105944 radio;
    final AudioItem item;
}
