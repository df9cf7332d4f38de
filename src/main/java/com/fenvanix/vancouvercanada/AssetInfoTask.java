package com.fenvanix.vancouvercanada;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener; null when they cannot be read.
 * The asset's descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final TrackDetailsListener listener;

	AssetInfoTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Release and close run on success and failure alike. A failed close is only printed.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		// details may be null, so the listener must accept that.
		listener.onTrackInfo(details);
	}
}
