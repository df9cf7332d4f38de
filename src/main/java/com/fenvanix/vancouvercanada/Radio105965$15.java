/*
 * Passes a stream-info result for one audio item to the activity's track info dialog; on status
 * code -1 or -3 it keeps the returned HTML on the activity.
 */
package com.fenvanix.vancouvercanada;

final class Radio105965$15 implements StreamInfoTask2.ResultListener {
    private final AudioItem item;
    private final Radio105965 activity;

    Radio105965$15(Radio105965 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        activity.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onError(final String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) activity.lastBadHtml = html;
    }
}
