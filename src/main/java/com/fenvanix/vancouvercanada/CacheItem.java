package com.fenvanix.vancouvercanada;

/**
 * The cache's record of one URL: its state, whether its download is kept (pinned), and the path of
 * its local file.
 */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	/**
	 * Empty until a local file is known for the URL.
	 */
	public String fileName = "";
	public int progress;

	/** A fresh item with no state, handed out for an unknown key instead of null. */
	public static CacheItem empty() {
		// A new object on each call, so a caller changing it alters no shared state.
		return new CacheItem();
	}
}
