/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes progress to SharedPreferences so other
 * components can poll it through the static readStatus helpers. The static lastPlaylist links the
 * steps: a load stores it, while expand and save read it, so a load must have succeeded before
 * either can do anything. Cancellation arrives through onStartCommand on the main thread while the
 * worker may be busy, so the shared storeTask, expandTask, cancelled and status fields are
 * volatile. Results reach listeners only through broadcastManager, which onCreate must set before
 * any intent is handled.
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

public class Radio105970_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so a receiver must register the
	 * full concatenated string to match.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.";
	}
	
	
	/**
	 * LOAD_PLAYLIST: Load a playlist from a file. If maxAge specified, check age of file, report and return null if too old.
	 * if fresh, load it, store it in last loaded playlist var, broadcast PLAYLIST_LOADED. If cancelled, discard loaded playlist,
	 * set status CANCELLED_LOADING.
	 * 
	 *  Params: filename to load, max age in milliseconds
	 */
	
	private static final String A_LOAD_PLAYLIST = Radio105970_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String X_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private static final String X_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String B_PLAYLIST_LOADED = Radio105970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String X_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String X_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";                        
	private static final String B_PLAYLIST_NOT_LOADED = Radio105970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * CANCEL_PLAYLIST_LOADING: cancel any pending LOAD, EXPAND or SAVE operation.
	 * set status to CANCELLED_LOADING or CANCELLED_EXPANDING if appropriate
	 * ERROR_EXPANDING, ERROR_SAVING etc. are only set if it was an error, not if cancelled
	 */
	private static final String A_CANCEL_PLAYLIST_LOADING = Radio105970_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	/**
	 * EXPAND_PLAYLIST: Expand the last loaded playlist using the pattern arrays given as resource ids.
	 * if succeeded, save as lastLoadedPlaylist and report PLAYLIST_EXPANDED
	 * Optionally can save back to file, if filename, saveafterexpanding is set
	 */
	
	private static final String A_EXPAND_PLAYLIST = Radio105970_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	private static final String X_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private static final String X_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String X_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String X_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String X_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String B_PLAYLIST_EXPANDED = Radio105970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * SAVE_PLAYLIST: Take last loaded playlist, write it back to file.
	 * Broadcast PLAYLIST_SAVED with the filename
	 */
	private static final String A_SAVE_PLAYLIST = Radio105970_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	private static final String B_PLAYLIST_SAVED = Radio105970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String B_ERROR = Radio105970_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	private static final String STATUS_PREFS = "com.fenvanix.vancouvercanada.Radio105970.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
    
    /**
     * Per-instance copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to fill X_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a cancel request in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    
    // can request one of these for loading, saving or expanding at once
    private volatile Playlist.PlaylistLoader storeTask;
    private volatile Playlist.PlaylistExpander expandTask;
    
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with the static getter and
	 * setter below.
	 */
	private static Playlist lastPlaylist;
    
    public Radio105970_PlaylistManager() {
		super("Radio105970_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without the extra
	 * falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(  A_LOAD_PLAYLIST , null, context, Radio105970_PlaylistManager.class);
		intent.putExtra(X_FILENAME, filename);
		intent.putExtra(X_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the task was cancelled, and sets
	 * the matching status in every case except cancellation, which is left to the caller. Example:
	 * with maxAge 86400000 and a file stamped two days before the request, age is 172800000, which
	 * exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storeTask = new Playlist.PlaylistLoader();
		if ( storeTask != null) {
			try {
				// Taken before the load so the time spent reading the file does not count toward
				// the file's age.
				long requestTime = System.currentTimeMillis(); // time to compare to archive timestamp
				storeTask.load(this, filename);
				if (!storeTask.isCancelled() && !storeTask.isFailed()) {
					long age = requestTime - storeTask.timestamp;
					if (maxAgeMillisecs <= 0l) {
						// any age 
					} else if ( age < 0l || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = storeTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent checks
					// for cancellation, so it can be notified of a playlist that the caller then
					// discards.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!storeTask.isCancelled()) {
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
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences statusPrefs = c.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null && statusPrefs.contains(STATUS_KEY) ) {
    		status = PlaylistStatus.valueOf( statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component sees
	 * the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus status) {
		this.status = status;
    	SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		SharedPreferences.Editor statusEditor = statusPrefs.edit();
    		if ( statusEditor != null) {
    			statusEditor.putString(STATUS_KEY, status.name());
    			statusEditor.commit();
    		}
    	}
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast; an IOException during the write ends in the same
	 * place.
	 */
	private void savePlaylist( Playlist playlist, String filename) {
		if (!( playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storeTask = new Playlist.PlaylistLoader( playlist);
			if (storeTask == null) {
				return;
			}
			try {
				storeTask.save(this, filename );
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(B_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(X_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * X_STATUS comes from the current status field, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent error = new Intent();
		error.setAction(B_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(X_STATUS, status.name());
		if (filename != null) {
			error.putExtra(X_FILENAME, filename);
		}
		if (id != null) {
			error.putExtra(X_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(error);
	}


	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last write made by any instance
	 * rather than this object's field.
	 */
	static boolean isExpanding( ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding( ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so a file write in progress is not marked cancelled, while
		// a pending or running load, and any expansion, is cancelled.
		if (status != PlaylistStatus.SAVING && storeTask != null && (storeTask.isRunning() || storeTask.isPending())) {
			storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && ( expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null ) {
			final String action = intent.getAction();
			if (A_LOAD_PLAYLIST.equals(action)  ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(X_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0,
				// which means any age.
				final long maxAgeFileMillisecs = intent.getLongExtra(X_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist( filename,  maxAgeFileMillisecs);
					// a cancel request or a cancelled task discards the loaded playlist
					if (cancelled || storeTask != null && storeTask.isCancelled() || expandTask != null && expandTask.isCancelled()  ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(B_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on this success path.
							lastPlaylist = playlist;
							loaded.putExtra(X_FILENAME, filename);
							loaded.putExtra(X_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoaded = new Intent();
						notLoaded.setAction(B_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(X_STATUS, status.name());
						notLoaded.putExtra(X_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
			} else if (A_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				final Playlist originalPlaylist =  lastPlaylist;
				boolean saveAfterExpanding = false;
				if (originalPlaylist != null) {
					String id = originalPlaylist.id;
					// A missing id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra( X_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra( X_TITLES_RES_ID,  0);
					int descriptionsResId = intent.getIntExtra( X_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra( X_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(X_FILENAME);
					// Saving needs the flag to be true and the filename to be non-empty; a null
					// filename passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(X_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						playlist = null;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander( originalPlaylist.id , originalPlaylist.name);
							if (expandTask != null) {
								final String[] filesPatternArray = res.getStringArray(filesResId);
								final String[] titlesPatternArray = res.getStringArray(titlesResId);
								final String[] descriptionsPatternArray = res.getStringArray(descriptionsResId);
								final String[] typesPatternArray = res.getStringArray(typesResId);
								
								// Header fields are copied from the source playlist before
								// expanding.
								expandTask.description = originalPlaylist.description;
								expandTask.author = originalPlaylist.author;
								expandTask.creator = originalPlaylist.creator;
								expandTask.info = originalPlaylist.info;
			
								playlist = expandTask.expand( filesPatternArray, titlesPatternArray, descriptionsPatternArray, typesPatternArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation seen after expanding takes priority, so a finished result is
					// discarded rather than stored.
					if (expandTask != null && expandTask.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original, unexpanded playlist, while the
						// broadcast below carries the expanded playlist's id.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(B_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							expanded.putExtra(X_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (A_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expansion stored; if that is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(X_FILENAME);
				savePlaylist(playlist, filename);
			} else if (A_CANCEL_PLAYLIST_LOADING.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null ) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the request arrives, even while onHandleIntent is
			// busy on the worker, so the flags reach the task in progress instead of waiting in
			// the queue.
			if (A_CANCEL_PLAYLIST_LOADING.equals(action) ) {
				cancelled = true;
				if ( storeTask != null) {
					// Loads and saves share storeTask, so this marks whichever of them is current.
					storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // for both load and save, same field
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stopping lets onDestroy run, and onDestroy cancels any task still pending or
				// running.
				this.stopSelf();
			}
		} 
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
