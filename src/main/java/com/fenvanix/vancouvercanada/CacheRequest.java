package com.fenvanix.vancouvercanada;

/**
 * What the cache service offers its clients about the cached items.
 */
public interface CacheRequest {
	/**
	 * The listener gets the key with each new state, so one listener can follow many items.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setProgress2(String key, int percent);

	void setItemStatus(String key, CacheItem.CacheState status);

	void cancelDownload(String url);

	boolean deleteFile(String url);

	CacheItem getItem(String key);

	boolean isDownloaded(String key);

	boolean isCached(String key);

	String getLocalPath(String key);
}
