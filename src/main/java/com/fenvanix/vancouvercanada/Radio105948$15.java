/*
 * Hands a stream-info result for one audio item to Radio105948.access$3100, along with that item
 * and the listener stats.
 */
package com.fenvanix.vancouvercanada;

final class Radio105948$15 implements StreamInfoTask2.ResultListener
{
  final AudioItem item;

final Radio105948 outer;

Radio105948$15(final Radio105948 this$0,
  final AudioItem val$item)
{
  outer = this$0;
  item  = val$item;
}

@Override
public final void onResult(final ListenerStats listenerStats)
{
  Radio105948.access$3100(outer, item, listenerStats);
}

@Override
public final void onError(final String badHtml, final int errorCode)
{
  // Only codes -3 and -1 store the HTML on outer; any other error code is dropped.
  switch (errorCode)
  {
    case -3 :
    case -1 :
      outer.lastBadHtml = badHtml;
  }
}
}
