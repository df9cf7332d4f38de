/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. It also keeps a PlaylistStatus in private SharedPreferences,
 * so other components can query progress through readStatus and the isLoading, isSaving and
 * isExpanding helpers. The static currentPlaylist carries the result of a successful load to later
 * EXPAND and SAVE intents, so a load has to succeed first. A cancel intent is caught in
 * onStartCommand on the main thread. It sets the cancelled flag and cancels the loader or expander
 * held in the volatile fields, while the worker thread may still be using them.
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

public class Radio105969_PlaylistManager extends IntentService {
	
	/**
	 * The prefix ends with a dot, so action and broadcast names can be appended directly;
	 * PREFS_NAME strips that dot again.
	 */
	private static final String ACTION_PREFIX = 
			"com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast actions are sent only through LocalBroadcastManager, so receivers must register
	 * in-process with these exact strings, which they can build from getActionPrefix.
	 */
	private static final String ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 

	private static final String ACTION_PLAYLIST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";

	
	/**
	 * Extras use a different prefix from actions (no Radio105969 segment), so extra keys cannot be
	 * derived from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = 
			"com.fenvanix.vancouvercanada.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing dot, e.g. "...Radio105969.PlaylistManager." becomes
	 * "...Radio105969.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, 
			ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, overriding the one-day
	 * default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio105969_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only in onStartCommand and never reset, so every LOAD or EXPAND handled later by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; error and NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Returns null when the load is cancelled, failed, stale or throws; every path except cancel
	 * sets a persisted status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the age is measured from the start of loading.
				long utcMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns without touching status, leaving onHandleIntent to
				// record CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
					
				// E.g. now = 100000 and timestamp = 40000 give an age of 60000 ms, well under the
				// one-day default of 86400000; a timestamp later than now gives a negative age,
				// which is treated as stale.
				long playlistAgeMilliseconds = utcMilliseconds - playlistLoader.timestamp;

				// a non-positive maximum age accepts a playlist of any age
				if ((maxAgeInMillisecs > 0L) && 
						((playlistAgeMilliseconds < 0L) || 
								(playlistAgeMilliseconds > maxAgeInMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				// FRESH is persisted before AudioService is told, so a status read from that
				// callback already reports FRESH.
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
	 * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = null;
		
		preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				String statusStr = preferences.getString(PREFS_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = null;
		
		preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFS_STATUS, status.name());
				
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The status extra tells receivers which failure occurred; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
			
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		result = ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		result = ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	public Radio105969_PlaylistManager() {
		super("Radio105969_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; otherwise a running or pending loader is marked
	 * cancelled, and a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {

		if ((status != PlaylistStatus.SAVING) && 
				(playlistLoader != null)) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((playlistExpander != null) && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true for the whole load,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (24 * 60 * 60 * 1000 = 86400000
				// ms) is rejected as STALE.
				long maxAgeMilliSec = workIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMilliSec);

				// Treated as cancelled if the service flag, the loader or an expander left from an
				// earlier EXPAND in this instance reports cancellation.
				if (!cancelled 
						&& ((playlistLoader == null) 
								|| !playlistLoader.isCancelled()) 
						&& ((playlistExpander == null) 
								|| !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							
							intent.setAction(ACTION_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist; 
							
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
							broadcaster.sendBroadcast(intent);
						}
					} else {
						// The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent intent = new Intent();
						
						intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
							
						broadcaster.sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the playlist kept by the last load or expansion,
				// not from anything in the intent.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist destinationPlaylist = null;
				
				// Each id defaults to 0 when missing, so callers must supply all four string-array
				// resources, which are passed to the expander as parallel arrays.
				int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = workIntent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = workIntent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check, so the save can still be requested;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = workIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the source id and name, then the remaining
							// metadata is copied field by field before expansion.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.description = playlist.description;				
								playlistExpander.author = playlist.author;

								destinationPlaylist = playlistExpander.expand(files, 
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				
				// Checked after expansion, so a cancel that arrives mid-expansion overrides any
				// result.
				if ((playlistExpander != null) && 
							playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else {

					if (destinationPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the source playlist, while currentPlaylist and the
						// broadcast get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						
						if (destinationPlaylist != null) {
							Intent intent = new Intent();
							
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replacing currentPlaylist here means a later SAVE intent writes the
							// expanded playlist.
							currentPlaylist = destinationPlaylist;
							
							intent.putExtra(EXTRA_PLAYLIST_ID, 
									destinationPlaylist.id);
		
							broadcaster.sendBroadcast(intent);
						}
						
						// Runs after the EXPANDED broadcast and moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(destinationPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success returns early to skip that tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field now holds the saving loader, and the SAVING status keeps onDestroy
			// from marking it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service triggers onDestroy, which repeats the cancellation of any
				// pending expander.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass, so it reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
