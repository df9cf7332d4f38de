package com.fenvanix.vancouvercanada;

import android.content.Context;

/**
 * The user's audio settings.
 */
final class PodcastPreferences {
	/**
	 * Holds only static methods; the private constructor keeps it from being instantiated.
	 */
	private PodcastPreferences() {
	}

	/** How the player gets its audio. The app streams: PlayerType has no other kind, and no setting chooses one. */
	static PlayerType getPlayerType(Context ctx) {
		return PlayerType.STREAM;
	}
}
