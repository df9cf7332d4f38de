/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step is recorded by setStatus, which persists it to
 * SharedPreferences so the static helpers can read it from any component, even when the service is
 * not running. A load reads a file through PlaylistLoader, checks its age and stores the result in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * using that current playlist's metadata, and can then save it; a save writes currentPlaylist to a
 * file. Cancel requests arrive through onStartCommand on the main thread, and the worker checks
 * for them after each step.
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

public class Radio105938_PlaylistManager 
extends IntentService 
{
	/**
	 * Static initialisers run in textual order and the ACTION_ and BROADCAST_ constants below
	 * concatenate PREFIXX, so this declaration must stay above them.
	 */
	private static final String PREFIXX = getPrefix();
	private static final String PREFS_NAME = "com.fenvanix.vancouvercanada.Radio105938.PlaylistManager";
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours; it is the max age used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	private static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The action and broadcast names share one prefix, so ACTION_LOAD is the prefix from
	 * getPrefix() followed by "action.LOAD".
	 */
	private static final String ACTION_LOAD = PREFIXX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIXX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIXX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIXX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIXX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = PREFIXX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIXX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIXX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIXX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read this rather than the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded playlist outlives this service instance; an IntentService stops itself
	 * once its queue is empty, so an instance field would be lost between requests.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand sets these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a file of any age; without the extra it would default to 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio105938_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. On cancel it
	 * leaves the status at LOADING. For example, a timestamp 10 hours old gives an age of
	 * 36000000, which is within the 86400000 default, so the status is FRESH. At 30 hours old the
	 * status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, final long max_age_millis) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can cancel the load while it is
		// running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the load
				// started; a timestamp later than this gives a negative age and counts as stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// a max age of zero or less disables the staleness check
					if ((max_age_millis <= 0) || (age >= 0 && age <= max_age_millis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any ContextWrapper whether or not the service
	 * is running; a missing key gives UNKNOWN. setStatus stores name(), which is what lets valueOf
	 * map the string back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_PLAYLIST_STATUS)) {
				String name = prefs.getString(
						KEY_PLAYLIST_STATUS, 
						PlaylistStatus.UNKNOWN.name()
				);
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static public String getPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Derived from the persisted status, so it reflects the last step the service recorded, not
	 * whether a worker thread is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	public Radio105938_PlaylistManager() {
		super(Radio105938_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * If the playlist is null or the filename is null or empty, the method goes straight to
	 * ERROR_SAVING and an error broadcast. On success it broadcasts SAVED with the filename and
	 * returns early, so the error tail below does not run.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to write it; onDestroy leaves this loader alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first so broadcasts sent right after see the new value; commit() writes
	 * synchronously, so a getStatus call that follows returns it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is included so receivers can tell which failure happened; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never interrupted here, but a running or pending load or expansion
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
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
				// When the extra is absent, the 24-hour default applies; intents from
				// createLoadIntent always carry 0.
				final long max_age_millis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLIS
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age_millis);
					// Cancellation is checked after the load returns and overrides its result, so
					// a playlist loaded just before a cancel is dropped and CANCELLED_LOADING is
					// reported.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED
								);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sendBroadcast, so receivers can
								// already read the new playlist through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadCastIntent.putExtra(EXTRA_FILENAME, filename);
								broadCastIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id
								);
								localBroadcastManager.sendBroadcast(broadCastIntent);
							}
						} else {
							// A null result means loadPlaylist left STALE, NOT_FOUND,
							// ERROR_LOADING or, on a cancelled loader that escaped the check,
							// LOADING; that status name goes out with the filename.
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED
							);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							final String status_name = status.name();
							broadCastIntent.putExtra(EXTRA_STATUS, status_name);
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadCastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expanded_playlist = null;
				// Expanding needs a playlist from an earlier load or expand; without one the
				// service reports ERROR_EXPANDING with no filename or id.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					String playlistId = playlist.id;
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					final boolean do_save = ""
							.equals(filename) == false && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, 
							false
					);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources;
						if (playlist != null && (resources = getResources()) != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name
							);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(
										files_res_id
								);
								String[] titles = resources.getStringArray(
										titles_res_id
								);
								String[] descriptions = resources.getStringArray(
										descriptions_res_id
								);
								String[] track_types = resources.getStringArray(
										track_types_res_id
								);
								// The new playlist takes its author, description, creator and info
								// from the current playlist, and its id and name from the
								// constructor call above.
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								expanded_playlist = playlistExpander.expand(
										files, titles, descriptions, 
										track_types
								).build();
							}
						}
					}
					// A cancel on the expander overrides any result it built, so nothing is
					// broadcast as expanded and currentPlaylist keeps the pre-expansion playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before the expansion; only
							// after this call is the local variable, and then currentPlaylist,
							// switched to the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							playlist = expanded_playlist;
							if (playlist != null) {
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(
										BROADCAST_PLAYLIST_EXPANDED
								);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadCastIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id
								);
								localBroadcastManager.sendBroadcast(broadCastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers hear about
							// the expansion before the SAVED or error broadcast from the save.
							if (do_save) {
								savePlaylist(expanded_playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, which is the last loaded or expanded
				// playlist, or null, which leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. Queued through onHandleIntent alone, it would only be seen after the
	 * current work finished. The intent is still passed to super, so it is also queued, where the
	 * ACTION_CANCEL branch does nothing.
	 */
	public @Override int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
