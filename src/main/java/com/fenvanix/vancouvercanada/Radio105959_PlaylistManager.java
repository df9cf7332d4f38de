/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. It also stores a
 * PlaylistStatus in private SharedPreferences so other components can poll it through readStatus
 * and the is... helpers. A LOAD reads a file through Playlist.PlaylistLoader and, if the file is
 * fresh, keeps the result in the static currentPlaylist. An EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist with it and may save
 * it. A SAVE writes whatever currentPlaylist holds, so callers must load before expanding or
 * saving. A CANCEL intent is handled in onStartCommand on the main thread, by setting volatile
 * flags that the worker checks after each step.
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

public class Radio105959_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED	 = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR 			 = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.ERROR";

    public final static String PREFS_NAME = "com.fenvanix.vancouvercanada.Radio105959.PlaylistManager";
    public final static String STATUS_PREF_KEY = "STATUS";

    /**
     * The extras use a different prefix from the actions, so getActionPrefix does not cover them.
     */
    public static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID	= "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS			= "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy, and
	 * read on the worker thread, so a cancel becomes visible to a running request. fileHandler
	 * holds the loader of the current load or the one built for a save.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist is shared by every instance of the service and outlives the
	 * service's own destruction while the process lives.
	 */
	private static Playlist currentPlaylist;

	public Radio105959_PlaylistManager() {
		super("Radio105959_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every action and broadcast constant starts with this prefix: for example, the prefix plus
	 * "action.LOAD" equals ACTION_LOAD, which lets receivers build or match the names.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			resultStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return resultStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) result = true;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) result = true;
		return result;
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * defaults to one day instead (1000*60*60*24 = 86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio105959_PlaylistManager.ACTION_LOAD, null, context, Radio105959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, fileHandler refers to the loader built by savePlaylist, so it is not
		// marked cancelled. Only a pending or running load is marked.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000*60*60*24));
		        Playlist loadedPlaylist = null;
		        // A null or empty filename fails at once with ERROR_LOADING and an error
		        // broadcast, and no loader is created.
		        if (filename != null && !"".equals(filename)) {
		        	loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
		        } else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
		        }
		        // The cancel check comes before the null check, because a cancelled load also
		        // returns null and must be reported as CANCELLED_LOADING rather than as not
		        // loaded.
		        if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) { 
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        } else if (loadedPlaylist == null) {
		        	Intent notLoadedIntent = new Intent();
		        	notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The status carried here is whatever loadPlaylist set, for example STALE,
		        	// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
		        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		        	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(notLoadedIntent);
		        } else {
		        	Intent loadedIntent = new Intent();
		        	loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// currentPlaylist is assigned before the broadcast, so a receiver that reacts
		        	// to it can already read the new playlist.
		        	currentPlaylist = loadedPlaylist;
		        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
		        	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		        	broadcaster.sendBroadcast(loadedIntent);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist rawPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (rawPlaylist != null) {
					String playlistId = rawPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes the empty-string test. If the save flag is also true,
			        // savePlaylist is reached and reports ERROR_SAVING.
			        boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			        String[] files = null;
			        String[] titles = null;
			        String[] descriptions = null;
			        String[] trackTypes = null;
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, rawPlaylist.id);
			        } else if (rawPlaylist != null) {
				        Resources resources = getResources();
				        if (resources != null) {
				        	// The expander is stored in the field before it runs, so a CANCEL
				        	// arriving in onStartCommand can call cancel on it mid-expansion.
				        	expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
				        	if (expander != null) {
						        files = resources.getStringArray(filesResId);
						        titles = resources.getStringArray(titlesResId);
						        descriptions = resources.getStringArray(descriptionsResId);
						        trackTypes = resources.getStringArray(trackTypesResId);
						        expander.description = rawPlaylist.description;
						        expander.creator = rawPlaylist.creator;
						        expander.author = rawPlaylist.author;
						        expander.info = rawPlaylist.info;
						        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
				        }
			        }
			        // A cancelled expansion takes precedence over a null result, so it is reported
			        // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			        if (expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        } else if (expandedPlaylist == null) {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			        } else {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	AudioService.onPlaylistExpanded(rawPlaylist);
			        	if (expandedPlaylist != null) {
			        		Intent expandedIntent = new Intent();
			        		expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// From here on currentPlaylist is the expanded playlist, so a later
			        		// SAVE writes the expanded version.
			        		currentPlaylist = expandedPlaylist;
			        		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		broadcaster.sendBroadcast(expandedIntent);
			        	}
			        	if (saveAfterExpanding) {
			        		savePlaylist(expandedPlaylist, filename);
			        	}
			        }
				} else {
		        		// Reached when no playlist has been loaded yet. Neither a filename nor an
		        		// id is known, so the error broadcast carries only the status.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (fileHandler != null) {
    				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The current time is taken before loading, so load time is not counted in the
				// age. For example, with a max age of 86,400,000 and a file timestamp 90,000,000
				// ms before this moment, the age exceeds the limit, STALE is set and null is
				// returned.
				long millisecsNow = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// A cancelled load matches neither branch, so the status stays LOADING and null is
				// returned. onHandleIntent then sets CANCELLED_LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long age = millisecsNow - fileHandler.timestamp;
					// A negative age means the stored timestamp lies in the future, and it is
					// treated as stale too.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch  (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// fileHandler is replaced by a loader that wraps the playlist to be written. This is
			// why onDestroy checks for SAVING before marking the loader cancelled.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				}
			}
		} else {
			 setStatus(PlaylistStatus.ERROR_SAVING);
		     broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns. The field is set first because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers must call setStatus before this for the
	 * broadcast to carry the right reason. Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
}
