/*
 * Relays the outcome of a StreamInfoTask2 request for one captured track to its Radio105960 owner.
 * Stats go, with that track, to access$3100, and on error only codes -3 and -1 keep their HTML in
 * owner.lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105960$15 implements StreamInfoTask2.ResultListener {
    final Radio105960 owner;

    final AudioItem val$currentTrack;

    Radio105960$15(Radio105960 radio105960, AudioItem audioItem) {
        this.owner = radio105960;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Radio105960.access$3100(this.owner, this.val$currentTrack, stats);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = badHtml;
        }
    }
}
