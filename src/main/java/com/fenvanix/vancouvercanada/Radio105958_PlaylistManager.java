/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast. Every step writes a
 * PlaylistStatus to private SharedPreferences, so the static helpers such as isLoading can read
 * progress from any ContextWrapper without a service instance. The static currentPlaylist links
 * the requests: a load stores its result there, and a later expand or save reads it. A cancel
 * intent is caught in onStartCommand on the main thread, before the queue reaches it, and flags
 * the loader and expander working on the worker thread.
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

public class Radio105958_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save; kept in a field so the main thread can mark it
	 * CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * service instance reports cancelled.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX= "com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.";
	private static final String ACTION_LOAD= ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE= ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL",
		BROADCAST_PLAYLIST_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR= ACTION_PREFIX + "broadcast.ERROR",
		EXTRA_FILENAME= "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID= "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID= "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_TITLES_RES_ID= "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID= "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING= "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID= "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS= "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS",
		PREFS= "com.fenvanix.vancouvercanada.Radio105958.PlaylistManager",
		PREF_STATUS= "STATUS",
		EXTRA_MAX_AGE_MILLISECS= "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the playlist outlives a single service instance; the LOADED and EXPANDED
	 * broadcasts carry only ids, and receivers fetch the list itself through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio105958_PlaylistManager() {
		super("Radio105958_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Radio105958_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio105958_PlaylistManager.currentPlaylist= playlist;
	}

	/**
	 * Without the max-age extra, onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent= new Intent(Radio105958_PlaylistManager.ACTION_LOAD, null,
				context, Radio105958_PlaylistManager.class);
		loadIntent.putExtra(Radio105958_PlaylistManager.EXTRA_FILENAME, fileName);

		//max age 0: the saved file is accepted regardless of its age.
		loadIntent.putExtra(Radio105958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * commit writes synchronously, and callers set the status before broadcasting, so a receiver
	 * that calls getStatus already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status= status;
		final SharedPreferences sPrefs= getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sPrefs!=null) {
			SharedPreferences.Editor editor= sPrefs.edit();
			if (editor!=null) {
				editor.putString(Radio105958_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as EXTRA_STATUS, so it must run after setStatus; a null file name or
	 * id is left out of the intent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent playlistIntent= new Intent();
		playlistIntent.setAction(Radio105958_PlaylistManager.BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(Radio105958_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName!=null)
			playlistIntent.putExtra(Radio105958_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId!=null)
			playlistIntent.putExtra(Radio105958_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus retval= PlaylistStatus.UNKNOWN;
		final SharedPreferences sPrefs= context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sPrefs!=null && sPrefs.contains(Radio105958_PlaylistManager.PREF_STATUS)) {
			final String name= sPrefs.getString(Radio105958_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			retval= PlaylistStatus.valueOf(name);
		}
		return retval;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status= Radio105958_PlaylistManager.getStatus(context);
		return status==PlaylistStatus.LOADING ||
			status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status= Radio105958_PlaylistManager.getStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status= Radio105958_PlaylistManager.getStatus(context);
		return status==PlaylistStatus.SAVING ||
			status==PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return Radio105958_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so a save under way still reaches its file; the
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING && loader!=null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action= intent.getAction();
			// Sets the flag and marks the loader and expander so the job in progress can stop;
			// stopSelf then ends the service without waiting for the queue, so intents still
			// queued when onDestroy runs are dropped.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled= true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, cancel included, still goes to the super call and is queued for
		// onHandleIntent, which ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action= intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName= intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit: 86400000 ms is 24 × 60 × 60 × 1000.
				long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist= null;
				if (fileName==null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist= loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is tested before the result, so a playlist that finished
					// loading just as the cancel arrived is discarded and CANCELLED_LOADING is
					// sent.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist!=null) {
						if (playlist != null) {
							broadcastIntent= new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver that calls
							// getCurrentPlaylist gets this list.
							Radio105958_PlaylistManager.currentPlaylist= playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// then carries the status it left, for example STALE or NOT_FOUND.
						broadcastIntent= new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist= Radio105958_PlaylistManager.currentPlaylist;
				Playlist newPlaylist= null;
				// errorExpanding starts true and is cleared only on cancel or success, so any
				// other path, such as a null current playlist, ends in ERROR_EXPANDING.
				boolean doPostPlaylistTasks= false, errorExpanding= true;
				String playlistId= null;
				if (playlist!=null) {
					playlistId= playlist.id;
					// Each id names a string-array resource; the four arrays are handed together
					// to expand.
					int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName= intent.getStringExtra(EXTRA_FILENAME);
					doPostPlaylistTasks= !"".equals(fileName) && // file name present
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist!=null) {
						Resources res= this.getResources();
						if (res!=null) {
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it while expand runs.
							this.expander= new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String files[], titles[], descriptions[], trackTypes[];
								files= res.getStringArray(filesResId);
								titles= res.getStringArray(titlesResId);
								descriptions= res.getStringArray(descriptionsResId);
								trackTypes= res.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the built playlist
								// keeps it.
								expander.author= playlist.author;
								expander.creator= playlist.creator;
								expander.description= playlist.description;
								expander.info= playlist.info;
								newPlaylist= expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result, so an expand cancelled after build is still
					// reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						errorExpanding= false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist!=null) {
						errorExpanding= false;
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							broadcastIntent= new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and any later save see
							// the expanded list.
							Radio105958_PlaylistManager.currentPlaylist= newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (doPostPlaylistTasks) {
							savePlaylist(newPlaylist, fileName);
						}
					}
				}
				if (errorExpanding) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is reached in the queue,
				// so a save queued behind an expand writes the expanded list.
				this.savePlaylist(Radio105958_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist= null;
		loader= new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before load. Age is now minus loader.timestamp: with maxAge 86400000 and a
				// timestamp 90000000 ms before now, age 90000000 exceeds the limit and the result
				// is STALE with a null playlist.
				long now= System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge= now - loader.timestamp;
					// A negative age, meaning a timestamp after now, also counts as stale; maxAge
					// 0 skips the age test.
					if (maxAgeMillisecs > 0 && (
							playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING
	 * with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean errorSaving= true;
		if (playlist!=null && fileName!=null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping this playlist; with the status at
			// SAVING, onDestroy does not cancel it.
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, fileName);
					// Cleared only once save returns without throwing, so an IOException ends in
					// ERROR_SAVING.
					errorSaving= false;
					setStatus(PlaylistStatus.SAVED);
					Intent playlistIntent= new Intent();
					playlistIntent.setAction(Radio105958_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(Radio105958_PlaylistManager.EXTRA_FILENAME, fileName);
					Radio105958_PlaylistManager.this.broadcastManager.sendBroadcast(playlistIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
