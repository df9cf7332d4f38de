/*
 * Listener that Radio105943 gives to StreamInfoTask2 for one AudioItem: a result is handed back to
 * the activity with that item, and an error's text is kept in lastBadHtml for some status codes.
 */
package com.fenvanix.vancouvercanada;

final class Radio105943$15
implements StreamInfoTask2.ResultListener
{

    Radio105943$15(Radio105943 radio105943, AudioItem audioitem)
    {
        this$0 = radio105943;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats liststats)
    {
        // The item given to the constructor goes along, so the activity knows which entry the
        // stats belong to.
        Radio105943.access$3100(this$0, item, liststats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the received text.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Radio105943 this$0;
    final AudioItem item;
}
