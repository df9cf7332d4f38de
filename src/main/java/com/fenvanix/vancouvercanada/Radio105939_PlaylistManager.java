/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist: EXPAND and SAVE read it, while LOAD and a
 * successful EXPAND replace it. Each step records its PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read it
 * from any ContextWrapper. Outcomes go out as local broadcasts that carry the file name, playlist
 * id or status name. A CANCEL intent is caught in onStartCommand on the main thread, ahead of the
 * queue, and it flags the loader and expander that the worker checks after each step.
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

/*
 * This class should be used to manage a playlist, in particular to:
 * - expand track calls
 * - load playlists
 * - save playlists
 * Broadcasts will be sent when each action is performed. These broadcasts
 * will also return the latest status of the playlist.
 */
public class Radio105939_PlaylistManager extends IntentService {
	/**
	 * Set by each EXPAND; onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread is using it, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by every load and every save; a cancel sets its state field to CANCELLED directly
	 * instead of calling a method.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND
	 * handled afterwards by the same instance also reports a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE end with an error status while
	 * it is null.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio105939_PlaylistManager() {
		super("Radio105939_PlaylistManager");
	}

	public static String getExtraPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.";
	}

	/*
	 * Creates an intent for action LOAD with the given file name and no
	 * maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A MAX_AGE of 0 makes loadPlaylist accept data of any age, because it tests maxAge <= 0
		// before looking at the age.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.LOAD", null, context,
				Radio105939_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Identifies the current status of the playlist manager service.
	 * 
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// Only setStatus writes this key, and it stores enum names, so valueOf maps the string
		// back; a string matching no constant would make valueOf throw IllegalArgumentException.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
				"com.fenvanix.vancouvercanada.Radio105939.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			newStatus = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static boolean isLoading(ContextWrapper c) {
		// LOADING and EXPANDING both count as loading, and isSaving counts SAVING and EXPANDING,
		// so during an expansion both helpers return true.
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this LocalBroadcastManager, so it stays inside the
		// app's process; onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is marked cancelled only when the status is not
		// SAVING, because a save in progress uses the same store field.
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isPending() || store.isRunning())) {
			// saving cannot be cancelled
			store.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// LOAD or EXPAND is still running on the worker. The CANCEL intent is still passed to
		// super and later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy again cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Error broadcasts carry the status name so that receivers can tell which step failed or was
	 * cancelled; the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.fenvanix.vancouvercanada.Radio105939.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() blocks until the value is written; every caller runs on the worker
				// thread from onHandleIntent.
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName =
						intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Intents that omit MAX_AGE default to 86,400,000 ms, which is 24 hours;
				// createLoadIntent always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist =
							loadPlaylist(fileName, maxAgeMillis);
					// The cancel check comes after loading has finished, so a cancel seen here
					// wins even over a playlist that did load. currentPlaylist then stays as it
					// was, although loadPlaylist has already passed the playlist to AudioService.
					if (cancelled || store != null && store.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) {
							// success
							if (newPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								loadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries whatever loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist; the
				// local copy keeps the id and metadata fixed for this whole request.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				
				Playlist expandedPlaylist = null;
				// All four array resource ids must be supplied: the default 0 is not a valid
				// resource id, so getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId =
						intent.getIntExtra(
								"com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveAs = intent.getStringExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Only an empty FILENAME turns saving off here; a missing FILENAME still sets the
				// flag, and savePlaylist then reports ERROR_SAVING.
				final boolean saveExpandedPlaylist =
						!"".equals(saveAs) &&
						intent.getBooleanExtra(
						"com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.name
						);
						
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(
									descriptionsResId);
							final String[] types = r.getStringArray(typesResId);
							
							// The source playlist's creator, info, description and author are
							// handed to the expander so that build() can carry them over.
							expander.creator =
									playlistToExpand.creator;
							expander.info =
									playlistToExpand.info;
							expander.description =
									playlistToExpand.description;
							expander.author =
									playlistToExpand.author;
							
							expandedPlaylist = expander.expand(
									files, titles, descriptions, types
							).build();
						}
					}
				}
				
				// A cancel that reaches the expander during expand() is reported ahead of any
				// playlist it returned, and in that case currentPlaylist is not replaced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// the audio service is told about the playlist as it was before expanding
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist takes the expanded playlist only after AudioService has
						// been told, so a later SAVE stores the expanded form.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving runs after the PLAYLIST_EXPANDED broadcast, so the stored status
					// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, saveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// SAVE needs a current playlist and a non-empty FILENAME; without them
				// savePlaylist sets ERROR_SAVING and sends an error broadcast.
				savePlaylist(playlistToSave, fileName);
			} else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Each save replaces store with a loader that wraps the playlist, so a CANCEL arriving now
	 * sets the state on this save's loader. Only IOException is caught; on success PLAYLIST_SAVED
	 * carries the file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistLoader(playlistToSave);
			if (store == null) {
				return;
			}
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Returns a playlist only when load() neither failed nor was cancelled and the age test
	 * passes; every other outcome returns null and leaves the reason in the status. For example,
	 * with maxAge 86,400,000, data stamped 7,200,000 ms earlier gives FRESH. Data stamped 30 hours
	 * earlier, or stamped after myInstant so that age is negative, gives STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist newPlaylist = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return newPlaylist;
		}
		try {
			// The age is measured from the time taken before load() starts, so a slow load does
			// not make the data look older.
			long myInstant = System.currentTimeMillis();
			store.load(this, fileName);
			if (store.isCancelled() || store.isFailed()) {
				if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return newPlaylist;
			}
			// some data available; see if it's not too old
			final long age = myInstant - store.timestamp;
			if (maxAge <= 0 || age >= 0 && age <= maxAge) {
				// either no maximum age was given or the data is recent enough
				newPlaylist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears about the playlist here, before onHandleIntent checks for a
				// cancel or sets currentPlaylist.
				AudioService.onPlaylistLoaded(newPlaylist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
}
