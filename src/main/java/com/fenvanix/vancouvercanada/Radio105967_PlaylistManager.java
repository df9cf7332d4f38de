/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps one shared playlist in a static field, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any component. A load fills
 * currentPlaylist, an expand uses it as the source and replaces it with the expanded result, and a
 * save writes whatever it holds, so expand and save depend on an earlier load or
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand as soon as it arrives, by
 * setting flags that the worker checks after each step.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105967_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress, kept so that a cancel intent or onDestroy
	 * can flag them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded by one request stays available to a later expand or save and to
	 * getCurrentPlaylist callers for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent; once it is set, every later load or expand handled by this instance
	 * reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Action and broadcast names all start with the getPrefix() string, so senders and receivers
	 * must use exactly these values.
	 */
	private final static String ACTION_LOAD =												getPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND =												getPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE =												getPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL =												getPrefix() + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED =									getPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =								getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED =									getPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =								getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR =											getPrefix() + "broadcast.ERROR";

	private final static String EXTRA_STATUS =												"com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILENAME =											"com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID =											"com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID =										"com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =										"com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =									"com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =									"com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =								"com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS =									"com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent has no max-age extra; 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 									1 * 24 * 60 * 60 * 1000L;				// 1 day

	public Radio105967_PlaylistManager() {
		super("Radio105967_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file that is read
	 * successfully is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio105967_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished and the file passes the age test;
	 * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or leaves status at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long now;
		long age;
		Playlist loadedPlaylist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the load, so age is measured from when the request started.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (! this.loader.isCancelled() && ! this.loader.isFailed()) {
					age = now - this.loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped two days
					// earlier gives an age of 172,800,000 and is STALE. A timestamp in the future
					// gives a negative age and is also STALE, and a max age of 0 skips the test.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(loadedPlaylist);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and STATUS key that setStatus writes; mode 0 is MODE_PRIVATE, and
		// a missing key yields UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105967.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	public static String getPrefix() {
		return("com.fenvanix.vancouvercanada.Radio105967.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio105967_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty argument, or an IOException from the loader, ends in ERROR_SAVING plus an
	 * error broadcast carrying the filename; success broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVING is set before the loader is replaced, so onDestroy, which leaves the loader
			// alone while saving, does not flag this write as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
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
	 * commit() writes synchronously, so a readStatus call made right afterwards sees the new
	 * value. broadcastError and the NOT_LOADED broadcast read the field, so callers must set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105967.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(Radio105967_PlaylistManager.currentPlaylist);
	}

	/**
	 * These static checks read the persisted status rather than the running instance, so they work
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast sent from onHandleIntent has a manager; these
		// broadcasts stay inside the app's own process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; a running or pending
		// load, and any running or pending expand, is flagged cancelled when the service is torn
		// down.
		if (status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load that finished but was
					// cancelled in the meantime still reports CANCELLED_LOADING and does not
					// replace currentPlaylist.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio105967_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING;
						// the status extra lets receivers tell these apart.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist last loaded or set; without one it fails with
				// ERROR_EXPANDING and an error broadcast that has no id.
				Playlist source = Radio105967_PlaylistManager.currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// A missing resource-id extra defaults to 0, which is not a valid resource, so
					// callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// saveAfter needs both the flag and a filename that is not empty.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander copies the source's metadata and then builds a new
								// playlist from the four resource arrays under the source's id and
								// name.
								this.expander.creator = source.creator;
								this.expander.info = source.info;
								this.expander.description = source.description;
								this.expander.author = source.author;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel that reached the expander takes precedence over a built playlist,
					// so the result is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio105967_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The save runs in the same worker call after the EXPANDED broadcast, so
						// receivers see EXPANDED before SAVED or the save error.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio105967_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel takes
			// effect while the worker is still busy; the cancel intent is still queued through
			// super and then ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop; onDestroy then flags any loader or expander that is
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
