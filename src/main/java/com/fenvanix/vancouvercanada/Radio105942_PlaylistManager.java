/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome by a local broadcast. Each step's status is kept in a
 * volatile field and written to private SharedPreferences by setStatus, so the static helpers such
 * as readStatus and isLoading can answer from any context without the service instance. A loaded
 * or expanded playlist lives in a static field, so EXPAND and SAVE only work after a LOAD or
 * setLoadedPlaylist has filled it. CANCEL is caught in onStartCommand on the main thread and sets
 * flags that the worker thread checks.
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
public class Radio105942_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file name; the class stores a single key, "STATUS", in it.
	 */
	private static final String PREFS = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager";
	
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

	public Radio105942_PlaylistManager() {
		super("Radio105942_PlaylistManager");
	}
	
    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist; the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.LOAD", null, context, Radio105942_PlaylistManager.class);
        return intent
        		.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename)
        		.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IOException, and sets a
     * status for each case except cancel. On success it sets FRESH and passes the playlist to
     * AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
    	Playlist pl = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return pl;
    	}

    	PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
    	try {
    		// Taken before the load, so the file's age is measured from when loading began.
    		final long nowMillis = System.currentTimeMillis();
    		playlistLoader.load(this, filename);
    		// A cancelled load returns without changing the status, leaving LOADING;
    		// onHandleIntent then replaces it with CANCELLED_LOADING.
    		if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
    			if (playlistLoader.isFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return pl;
    		}
    		// Example: maxLoadAge 86,400,000 and a timestamp 90,000,000 ms before nowMillis gives
    		// fileAge 90,000,000, which is over the limit, so STALE. A timestamp after nowMillis
    		// gives a negative age, which is also STALE.
    		final long fileAge = nowMillis - playlistLoader.timestamp;
    		if (maxLoadAge > 0 && (fileAge < 0L || fileAge > maxLoadAge)) {
    			this.setStatus(PlaylistStatus.STALE);
    			return pl;
    		}
    		pl = playlistLoader.getPlaylist(this);
    		this.setStatus(PlaylistStatus.FRESH);
    		AudioService.onPlaylistLoaded(pl);
    		return pl;
    	} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
    	// Reached only from the two catch blocks.
    	this.setStatus(newStatus);
    	return pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		rc = PlaylistStatus.valueOf(name);
    	}
    	return rc;
    }

	public static String getPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		sLoadedPlaylist = pl;
	}
	
	/**
	 * Static, so the playlist outlives a service instance for as long as the process lives, and
	 * callers in the same process read it through getLoadedPlaylist.
	 */
	private static Playlist sLoadedPlaylist;
	
	/**
	 * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast
	 * carrying the filename but no playlist id.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			final String temp = null;
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, temp/*null*/);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(pl);
    	if (playlistLoader == null) {
    		return;
    	}

		try {
			playlistLoader.save(this, filename);
			
			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

    	SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
    /**
     * The broadcast carries the current status name, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.ERROR");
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
        
	static Playlist getLoadedPlaylist() {
		return sLoadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean rc = false;
    	PlaylistStatus s = Radio105942_PlaylistManager.readStatus(context);
    	if (s == PlaylistStatus.EXPANDING) {
    		rc = true;
    	}

    	return rc;
    }
	
	static boolean isLoading(ContextWrapper context) {
		boolean rc = false;
    	PlaylistStatus s = Radio105942_PlaylistManager.readStatus(context);
    	// EXPANDING also counts as loading here, and isSaving below counts it as saving as well.
    	if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
    		rc = true;
    	}

    	return rc;
    }
	
	static boolean isSaving(ContextWrapper context) {
		boolean rc = false;
    	PlaylistStatus s = Radio105942_PlaylistManager.readStatus(context);
    	if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
    		rc = true;
    	}

    	return rc;
    }
	    
	@Override
	public void onCreate() {
		super.onCreate();

        // Every broadcast in this class goes through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the service is not saving, so a save in
		// progress is left running; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
	    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
	        playlistExpander.cancel();
	    }
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if ("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
			// maxLoadAge: Default is 1 day.
	        final long maxLoadAge = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, (String)null);
	        	return;
	        }
	        final Playlist pl = loadPlaylist(filename, maxLoadAge);
	        // Cancellation from any of the three sources overrides whatever status loadPlaylist
	        // left, FRESH included.
	        if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, (String)null);
				return;
			}
	        if (pl == null) {
	        	final Intent localIntent = new Intent();
	        	localIntent.setAction("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// The status tells receivers why loading gave no playlist, for example STALE or
	    		// NOT_FOUND.
	    		localIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
	        	localIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
	        	broadcastManager.sendBroadcast(localIntent);
	        	return;
	        }
	
	        if (pl != null) {
	        	final Intent localIntent = new Intent();
	        	localIntent.setAction("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// The static field is set before the broadcast, so a receiver calling
	    		// getLoadedPlaylist gets the new playlist.
	    		sLoadedPlaylist = pl;
	        	localIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
	        	localIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	        	broadcastManager.sendBroadcast(localIntent);
	        	return;
	        }
		} else if ("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND works on the playlist left by an earlier LOAD; if there is none, the error
			// broadcast carries only the status.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = getLoadedPlaylist();
			String bannerId = null;
			if (loadedPlaylist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError((String)null, (String)null);
	        	return;
			} else {
				bannerId = loadedPlaylist.id;
			}
			
			// Each resource id defaults to 0 when its extra is missing.
			final int filesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename  = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
			// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not the
			// empty string.
			final boolean saveAfterExpanding =
				!"".equals(filename)
				&& intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist newPlaylist = null;

			// The cancel flag is checked before any resource array is read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError((String)null, loadedPlaylist.id);
			} else if (loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander takes the id and name, then the description, author, creator
					// and info, from the loaded playlist; the four string arrays supply the
					// tracks.
					this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (this.playlistExpander != null) {
						final String [] files = resources.getStringArray(filesResId);
						final String [] titles = resources.getStringArray(titlesResId);
						final String [] descriptions = resources.getStringArray(descriptionsResId);
						final String [] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.creator = loadedPlaylist.creator;
						playlistExpander.info = loadedPlaylist.info;
						newPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			// An expander cancelled during expand ends the job with CANCELLED_EXPANDING, and the
			// static playlist is not replaced.
			if (this.playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, bannerId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; the static field
				// is replaced with the expanded one just after.
				AudioService.onPlaylistExpanded(loadedPlaylist);
				if (newPlaylist != null) {
		        	final Intent localIntent = new Intent();
		        	localIntent.setAction("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		sLoadedPlaylist = newPlaylist;
		        	localIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		        	broadcastManager.sendBroadcast(localIntent);
		        }
				if (saveAfterExpanding) {
					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// so EXPANDED does not stay the final status.
					savePlaylist(newPlaylist, filename);
				}
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError((String)null, bannerId);
	        	return;
	        }
		} else if ("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever playlist the static field holds at this moment.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
			savePlaylist(getLoadedPlaylist(), filename);
		} else if ("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel is handled by onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
