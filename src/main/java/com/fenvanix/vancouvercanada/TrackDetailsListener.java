package com.fenvanix.vancouvercanada;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the main thread.
 */
interface TrackDetailsListener {
	/** details is null when nothing could be read. */
	void onTrackInfo(TrackDetails details);
}
