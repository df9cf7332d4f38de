/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and in shared preferences, so readStatus and the isLoading, isExpanding
 * and isSaving helpers can check progress from any context. A loaded or expanded playlist becomes
 * the static current playlist, which later expand and save requests read, so a load or a
 * setCurrentPlaylist call must come first. Cancel requests are caught in onStartCommand before
 * they are queued, and set flags that the running and later handlers check.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio105963_PlaylistManager extends IntentService {
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
	 * loader cancelled while the worker thread is using it for a load or a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared, so every later load handled by this instance
	 * reports CANCELLED_LOADING and every later expand takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Last value given to setStatus; broadcastError and broadcastNotLoaded copy its name into
     * their intents, so it must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    /**
     * Static so it outlives this service instance; set by broadcastLoaded, broadcastExpanded or
     * setCurrentPlaylist, and read by the expand and save handlers.
     */
    private static Playlist currentPlaylist;
    
	public static String getPrefix() { return "com.fenvanix.vancouvercanada.Radio105963.PlaylistManager."; }
	
	private static final String FILENAME_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit in milliseconds, where 0 accepts any age; a load intent without this extra gets
	 * MILLISECS_PER_DAY in onHandleIntent.
	 */
	private static final String MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";

	private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";  
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * One preferences file shared by setStatus for writing and readStatus for reading.
	 */
	public static final String STATUS_PREFS = "com.fenvanix.vancouvercanada.Radio105963.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which is computed in int arithmetic and fits well below
	 * Integer.MAX_VALUE before widening to long.
	 */
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, 
									null, 
									context,
									Radio105963_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); // Accept any age
		return intent;
	}
	
	/**
	 * Load playlist from file if it is not stale. 
	 * @param filename
	 * @param maxAgeMillis      Max age expressed as milliseconds after last update, or 0 to accept any age
	 * @return          Playlist if not stale; otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // Taken before loading, so the time the load itself takes does not count toward
		        // the playlist's age.
		        long startTime = System.currentTimeMillis();
				loader.load(this, 
							filename);
				// A cancelled load returns null without touching the status, and onHandleIntent
				// then replaces LOADING with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}

		        // Determine age of loaded playlist
		        long age = startTime - loader.timestamp;

		        // Compare loaded playlist age to allowed max age
		        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
					// startTime, the age exceeds the limit and the result is STALE; a timestamp
					// later than startTime gives a negative age and is STALE as well.
					setStatus(PlaylistStatus.STALE);
		        	return pl;
		        }

		        // Load was successful, and check passed, so get playlist
				pl = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told only about a fresh playlist; stale, missing and failed
				// loads return null and skip this call.
				AudioService.onPlaylistLoaded(pl);
			} 
			catch (FileNotFoundException e) {
				// Both this case and the IOException case return null, so onHandleIntent sends the
				// not-loaded broadcast and its status extra tells the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio105963_PlaylistManager() {
		super("Radio105963_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// The SAVING status is a special case to allow the file save process to complete.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// The loader state is set directly; the expander below is cancelled whatever the
			// status is.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle incoming load, expand and save intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename check, so isLoading reports true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY); // default: one day
				// A null or empty name fails at once with ERROR_LOADING, and the error broadcast
				// then carries no filename extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive during the load; a cancelled
				// expander left from an earlier expand in this instance also makes this load
				// report cancellation.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
			    	// Broadcast successfully loaded playlist
					broadcastLoaded(pl, filename);
				} 
				else {
			    	// Broadcast error
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so it fails with
				// ERROR_EXPANDING when nothing has been loaded or set.
				Playlist unexpanded = getCurrentPlaylist();
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String seedId = unexpanded.id;
				
				// Get expander intent parameters
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A save needs the flag and a non-empty filename; a null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The playlist id and name are copied from the current playlist, and the
						// metadata below is copied as well, so the expanded list keeps its
						// identity.
						this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
						if (this.expander != null) {
								// A missing resource-id extra defaults to 0, which getStringArray
								// cannot resolve, so it throws Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								
								this.expander.description = unexpanded.description;
								this.expander.creator = unexpanded.creator;
								this.expander.author = unexpanded.author;
								this.expander.info = unexpanded.info;
								
								expanded = this.expander
										.expand(files, titles, descs, types)
										.build();
						}
					}
				}
				// This catches a cancel from onStartCommand that arrived while expand or build was
				// running on this thread.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, while broadcastExpanded makes
					// the expanded one the current playlist and announces it.
					AudioService.onPlaylistExpanded(unexpanded);
					
					if (expanded != null) {
						// Broadcast successfully expanded playlist
						broadcastExpanded(expanded);
					}
					
					// Runs after the expanded broadcast, and its SAVING and then SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static current playlist; a null playlist or an empty filename ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If incoming intent is ACTION_CANCEL, then kill service.
		if (intent != null) {
			String action = intent.getAction();
			// Listen for ACTION_CANCEL intent before calling super(), 
			// since super.onStartCommand() will eventually call onHandleIntent() on this intent.
			if (ACTION_CANCEL.equals(action)) {
				// The cancel intent still goes to super below and later reaches onHandleIntent,
				// where it does nothing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The new loader is stored in the loader field, so onDestroy sees the SAVING status and lets
	 * the write finish; bad arguments and an IOException both fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && ! "".equals(filename)) {
			// Set again here because the expand handler calls this method directly after setting
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast successfully saved playlist
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	private void broadcastLoaded(Playlist pl, String filename) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is updated before sending, so a receiver that calls
			// getCurrentPlaylist gets this playlist.
			currentPlaylist = pl;
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastExpanded(Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name always goes into the intent so receivers can tell which step failed; the
		// filename and playlist id are added only when they are non-null.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
}
