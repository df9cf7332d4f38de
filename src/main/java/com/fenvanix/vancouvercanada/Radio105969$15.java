/*
 * Receives the outcome of a stream-info lookup for one audio item: a result is shown through the
 * activity's track info, and an error with code -3 or -1 keeps its message in lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105969$15
implements StreamInfoTask2.ResultListener {
    final Radio105969 activity;
    final AudioItem item;

    Radio105969$15(Radio105969 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        this.activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastBadHtml = message;
    }
}
