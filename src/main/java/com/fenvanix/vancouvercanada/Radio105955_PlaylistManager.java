/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static Playlist that each step reads and replaces. A load reads a file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is recent enough. An expand builds a
 * new playlist from four string-array resources with Playlist.PlaylistExpander and may then save
 * it, and a save writes the shared playlist to a file. Each step stores its PlaylistStatus in
 * private SharedPreferences, where the static is... helpers read it, and reports its outcome as a
 * local broadcast. Cancel intents act at once in onStartCommand instead of waiting in the queue.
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

public class Radio105955_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.";
	
	// extras use a prefix without the station part
	private static final String EXTRA_PREFIX = "com.fenvanix.vancouvercanada.PlaylistManager.";
	
	/**
	 * Actions and broadcasts use ACTION_PREFIX, which includes the station part; this getter
	 * exposes it outside the package.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last value given to setStatus; the error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Shared by all instances: loads and expands replace it before broadcasting, and expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private static final String PREFRENCES_FILENAME = "com.fenvanix.vancouvercanada.Radio105955.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Returns UNKNOWN when setStatus has never stored a value; otherwise returns the enum named by
	 * the stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFRENCES_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
			s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	
	public Radio105955_PlaylistManager() {
		super("Radio105955_PlaylistManager");
	}

	static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio105955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* ALWAYS */);
		return intent;
	}
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	
	
	/**
	 * Every broadcast in this class is sent through this manager, so it must be set here before
	 * any intent is handled.
	 */
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}

	/**
	 * While a save is under way the loader is left alone so the save can finish; an expander that
	 * is pending or running is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) &&
				(playlistFile.isPending() || playlistFile.isRunning()))
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
		
	}

	/**
	 * Handled here because IntentService queues intents one at a time, so a cancel that waited in
	 * that queue would run only after the work it is meant to stop. Here it flags the loader and
	 * expander at once and stops the service, then still passes the intent on, and onHandleIntent
	 * ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so a static reader such as isExpanding sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs =
				getSharedPreferences(PREFRENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
		
	}

	/**
	 * The status name tells receivers which step failed and how, for example ERROR_SAVING or
	 * CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * These checks read the stored status, so any component with a context can check progress
	 * without holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (
				(s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING) );
	}

	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (
				(s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Each branch sets an in-progress status first, so the static checks report it while the work
	 * runs.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				

				Playlist playlist = null;
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if ( ! ((filename == null) || "".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel from any source (the flag, the loader or the expander) overrides
					// the load result, even when a playlist was read, and is reported as
					// CANCELLED_LOADING.
					if (
							(!cancelled) &&
							((playlistFile == null) || (!playlistFile.isCancelled())) &&
							((expander == null) || (!expander.isCancelled()))
							) {
						// not cancelled
						if (playlist != null) {
							// broadcast that the playlist has successfully loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// broadcast that was unable to load the playlist
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
				    	}
					}
					else {
						// CANCELLED
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// FILENAME EMPTY
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistToExpandId = playlistToExpand.id;
					// Each of these ids must name a string array resource; a missing extra gives
					// 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFn = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename that is not empty. A null filename
					// still passes this test, and savePlaylist then ends in ERROR_SAVING with an
					// error broadcast.
					final boolean saveAfterExpanding = (
							(! "".equals(expandedFn)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							);
					
					
					Playlist expanded = null;
					// A cancel that arrived before this point skips the expand, so expanded stays
					// null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else if (playlistToExpand != null) {
						final Resources r = getResources();
						if (r != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// during expand.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesId);
								final String[] titles = r.getStringArray(titlesId);
								final String[] descriptions = r.getStringArray(descriptionsId);
								final String[] types = r.getStringArray(typesId);
								// Header fields are copied across from the source playlist so the
								// expanded playlist keeps them.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.creator = playlistToExpand.creator;
								expander.info = playlistToExpand.info;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// If the expander was cancelled during the run, the result is reported as
					// CANCELLED_EXPANDING whatever expand returned.
					if ((expander != null) && expander.isCancelled()) {
						// Expander Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The AudioService hook receives the source playlist; currentPlaylist
							// is then set to the expanded one before the broadcast.
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs after the expanded broadcast, so receivers hear EXPANDED first
							// and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expanded, expandedFn);
							}
						}
						else {
							// EXPANDER FAILED
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandId);
						}
					}
				}
				else {
					// NO PLAYLIST TO EXPAND
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				

    			
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when this intent is handled, which may come
				// from a load or expand queued earlier.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
		
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING without writing. Otherwise the
	 * playlist is written through a PlaylistLoader. Success broadcasts BROADCAST_PLAYLIST_SAVED
	 * with the filename, and missing input or an IOException broadcasts an error carrying
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = false;
		if ((playlistToSave == null) || (filename == null) || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistFile so onDestroy can see it, and onDestroy leaves it running while
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
			else
				return;
		}
		if (success) {
			// broadcast that the playlist has successfully saved
    		Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
    	} else {
    		// broadcast that was unable to save the playlist
    		broadcastError(filename, null);
    	}
	}

	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * its timestamp is recent enough. Otherwise it returns null and sets a status giving the
	 * reason (STALE, NOT_FOUND or ERROR_LOADING). A cancelled loader returns null and leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!( playlistFile.isCancelled() || playlistFile.isFailed() )) {
					final long age = now - playlistFile.timestamp;
					// A maxAge of 0 or less accepts any age. With the one-day default of 86400000
					// and a timestamp two hours old, age is 7200000 and the result is FRESH. A
					// timestamp 25 hours old (90000000) or one in the future (negative age) gives
					// STALE.
					if ( (maxAge <= 0) || ((age >= 0) && (age <= maxAge)) ) {
					    	// allowable age
					    	playlist = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist here, before onHandleIntent
							// checks for a cancel and broadcasts.
							AudioService.onPlaylistLoaded(playlist);
					    	}
					    	else {
					    		setStatus(PlaylistStatus.STALE);
					    		playlist = null;
					    	}
					    }
					    else if (playlistFile.isFailed()) {
					    	setStatus(PlaylistStatus.ERROR_LOADING);
					    }
				    }
				    catch (FileNotFoundException e) {
				    	setStatus(PlaylistStatus.NOT_FOUND);
				    	playlist = null;
				    }
				    catch (IOException e) {
				    	e.printStackTrace();
				    	setStatus(PlaylistStatus.ERROR_LOADING);
				    	playlist = null;
				    }
			    }
		return playlist;
	}

}
