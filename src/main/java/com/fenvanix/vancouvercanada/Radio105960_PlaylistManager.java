/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is handled early, on the main thread, in onStartCommand. Each step records its
 * progress as a PlaylistStatus, both in the status field and in shared preferences, so the static
 * readStatus helpers can report it from any context. Results reach other components as local
 * broadcasts and through AudioService callbacks. The static currentPlaylist is the hand-off point:
 * load and expand replace it, and expand and save read it, so a load normally has to come before
 * an expand.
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

public class Radio105960_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These three fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. The loader and expander also stay set after
	 * their intent has finished.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast both
	 * send its name, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    public Radio105960_PlaylistManager() {
        super("Radio105960_PlaylistManager");
    }
    
    /**
     * Names the shared preferences file that holds the status, and starts every action and
     * broadcast name; the extra names are built on a different base string.
     */
    private static final String prefix =
		"com.fenvanix.vancouvercanada.Radio105960.PlaylistManager";
	
    // parameter names
    private static final String paramFilename =
		"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.FILENAME";
    
    private static final String paramMaxAgeMilliSecs =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
    
    private static final String paramTrackTypesResourceId =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
    
    private static final String paramFilesResourceId =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.FILES_RES_ID";
    
    private static final String paramTitlesResourceId =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.TITLES_RES_ID";
    
    private static final String paramDescriptionsResourceId =
    	"com.fenvanix.vancouvercanada.PlaylistManager."
    	+ "extra.DESCRIPTIONS_RES_ID";
    
    private static final String paramPlaylistID =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.PLAYLIST_ID";
    
    private static final String paramSaveAfterExpanding =
    	"com.fenvanix.vancouvercanada.PlaylistManager."
    	+ "extra.SAVE_AFTER_EXPANDING";
    
    private static final String paramStatus =
    	"com.fenvanix.vancouvercanada.PlaylistManager." + "extra.STATUS";
    
    // action names
    private static final String actionLoad =
		prefix + ".action.LOAD";
    
    private static final String actionExpand =
		prefix + ".action.EXPAND";
    
    private static final String actionSave =
		prefix + ".action.SAVE";
    
    private static final String actionCancel =
		prefix + ".action.CANCEL";
    
    // broadcast messages
	// errors (applies to loading/expanding/saving)
	private static final String broadcastError =
		prefix + ".broadcast.ERROR";
	
	/**
	 * Sends the current status name along with whichever of filename and playlist ID is non-null,
	 * so every caller sets the failing status first.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(broadcastError);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(paramStatus, status.name());
		if (filename != null) {
			broadcastMessage.putExtra(paramFilename, filename);
		}
		if (playlistID != null) {
			broadcastMessage.putExtra(paramPlaylistID, playlistID);
    	}
		broadcastManager.sendBroadcast(broadcastMessage);
	}
	
	// loading
	private static final String broadcastPlaylistNotLoaded =
        prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	
	  //extras returned: paramStatus, paramFilename
    
    private static final String broadcastPlaylistLoaded =
        prefix + ".broadcast.PLAYLIST_LOADED";
    
    //extras returned: paramFilename, paramPlaylistID

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
    		getSharedPreferences(prefix, 0);
    	if (prefs != null) {
    		final SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
        		// commit writes synchronously, so a readStatus call made right after setStatus
        		// returns sees the new value.
        		ed.putString("STATUS", newStatus.name());
                ed.commit();
    		}
    	}
	}
	
	/**
	 * Returns prefix with the trailing dot that the action and broadcast names put after it.
	 */
	public static String getPrefix() {
		return prefix + ".";
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context whether or
	 * not a service instance exists.
	 */
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	//parameters: paramFileName, optional paramMaxAgeMillisecs
	static final Intent createLoadIntent(final Context context,
		final String filename) {
		Intent intent = new Intent(actionLoad, null,
			context, Radio105960_PlaylistManager.class);
		intent.putExtra(paramFilename, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, so intents
		// built here never fall back to defaultMaxAgeMillisecs.
		intent.putExtra(paramMaxAgeMilliSecs, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without a cancel or failure and the file
	 * is young enough. Every other outcome returns null with a status of STALE, ERROR_LOADING or
	 * NOT_FOUND, except a cancel, which leaves the status as it was.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file doesn't
				// count toward the age.
				final long curTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long lastModTime = playlistLoader.timestamp;
					final long age = curTime - lastModTime;
					// a maximum age of zero or less accepts a playlist of any age
					if ((maxAgeMillisecs <= 0)
						|| ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks the cancel
						// flags.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// saving
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast, without touching the loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is rebuilt around the playlist to save, replacing any loader left from a
		// load; while the status is SAVING, onDestroy leaves it alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastMessage = new Intent();
				broadcastMessage.setAction(broadcastPlaylistSaved);
				broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastMessage.putExtra(paramFilename, filename);
				broadcastManager.sendBroadcast(broadcastMessage);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}
    
        // status
    static final PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
    	final SharedPreferences prefs =
    		context.getSharedPreferences(prefix, 0);
    	// With no stored STATUS the result is UNKNOWN. A stored name must match a PlaylistStatus
    	// constant, since valueOf throws IllegalArgumentException otherwise.
    	if ((prefs != null) && prefs.contains("STATUS"))
    		status =
    			PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    // intent broadcasts
    
    private static final String broadcastPlaylistSaved =
        prefix + ".broadcast.PLAYLIST_SAVED";
    
    // accessors
    static final Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static final void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
		// A loader is left uncancelled while the status is SAVING, so destroying the service
		// doesn't mark a running save as cancelled. A running load is cancelled by setting its
		// state directly.
		if ((status != PlaylistStatus.SAVING)
			&& playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
    
    @Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	    	// A cancel is handled here on the main thread because onHandleIntent would reach it
	    	// only after the queued requests ahead of it. The worker sees the flags it sets
	    	// through the volatile fields.
	    	if (actionCancel.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
	    	}
		}
		// Every intent, a cancel included, still goes to super so that IntentService queues it;
		// onHandleIntent then does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * 24 × 3,600,000 = 86,400,000 ms, used only when a load intent has no max-age extra.
     */
    private static final long defaultMaxAgeMillisecs = // 24 hours
        24 * 3600000;

	@Override
    protected void onHandleIntent(final Intent intent) {
    	String action;
    	if (intent != null) {
    		action = intent.getAction();
    	}
    	else {
    		return;
    	}
    	if (actionLoad.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(paramFilename);
    		final long maxAgeMillisecs =
    			intent.getLongExtra(paramMaxAgeMilliSecs,
    				defaultMaxAgeMillisecs);
    		if ((filename == null) || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		}
    		else {
    			final Playlist loadedPlaylist =
    				loadPlaylist(filename, maxAgeMillisecs);
    			// The cancel checks come before the result check, so a cancel reports
    			// CANCELLED_LOADING even when a playlist was returned. A cancelled expander left
    			// over from an earlier expand also counts.
    			if (cancelled
    				|| (playlistLoader != null && playlistLoader.isCancelled())
    				|| (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			}
    			else if (loadedPlaylist != null) {
    				if (loadedPlaylist != null) {
    					final Intent broadcastMessage = new Intent();
    					broadcastMessage.setAction(broadcastPlaylistLoaded);
    					broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
    					// set returned current playlist
    					currentPlaylist = loadedPlaylist;
    					broadcastMessage.putExtra(paramFilename, filename);
    					broadcastMessage.putExtra(paramPlaylistID,
    						loadedPlaylist.id);
    					broadcastManager.sendBroadcast(broadcastMessage);
    				}
    			}
    			else {
    				// Sent when loadPlaylist returned null without a cancel. The status extra
    				// tells receivers whether the file was STALE, NOT_FOUND or ERROR_LOADING.
    				final Intent broadcastMessage = new Intent();
    				broadcastMessage.setAction(broadcastPlaylistNotLoaded);
    				broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastMessage.putExtra(paramStatus, status.name());
					broadcastMessage.putExtra(paramFilename, filename);
					broadcastManager.sendBroadcast(broadcastMessage);
    			}
    		}
    	}
    	else if (actionExpand.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expanding starts from the static current playlist, normally set by an earlier load.
    		final Playlist originalPlaylist = currentPlaylist;
    		if (originalPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError((String) null, (String) null);
    			return;
    		}
    		Playlist expandedPlaylist = null;
    		final String originalPlaylistId = originalPlaylist.id;
    		// Each of the four array resource ids defaults to 0 when its extra is missing, and
    		// getStringArray then throws Resources.NotFoundException, which isn't caught here.
    		// Callers therefore must send all four.
    		int filesResourceId =
    			intent.getIntExtra(paramFilesResourceId, 0);
    		int titlesResourceId =
    			intent.getIntExtra(paramTitlesResourceId, 0);
    		int descriptionsResourceId =
    			intent.getIntExtra(paramDescriptionsResourceId, 0);
    		int trackTypesResourceId =
    			intent.getIntExtra(paramTrackTypesResourceId, 0);
    		final String filename =
    			intent.getStringExtra(paramFilename);
    		// An empty filename turns saving off. A null filename doesn't, and savePlaylist then
    		// fails with ERROR_SAVING.
    		final boolean saveAfterExpanding =
    			("".equals(filename))
    				? false
    				: (intent.getBooleanExtra(paramSaveAfterExpanding,
    				false));
    		// Only a cancel flag set before this point is checked here. A cancel that arrives
    		// during expand is caught below through the expander's own cancelled state.
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null,
					originalPlaylist.id);
    		} else if (originalPlaylist != null) {
    			final Resources resources = getResources();
    			if (resources != null) {
    				playlistExpander =
    					new Playlist.PlaylistExpander(originalPlaylist.id,
    					originalPlaylist.name);
    				if (playlistExpander != null) {
    					final String[] files =
    						resources.getStringArray(filesResourceId);
    					final String[] titles =
    						resources.getStringArray(titlesResourceId);
    					final String[] descriptions =
    						resources.getStringArray(descriptionsResourceId);
    					final String[] trackTypes =
    						resources.getStringArray(trackTypesResourceId);
    					
    					playlistExpander.description = originalPlaylist.description;
    					playlistExpander.author = originalPlaylist.author;
    					playlistExpander.creator = originalPlaylist.creator;
    					playlistExpander.info = originalPlaylist.info;
    					expandedPlaylist = playlistExpander
    						.expand(files, titles, descriptions, trackTypes)
    						.build();
    				}
    			}
			}
    		if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null,
					originalPlaylistId);
	    	}
	    	else if (expandedPlaylist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		// AudioService receives the original playlist, and the static current playlist is
	    		// replaced with the expanded one only after that call.
	    		AudioService.onPlaylistExpanded(originalPlaylist);
	    		if (expandedPlaylist != null) {
	    			final Intent broadcastMessage = new Intent();
	    			broadcastMessage.setAction(broadcastPlaylistExpanded);
	    			broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
	    			// set returned current playlist
	    			currentPlaylist = expandedPlaylist;
	    			broadcastMessage.putExtra(paramPlaylistID,
	    				expandedPlaylist.id);
	    			broadcastManager.sendBroadcast(broadcastMessage);
				}
    			// Saving happens after the expanded broadcast, so receivers hear of the new
    			// playlist before the save result or error broadcast.
    			if (saveAfterExpanding)
    				savePlaylist(expandedPlaylist, filename);
	    	}
	    	else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError((String) null,
					originalPlaylistId);
			}
    	}
    	else if (actionSave.equals(action)) {
    		// The status is set to SAVING before the checks in savePlaylist, which then set
    		// ERROR_SAVING if the playlist or filename is missing.
    		setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename =
				intent.getStringExtra(paramFilename);
			savePlaylist(playlist, filename);
    	}
    	else if (actionCancel.equals(action)) {
    		;
    	}
    	return;
    }
    
    static final boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	// expanding
    
    private static final String broadcastPlaylistExpanded =
        prefix + ".broadcast.PLAYLIST_EXPANDED";

}
