package com.fenvanix.vancouvercanada;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset, given by its path or its http(s) URL, and hands them to
 * the listener; null when they cannot be read.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackDetails> {
	private final TrackDetailsListener listener;

	StreamInfoTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// http(s) URLs go through the overload with headers, which takes a network source;
			// anything else is read as a file path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Released on every path, including after setDataSource has failed.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackInfo(details);
	}
}
