/*
 * Passes a stream-info task's outcome to the radio screen: a result shows track info for the
 * stored item with its listener stats, while an error stores the returned body in lastBadHtml for
 * source codes -3 and -1 only.
 */
package com.fenvanix.vancouvercanada;

final class TrackInfoCallback implements StreamInfoTask2.ResultListener {
	final Radio105967 radio;
	final AudioItem item;
	
	TrackInfoCallback(Radio105967 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats listenerStats) {
		radio.showTrackInfo(item, listenerStats);
	}
	
    @Override
    public final void onError(String bodyNal, int taskSource) {
    	// Only these error codes keep the returned body
    	switch( taskSource ) {
	    	case -3: {
		    	radio.lastBadHtml = bodyNal;
	    	} break;
	    	
	    	case -1: {
		    	radio.lastBadHtml = bodyNal;
	    	} break;
    	}
    }
}
