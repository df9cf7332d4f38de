/*
 * Passes a stream-info result for one audio item to the owner's showTrackInfo; on error it stores
 * the message in owner.lastBadHtml only for codes -3 and -1, ignoring others.
 */
package com.fenvanix.vancouvercanada;

/**
 * Listener for stream info.
 */
final class StreamInfoListener implements StreamInfoTask2.ResultListener {

  final Radio105945 owner;
  
  final AudioItem item;

  StreamInfoListener(Radio105945 owner_, AudioItem item_) {
    this.owner = owner_;
	  item = item_;
  }

  @Override
  public final void onResult(ListenerStats result) {
	  owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String errorMessage, int duration) {
    switch (duration) {
      case -3:
      case -1:
          owner.lastBadHtml = errorMessage;
        break;
      default:
        break;
    }
  }
}
