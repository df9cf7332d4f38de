/*
 * Receives the outcome of a StreamInfoTask2 for one item. Listener stats go to the activity's
 * onTrackInfoReady, and for error codes -3 and -1 only, the returned HTML is kept in lastBadHtml.
 */
package com.fenvanix.vancouvercanada;

final class Radio105952$15
  implements StreamInfoTask2.ResultListener
{
  final Radio105952 activity;
  final AudioItem item;

  Radio105952$15(Radio105952 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats listenerStats)
  {
    this.activity.onTrackInfoReady(this.item, listenerStats);
  }

  @Override
  public final void onError(String html, int code)
  {
    if (code != -3 && code != -1)
    {
      return;
    }
    this.activity.lastBadHtml = html;
  }
}
