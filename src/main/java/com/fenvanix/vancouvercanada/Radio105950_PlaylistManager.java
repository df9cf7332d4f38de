/*
 * Loads, expands and saves a playlist on a background service thread, taking one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. Loading and saving go through a Playlist.PlaylistLoader, and expansion goes
 * through a Playlist.PlaylistExpander fed from string-array resources named in the intent. Every
 * status change passes through setStatus, which also commits it to private shared preferences so
 * that the static getStatus helpers can read it from other components. The static currentPlaylist
 * is the input to EXPAND and SAVE, and a successful LOAD or EXPAND replaces it; a CANCEL intent is
 * caught in onStartCommand and flags whatever loader or expander is running.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105950_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances in the process: EXPAND and SAVE read it, and only a successful load,
	 * a successful expansion or setCurrentPlaylist replaces it, so a failed load keeps the
	 * previous playlist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, like the expander below, so that a CANCEL in onStartCommand or onDestroy
	 * can flag the object the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set by a CANCEL intent and never reset in this instance, so once it is set every later LOAD
	 * reports CANCELLED_LOADING and every EXPAND skips the expansion.
	 */
	private volatile boolean cancelled;

	public Radio105950_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio105950_PlaylistManager");
	}

	/*
	 * Creates an intent that loads the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0: the playlist may be any age
		final Intent ret = new Intent("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.LOAD", null, context, Radio105950_PlaylistManager.class);
		ret.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		ret.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing, and
	 * its timestamp is within maxAgeMillis of the start time; otherwise it returns null and the
	 * status tells why. For example, with a max of 86400000 and a timestamp 90000000 ms old, dur
	 * exceeds the max and the status is STALE. A negative dur, meaning a timestamp after the
	 * start, also gives STALE unless the max is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time the load itself takes is not counted in the
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null, and onHandleIntent then reports it by broadcast.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long dur = currentTime - loader.timestamp;
					// Only check the age if a maximum greater than 0 is given
					if (maxAgeMillis <= 0 || (dur >= 0 && dur <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads what setStatus last committed, not the field, so it works without a running service
	 * instance; it returns UNKNOWN when nothing is stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.";
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist  = playlist;
	}

	/**
	 * Called for SAVE and after EXPAND when requested. On success it ends in SAVED and a
	 * PLAYLIST_SAVED broadcast carrying the file name. A null playlist, a null or empty name, or
	 * an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || filename.equals("")) {
			// No playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before the write, including on the EXPAND path, so that onDestroy leaves this loader
		// running while it saves.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved
				final Intent intent = new Intent();
				intent.setAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save status so that can be retrieved later by buttons etc. for this process
		SharedPreferences preferences = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus first for the
	 * broadcast to carry the right cause; the filename and id extras are added only when they are
	 * not null.
	 */
	private void broadcastError (String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This helper and the two below check the persisted status, so they stay true after a crash
	 * mid-load until another status is written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast in this class can rely on
		// the broadcaster being set.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))	{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop the expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so that isLoadingOrExpanding reports true for the whole load,
				// including the empty-filename check.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is one day (86400000 ms); createLoadIntent passes
				// 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || filename.equals("")) {
					// No file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns. The service flag, a cancelled loader, or an
					// expander left cancelled by an earlier EXPAND each turn the result into
					// CANCELLED_LOADING, even when a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that a new playlist has been loaded
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							// Broadcast that no playlist was loaded
							final Intent i = new Intent();
							i.setAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Lets receivers tell the causes apart, for example STALE, NOT_FOUND
							// or ERROR_LOADING.
							i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;

					// Get the resource ids of the string arrays which contain the 
					// expansions for this playlist
					int filesResourceId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Get the file name to save the expanded playlist to, if requested
					String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string check, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						// Get resources which hold the string arrays
						final Resources resources = getResources();
						if (resources != null) {
							// Only the id and name go to the constructor; the rest of the old
							// playlist's metadata is copied onto the expander before expand and
							// build.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)	{
								// Get the files and descriptions arrays from the resources
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = oldPlaylist.description;
								expander.creator = oldPlaylist.creator;
								expander.author = oldPlaylist.author;
								expander.info = oldPlaylist.info;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives oldPlaylist; currentPlaylist is switched to the
						// new one only afterwards.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							// Broadcast that a new playlist has been expanded
							final Intent i = new Intent();
							i.setAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						// Runs after the PLAYLIST_EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist, so the error carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the worker thread,
				// which may be later than when it was sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.CANCEL".equals(action)) {
				// Set before touching the loader and expander so that a request with neither
				// object yet created still sees the cancellation.
				cancelled = true;
				if (loader != null) {
					// Stop the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)	{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
