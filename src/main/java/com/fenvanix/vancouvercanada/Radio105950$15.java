/*
 * Callback for a StreamInfoTask2 request made for one AudioItem; it passes a ListenerStats result
 * on to Radio105950.access$3100 together with the radio and the item.
 */
package com.fenvanix.vancouvercanada;

final class Radio105950$15
        implements StreamInfoTask2.ResultListener {
    final Radio105950 radio;
    final AudioItem item;

    Radio105950$15(Radio105950 link, AudioItem audioitem) {
        radio = link;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats result) {
        Radio105950.access$3100(radio, item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 keep their message in statsError; any other code is dropped.
        switch (error) {
            default:
                return;

            case -3:
            case -1:
                radio.statsError = message;
        }
    }
}
