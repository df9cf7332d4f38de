/*
 * Result listener that passes a ListenerStats result and the captured audio item to
 * Radio105971.access$3100. On error it keeps the error string in lastBadHtml only for codes -3 and
 * -1 and ignores every other code.
 */
package com.fenvanix.vancouvercanada;

final class Radio105971$15 implements StreamInfoTask2.ResultListener
{
  final Radio105971 radio;
  final AudioItem audioItem;

  Radio105971$15(Radio105971 radio105971, AudioItem paramAudioItem)
  {
    this.radio = radio105971;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    Radio105971.access$3100(this.radio, this.audioItem, paramListenerStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // Both cases fall out of the switch to the assignment below; any other code returns from
    // default before reaching it.
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = paramString;
  }
}
