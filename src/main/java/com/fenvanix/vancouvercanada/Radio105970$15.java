/*
 * Receives stream-info results for one AudioItem and passes them to Radio105970.showTrackInfo. On
 * error codes -1 or -3 it stores the failing URL in lastBadHtml and ignores every other code.
 */
package com.fenvanix.vancouvercanada;

final class Radio105970$15
    implements StreamInfoTask2.ResultListener
{

    Radio105970$15(Radio105970 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = url;
            break;
        }
    }

    private final Radio105970 radio;
    private final AudioItem item;
}
