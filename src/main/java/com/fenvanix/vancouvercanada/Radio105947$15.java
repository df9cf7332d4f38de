/*
 * Forwards a stream-info result for one item to the radio's showTrackInfo, and for failure codes
 * -3 or -1 keeps the returned html in lastBadHtml; other codes are ignored.
 */
package com.fenvanix.vancouvercanada;

final class Radio105947$15 implements StreamInfoTask2.ResultListener {
    final Radio105947 radio;
    final AudioItem item;

    Radio105947$15(Radio105947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int failurereason) {
        if(failurereason == -3 || failurereason == -1)
            this.radio.lastBadHtml = html;
    }
}
