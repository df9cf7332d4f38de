/*
 * Listener that passes stream-info results to the radio screen. A result shows track info for the
 * stored item; an error is either ignored or has its text kept.
 */
package com.fenvanix.vancouvercanada;

final class Radio105942$15 implements StreamInfoTask2.ResultListener {
    final Radio105942 radio;
    final AudioItem item;

    Radio105942$15( Radio105942 radio,  AudioItem paramAudioItem) {
        this.radio = radio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult( ListenerStats paramListenerStats) {
        this.radio.showTrackInfo(this.item, paramListenerStats);
    }

    @Override
    public final void onError( String paramString,  int paramInt) {
        // Only codes -3 and -1 store the error string in lastBadHtml; every other code returns
        // without any effect.
        if ((paramInt != -3) && (paramInt != -1)) {
            return;
        }
        this.radio.lastBadHtml = paramString;
    }
}
