/*
 * Forwards a stream-info result for one AudioItem to Radio105940.onTrackInfoReceived, and keeps
 * the error text only for two error codes.
 */
package com.fenvanix.vancouvercanada;

final class Radio105940$15 implements StreamInfoTask2.ResultListener {
    final Radio105940 this$0;
    final AudioItem val$item;

    Radio105940$15(Radio105940 pActivity, AudioItem audioitem) {
        this$0 = pActivity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats liststats) {
        this$0.onTrackInfoReceived(val$item, liststats);
    }

    @Override
    public final void onError(String pHtml, int pCode) {
        // Only codes -3 and -1 store pHtml in lastBadHtml; any other code is dropped.
        if (pCode != -3 &&
			pCode != -1) {
            return;
        }
        this$0.lastBadHtml = pHtml;
    }
}
