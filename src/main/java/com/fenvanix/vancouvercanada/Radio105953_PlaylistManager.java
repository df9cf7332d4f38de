/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static getters can report progress to other components
 * without binding. The static currentPlaylist links the requests: a load sets it, an expand reads
 * it and replaces it with the expanded list, and a save writes it to a file. A cancel request is
 * intercepted in onStartCommand on the main thread, where it flags the active loader or expander
 * and stops the service.
 */
package com.fenvanix.vancouvercanada;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105953_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of every request and broadcast action string; getActionPrefix returns it.
	 */
	private static final String ACTION_BASE		= "com.fenvanix.vancouvercanada.Radio105953.PlaylistManager.";
	private static final String EXTRA_BASE		= "com.fenvanix.vancouvercanada.PlaylistManager.";

	//  RESULTS
	private static final String ACTION_PL_LOADED		= ACTION_BASE + "broadcast.PLAYLIST_LOADED"; 
	private static final String ACTION_PL_NOT_LOADED	= ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED"; 
	private static final String ACTION_PL_SAVED			= ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PL_EXPANDED		= ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR			= ACTION_BASE + "broadcast.ERROR";

	//  REQUESTS
	private static final String ACTION_LOAD				= ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND			= ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL			= ACTION_BASE + "action.CANCEL";
	private static final String ACTION_SAVE				= ACTION_BASE + "action.SAVE";

	private static final String EXTRA_FILENAME 		= EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE		= EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS 		= EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID	= EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID 			= EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file that holds the last status under PREF_STATUS, so the value outlives this
	 * service instance and the static getters can read it.
	 */
	private static final String PREF_NAME = "com.fenvanix.vancouvercanada.Radio105953.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand; nothing in this class clears it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives service instances; setCurrentPlaylist lets other classes place a
	 * playlist here before an expand or save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	
	
	
	public Radio105953_PlaylistManager() {
		super("Radio105953_PlaylistManager");
	}
	
	
	/**
	 * Passing a max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
	 * counts as fresh; an intent without this extra would fall back to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio105953_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}
	
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the data is
	 * fresh; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or with the
	 * status unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() is
		// still running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load starts, so the time spent reading the file does not add to
				// the measured age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the playlist is STALE; a timestamp later than
					// now (negative age) is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// playlist loaded, but it is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// playlist loaded, and it is fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					// loader failed without being cancelled
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error reading the playlist file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Reads the persisted value rather than the field, so callers outside the running service
	 * still see the latest state; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}


	public static String getActionPrefix() {
		return ACTION_BASE;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without writing; otherwise the playlist is written through a loader that wraps it, then
	 * SAVED is set and PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field, but onDestroy leaves it alone while the status is
			// SAVING, so an interrupted save is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent intent = new Intent();
					intent.setAction(ACTION_PL_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
	
					intent.putExtra(EXTRA_FILENAME, filename);
	
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					// error writing the playlist file
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The field is updated first because broadcastError reads it; commit() writes synchronously,
	 * so a static getter called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	/**
	 * EXPANDING also counts as loading here, so callers treat an expand in progress as busy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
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

		// Must be ready before onHandleIntent runs, because every reporting path sends through it;
		// onCreate always runs first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// The loader is cancelled only when it is pending or running and no save is under way; the
		// expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread for one intent at a time, so the status
		// steps of two requests never interleave.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the extras are checked, so isLoading reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; buildLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so even a playlist that loaded is
					// dropped and CANCELLED_LOADING is reported; a cancelled expander from an
					// earlier request in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							      || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PL_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so receivers can fetch it through
							// getCurrentPlaylist at once.
							currentPlaylist = playlist;
							
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// Reached when nothing loaded and nothing was cancelled; the status set
						// inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is passed as
						// EXTRA_STATUS.
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PL_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(responseIntent);
					}
	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// An expand needs an earlier load or a setCurrentPlaylist call; with no source it
				// fails with ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = source.id;
					// The four string-array resource ids come from the intent, and any id that is
					// missing reads as 0.
					int stringArrayResIdFiles = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int stringArrayResIdTitles =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int stringArrayResIdDescriptions =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int stringArrayResIdTrackTypes =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
							(!"".equals(filename) &&
							 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// Held in the expander field so a cancel can reach it; it copies the
							// source's id, name, description, author, creator and info, then
							// builds a playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(stringArrayResIdFiles);
								String[] titles = resources.getStringArray(stringArrayResIdTitles);
								String[] descriptions = resources.getStringArray(stringArrayResIdDescriptions);
								String[] trackTypes = resources.getStringArray(stringArrayResIdTrackTypes);

								expander.description = source.description;
								expander.author = source.author;
								expander.creator = source.creator;
								expander.info = source.info;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					
					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the source playlist, while currentPlaylist is
						// switched to the expanded one just below.
						AudioService.onPlaylistExpanded(source);
						
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PL_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Because this replaces currentPlaylist, a later ACTION_SAVE writes
							// the expanded list.
							currentPlaylist = playlist;
							
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(responseIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, and its own status then replaces EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, which may switch it to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}




	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is still busy on the worker thread; when the queued CANCEL intent
		// later reaches onHandleIntent, nothing is done.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		 
		// Still handed to IntentService so every intent, including CANCEL, is queued as usual.
		return super.onStartCommand(intent, flags, startId);
	}

}
