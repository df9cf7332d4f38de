/*
 * Runs playlist work on the IntentService's worker thread: LOAD, EXPAND and SAVE intents each
 * drive a Playlist.PlaylistLoader or Playlist.PlaylistExpander, keep the result in the static
 * currentPlaylist and report outcomes as local broadcasts. Every status change goes through
 * setStatus to both the volatile status field and a SharedPreferences key, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can query progress from any context.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the live loader and
 * expander while the worker may still be busy. EXPAND and SAVE read currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105956_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it from
	 * the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, by a CANCEL intent, so once set it stays set for this instance and
	 * every later LOAD or EXPAND on it reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE use it as input, and it is
	 * replaced only by a successful LOAD or EXPAND or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService
	 */
	public Radio105956_PlaylistManager() {
		super("Radio105956_PlaylistManager");
	}

	/**
	 * A MAX_AGE_MILLISECS of 0 turns off the staleness check in loadPlaylist, whereas a LOAD
	 * intent without that extra gets 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.LOAD", null, context, Radio105956_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * Returns the loaded playlist or null; on null the status tells why: NOT_FOUND, ERROR_LOADING,
	 * STALE, or still LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before loading, so the age is measured from when the load started, not
				// from when it finished.
				long currentTimeMs = System.currentTimeMillis();

				// Load the file
				store.load(this, filename);

				// A cancelled load returns null without setting a status and the caller reports
				// the cancel; a failed load returns null with ERROR_LOADING.
				if (store.isCancelled() || store.isFailed()) {
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long playlistAgeMs = currentTimeMs - store.timestamp;
				// Example: with maxAgeMs 86400000 and a file timestamp 90000000 ms before the
				// start, the age exceeds the limit and the result is STALE; a negative age
				// (timestamp in the future) is also STALE, and maxAgeMs of 0 or less skips the
				// check.
				if (maxAgeMs > 0 && ((playlistAgeMs < 0) || (playlistAgeMs > maxAgeMs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Use the loaded playlist
				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Pass it to the audio service
				AudioService.onPlaylistLoaded(playlist);				
			}
			catch (FileNotFoundException ex) {
				// Caught before IOException because it is a subclass; the order keeps a missing
				// file reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences statusPrefs = context.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			final String codeString = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(codeString);		
		}

		return status;
	}

	/**
	 * Every action and broadcast string in this class starts with this prefix, e.g. it plus
	 * "action.LOAD" or "broadcast.ERROR"; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an ERROR
	 * broadcast; success ends with SAVED and a PLAYLIST_SAVED broadcast holding the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing, which also makes onDestroy leave this store running instead of
		// marking it cancelled.
		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

			// Skips the error reporting below, which is reached only when save threw an
			// IOException.
			return;
		}			
		catch (IOException ex) {
			ex.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	

	/**
	 * commit() writes synchronously, so once this returns a readStatus call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences statusPrefs = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString("STATUS", status.name());
				statusPrefsEditor.commit();			
			}		
		}		
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSaving below.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it relies on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left to finish its write; a pending or running load is marked
		// cancelled instead. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Implementation of the IntentService method that's used to handle 
	 * incoming actions.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms when the intent carries no such extra.
				long maxAgeMs = workIntent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);
				// Checked after loading whatever the result, so a cancel overrides even a
				// successful load and leaves currentPlaylist untouched; an expander cancelled
				// earlier on this instance also counts.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					if (newPlaylist != null) {				
						Intent intent = new Intent();
						intent.setAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only here on the LOAD path, after a non-null
						// result that was not cancelled.
						currentPlaylist = newPlaylist;
						intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}
				}
				else {
					// The STATUS extra explains the null result, e.g. NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent intent = new Intent();
					intent.setAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}		
			}
			else if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Read once into a local so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = inputPlaylist.id;
				String filename;

				// Get the intent's data
				int filesResId = workIntent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
				filename = workIntent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// An empty filename disables saving; a null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = workIntent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}				
				else  {		
					final Resources resources = getResources();
					if (resources != null) {
						// Instantiate generator of expanded playlist
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {							
							// Get playlist-related resources
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] typeNames;
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							typeNames = resources.getStringArray(trackTypesResId);

							// Pass additional parameters
							expander.creator = inputPlaylist.creator;
							expander.info = inputPlaylist.info;
							expander.description = inputPlaylist.description;
							expander.author = inputPlaylist.author;

							// Expand
							newPlaylist = expander.expand(files, titles, descriptions, typeNames).build();
						}
					}
				}

				// A cancel that arrives while expanding discards any result, even a non-null one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					if (newPlaylist != null) {	
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the source playlist to the audio service
						AudioService.onPlaylistExpanded(inputPlaylist);

						if (newPlaylist != null) {				
							Intent intent = new Intent();
							intent.setAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the optional save, so savePlaylist writes the
							// expanded playlist, not the source.
							currentPlaylist = newPlaylist;
							intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}

						if (save) {
							// Only save the playlist if requested
							savePlaylist(newPlaylist, filename);
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}					
				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist; when it is null, savePlaylist turns SAVING into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist inputPlaylist = currentPlaylist;
				final String filename = workIntent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");

				savePlaylist(inputPlaylist, filename);
			}
			else if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs intents one at a time
			// and would only reach CANCEL after the current job ends; the CANCEL intent is still
			// passed on to super, and onHandleIntent ignores it.
			if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
