package com.fenvanix.vancouvercanada;

/**
 * A SHOUTcast v1 server's listener statistics, as its 7.html page gives them (read by StreamInfoTask2).
 * empty() is the one instance that means "no statistics": callers compare it by identity.
 */
final class ListenerStats {
	/**
	 * All zeros with an empty title. Because callers compare by identity, a parsed page of all
	 * zeros still counts as statistics.
	 */
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero when the server's source is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/**
	 * The arguments come in the order of the fields above.
	 */
	ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The current song's title; "" when the server gives none. */
	String getSongTitle() {
		return songTitle;
	}

	static ListenerStats empty() {
		return EMPTY;
	}
}
