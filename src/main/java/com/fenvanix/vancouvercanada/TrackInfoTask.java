package com.fenvanix.vancouvercanada;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up what the track info dialog shows: the live stream's listener statistics
 * (StreamInfoTask2) and a file's tags (AssetInfoTask, StreamInfoTask). The stations keep the running one
 * so that they can cancel it; a cancelled task delivers nothing. Results are delivered on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The IOException that release declares is only logged. Callers can therefore call this from a
	 * finally without losing their result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
