/*
 * Listens to a StreamInfoTask2 for one AudioItem: a result is passed with that item to
 * Radio105956.access$3100, and an error message is kept in lastBadHtml only for codes -3 and -1.
 */
package com.fenvanix.vancouvercanada;

final class Radio105956$15 implements StreamInfoTask2.ResultListener {
    final Radio105956 this$0;
    final AudioItem ai;
    
    Radio105956$15(Radio105956 radio, AudioItem item) {
      this$0 = radio;
      ai = item;
    }
    
    @Override
    public final void onResult(ListenerStats paramListenerStats) {
      Radio105956.access$3100(this$0, ai, paramListenerStats);
    }
    
    @Override
    public final void onError(String paramString, int paramInt) {
      if ((paramInt == -3) || (paramInt == -1)) {
        this$0.lastBadHtml = paramString;
      }
    }
}
