package com.fenvanix.vancouvercanada;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. Issue B completes it; for now it holds the hooks that the playlist
 * managers call.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The last playlist that a manager loaded fresh, for the live instance to pick up. */
	static volatile Playlist loadedPlaylist;

	/** Called by a playlist manager on its worker thread after a fresh load. */
	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** Called by a playlist manager with the playlist as it was before a successful expand. */
	public static void onPlaylistExpanded(Playlist playlist) {
		if (loadedPlaylist == playlist) {
			loadedPlaylist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
