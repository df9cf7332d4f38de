package com.fenvanix.vancouvercanada;

/**
 * What a playlist manager last did with its playlist. The names are stored in preferences and sent in broadcasts,
 * and read back with valueOf.
 */
public enum PlaylistStatus {
	/**
	 * Renaming a constant makes valueOf throw on names already stored or broadcast.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
