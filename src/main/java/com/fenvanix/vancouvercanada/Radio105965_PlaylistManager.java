/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names are defined here. Each step
 * writes a PlaylistStatus to shared preferences, so the static isLoading, isExpanding and isSaving
 * helpers can answer from any context without a running instance. The loaded or expanded playlist
 * is kept in a static field that outlives the service, and expand and save requests read it, so
 * they depend on an earlier successful load or a setPlaylist call. Cancel requests skip the queue:
 * onStartCommand flags the live loader and expander on the main thread and then stops the service.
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

public class Radio105965_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.SAVE";
	
	// Extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.ERROR";
	
	// SharedPreferences
	private static final String PREFS_NAME = "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// Maximum playlist age used when the load intent gives none (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Process-wide current playlist: successful loads, expansions and setPlaylist replace it, and
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while the
	 * worker thread creates and uses these objects.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this, and nothing clears it, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, and every broadcast goes through it, so no broadcast can be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio105965_PlaylistManager() {
		super("Radio105965_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so the one-day default never applies to intents from this builder.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio105965_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);		
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the playlist only when the loader succeeded and the file is young enough. Otherwise
	 * it returns null and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND); a
	 * cancel leaves status at LOADING. A success also notifies AudioService before the caller
	 * broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if(playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: with the one-day default of 86400000 and a timestamp two days old, age
				// is 172800000, which is over the limit, so the result is STALE. A timestamp in
				// the future gives a negative age and is also STALE.
				long age = now - playlistLoader.timestamp;
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored. A stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String prefStatus = PlaylistStatus.UNKNOWN.name();
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(KEY_STATUS)) {
				prefStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			}
		}
		result = PlaylistStatus.valueOf(prefStatus);
		
		return result;
	}
	
	/**
	 * This is the prefix of every ACTION_ and BROADCAST_ constant, but not of the EXTRA_ keys,
	 * which lack the Radio105965 segment.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.";
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING. Success sends BROADCAST_PLAYLIST_SAVED with the filename, and an IOException
	 * falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isError = playlist == null || filename == null || "".equals(filename); 
		if(!isError) {
			Intent broadcast = null;

			// SAVING is set before the loader exists, so onDestroy, which skips loader
			// cancellation during a save, leaves this write running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
			}
		}
		if(isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps an in-memory copy for broadcasts and persists the name with commit(), which writes
	 * synchronously, so a readStatus call made right after a broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = readStatus(context) == PlaylistStatus.EXPANDING;
		return result;		
	}

	/**
	 * isLoading and isSaving both count EXPANDING as true, so all three helpers return true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;
		
		status = readStatus(context);
		boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;		
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;		
	}

	// ===========================================
	// Override
	// ===========================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the service stops, including after a cancel's stopSelf. A pending or running
	 * loader is marked cancelled unless a save is in progress, while an active expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Do not cancel a playlist save
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Worker-thread handler; requests run strictly one after another. A cancel intent arrives here
	 * only after onStartCommand has already acted on it, so its branch does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent carries no max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				boolean hasError = filename == null || "".equals(filename); 
				if (!hasError) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Even a non-null playlist is dropped if a cancel arrived during loading; that
					// path sets CANCELLED_LOADING and sends BROADCAST_ERROR instead.
					boolean okToContinue = !this.cancelled &&
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(this.playlistExpander == null || !this.playlistExpander.isCancelled());
					if(okToContinue) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// A null result without a cancel (a missing, stale or unreadable file)
							// is reported with the status that loadPlaylist left, so receivers can
							// tell these cases apart.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						hasError = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				} else {
					// Filename is null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(hasError) {
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist from an earlier load. If there is none,
				// it fails at once with ERROR_EXPANDING and an error broadcast that carries no ID.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(playlist != null) {
					String playlistID = playlist.id;
					// Each ID defaults to 0, which is not a valid resource ID, so the intent must
					// supply all four as string-array resources or getStringArray throws.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so saveAfter can be
					// true; savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// The expander gets the source's id and name through its
								// constructor and its description, author, creator and info here.
								// The tracks come from the four resource arrays.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may also be left over from an earlier expansion
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							this.broadcaster.sendBroadcast(broadcast);
						}
						if(saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever playlist is current at this point; a null one ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is how a cancel can reach a load
	 * or expansion already running on the worker thread. The loader is cancelled by setting its
	 * state directly, and the expander through cancel().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Once the service stops, onDestroy checks the loader and expander again, with the
			// same exception for a save in progress.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
