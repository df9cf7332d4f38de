/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader,
 * checks its age and keeps the result in the static loadedPlaylist. An expand builds a new
 * playlist from four string-array resources plus metadata copied from loadedPlaylist, and then
 * replaces it. A save writes loadedPlaylist through a loader that wraps it. Each step records a
 * PlaylistStatus in the status field and in private shared preferences, so static helpers such as
 * isLoading can read progress from other components. A cancel request is acted on in
 * onStartCommand, on the main thread, rather than waiting in the queue.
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

/**
 * IntentService for managing playlists on a worker thread in the background
 */
public class Radio105951_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the request action names; broadcast actions extend it with "broadcast." so
	 * they stay distinct from request actions.
	 */
	public static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.fenvanix.vancouvercanada.PlaylistManager.extra.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX +"broadcast.";
	/**
	 * Preference file that holds the persisted status under PREF_STATUS; getStatus reads it and
	 * setStatus writes it.
	 */
	private static final String SHARED_PREFS = "com.fenvanix.vancouvercanada.Radio105951.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD
	= ACTION_PREFIX +"action.LOAD";
	public static final String ACTION_EXPAND
	= ACTION_PREFIX +"action.EXPAND";
	public static final String ACTION_SAVE
	= ACTION_PREFIX +"action.SAVE";
	public static final String ACTION_CANCEL
	= ACTION_PREFIX +"action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
	/**
	 * Resource ids of the four string arrays read by ACTION_EXPAND; each is 0 when its extra is
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";
	/**
	 * Carries status.name() in not-loaded and error broadcasts so receivers can tell the causes
	 * apart.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";

	/**
	 * The MAX_AGE_MILLISECS extra is used with the Intent for ACTION_LOAD to specify the maximum age of a
	 * loaded playlist in milliseconds.  The default is one day (86400000 milliseconds).  If the playlist file
	 * is older than the given MAX_AGE_MILLISECS value, the loaded playlist will not be used and the status
	 * becomes STALE.  A value of zero or less disables the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
	= EXTRA_PREFIX +"MAX_AGE_MILLISECS";

	/**
	 * The EXTRA_SAVE_AFTER_EXPANDING extra is used with the Intent for ACTION_EXPAND to prompt the
	 * PlaylistManager to save the newly expanded playlist to file as soon as it is finished expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";

	/**
	 * Loaded carries the filename and playlist id, not-loaded carries the status and filename,
	 * expanded carries the id, saved carries the filename, and error carries the status plus an
	 * optional filename and id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
	= BROADCAST_PREFIX +"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
	= BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
	= BROADCAST_PREFIX +"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
	= BROADCAST_PREFIX +"ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns and drives these on the worker thread; the cancel paths reach the current job
	 * through these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand; the load and expand paths check it after their
	 * work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance: an IntentService stops when its queue
	 * empties, but a later expand or save request still needs the playlist loaded earlier.
	 */
	private static Playlist loadedPlaylist = null;

	public Radio105951_PlaylistManager() {
		super("Radio105951_PlaylistManager");
	};

	/*
	 * Creates an Intent that loads the given playlist file without any age limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// Explicit intent for this service. The 0L age works because loadPlaylist skips the age
		// test unless the limit is above zero.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio105951_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file or an I/O error. Stale, missing, failed
	 * and I/O cases set a status; cancel leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFileName,
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the read, so the age is measured from when the request started rather
			// than after a slow load.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			// A cancel from onStartCommand sets the loader state; returning null here with no
			// status change lets onHandleIntent report CANCELLED_LOADING.
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with the limit 86400000 and a file written 90000000 ms before now,
			// timeSinceFile is 90000000, which is above the limit, so the status is STALE. A
			// timestamp in the future gives a negative age and is also STALE.
			long timeSinceFile = now - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (timeSinceFile < 0 || timeSinceFile > maxAgeMilliseconds)) {
				/*
				 * The loaded file is old, or there's something wrong with the system/file
				 * clock
				 */
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Only a fresh, successful load reaches this point, so AudioService is told before
			// onHandleIntent broadcasts.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component with a context even when no
	 * service instance is running. It returns UNKNOWN when nothing is stored; Enum.valueOf throws
	 * if the stored text matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if ( prefs == null ) {
			return status;
		}
		if (prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Lets other code replace the static playlist that expand and save act on.
	 */
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist=playlist;
	}

	static Playlist getLoadedPlaylist( ) {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts in isLoading and isSaving, so all three checks return true during
		// an expand.
		return status == PlaylistStatus.EXPANDING  ;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING  ;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING  ;
	}

	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every handler path sends broadcasts
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// Let the service save files gracefully
			if ( loader != null ) {
				if ( loader.isRunning() || loader.isPending() ) {
					// Setting the state directly marks a running or pending load as cancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the current status is, unlike the loader above.
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// INTERVAL_DAY (86400000 ms) applies only when the extra is absent; createLoadIntent
			// always sets it to 0.
			long advisoryPeriod = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = null;
			newPlaylist = loadPlaylist(filename, advisoryPeriod);
			// Cancellation is tested before the null result because loadPlaylist returns null on
			// cancel without setting a status. This test also sees an expander cancelled earlier
			// on this instance.
			if ( cancelled == true ||
					( loader != null && loader.isCancelled() == true ) ||
					( expander != null && expander.isCancelled() == true) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				// A null result without a cancel means NOT_FOUND, STALE or ERROR_LOADING was
				// already set, and its name is sent with the broadcast.
				if (newPlaylist == null) {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
					return;
				} else if (newPlaylist != null) {
					// Notify observers that the new playlist is ready
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one for a later expand or save.
					loadedPlaylist = newPlaylist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(loaded);
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works on the static playlist from an earlier load or setLoadedPlaylist, not
			// on a file.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			// The id is kept before expanding so the error broadcasts below can name the playlist.
			String playlistID = playlist.id;
			int fileArrayResourceId = 0;
			int titleArrayResourceId = 0;
			int descriptionArrayResourceId = 0;
			int typeArrayResourceId = 0;
			String newFilename = null;
			boolean saveAfterExpanding = false;
			fileArrayResourceId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			titleArrayResourceId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			descriptionArrayResourceId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			typeArrayResourceId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			newFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(newFilename)) {
				if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false) == true) {
					saveAfterExpanding = true;
				}
			}
			// A cancel seen here reports CANCELLED_EXPANDING and leaves newPlaylist null.
			if( cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
					// Expand the playlist using the res ids
				Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							playlist.id,	playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(fileArrayResourceId);
						String[] titles = resources.getStringArray(titleArrayResourceId);
						String[] descriptions = resources.getStringArray(descriptionArrayResourceId);
						String[] types = resources.getStringArray(typeArrayResourceId);
						// Metadata is copied from the loaded playlist so the expanded one keeps
						// its description, author, creator and info.
						expander.author = playlist.author;
						expander.creator = playlist.creator;
						expander.description = playlist.description;
						expander.info = playlist.info;
						// The expander receives only the loaded playlist's id, name and copied
						// metadata fields, not the playlist object itself; build() returns the new
						// playlist.
						newPlaylist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Tested after the work because onStartCommand can cancel the expander from the main
			// thread while it runs.
			if ( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (newPlaylist != null) {
					Intent expanded = new Intent();
					expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one, so a following ACTION_SAVE
					// writes it.
					loadedPlaylist = newPlaylist;
					expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(expanded);
				} else {
					return;
				}
				if (saveAfterExpanding == true) {
					// Runs within the same worker call, so the file written is the playlist just
					// broadcast.
					savePlaylist(newPlaylist, newFilename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set before the call; savePlaylist sets it again once its arguments pass validation.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Writes the playlist through a new loader that wraps it, then broadcasts
	 * BROADCAST_PLAYLIST_SAVED. Invalid arguments or an IOException set ERROR_SAVING and broadcast
	 * an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy sees this save's loader; while the status is
		// SAVING, onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saved = new Intent();
			saved.setAction(BROADCAST_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(saved);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the status to learn the cause; the filename and id are added only when
		// they are known.
		error.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread as soon as the intent arrives, while
	    // onHandleIntent gets intents only after earlier queued work. Handling cancel here reaches
	    // the job already in progress.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	// Stops the service, which leads to onDestroy; the cancel intent is still passed to
	    	// super below.
	    	stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
