package com.fenvanix.vancouvercanada;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, read by AssetInfoTask or StreamInfoTask: "" for a tag the file does not have.
 */
final class TrackDetails {
	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackDetails(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * extractMetadata gives null for a missing tag; it becomes "", so no field is ever null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
