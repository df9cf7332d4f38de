/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. onHandleIntent dispatches on the
 * intent action. Each stage writes its status to private shared preferences and ends with a local
 * broadcast. The static currentPlaylist is shared with callers through the static accessors and is
 * replaced after a successful load or expand, which later EXPAND and SAVE jobs read. CANCEL is
 * caught in onStartCommand on the main thread and sets the volatile fields the worker checks; the
 * static is* helpers read the stored status, so other components can check progress.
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

public class Radio105948_PlaylistManager extends IntentService {
	/**
	 * Loader and expander in use; volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset, so every later load or expand handled by this service
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written; onDestroy and the error and not-loaded broadcasts
	 * read it, while other components read the stored copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio105948_PlaylistManager() {
		super("Radio105948_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for startService; the zero max age means a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio105948_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null if the file is missing, unreadable, stale, failed or
	 * cancelled. Every outcome except cancel also writes a status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;

		final Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
		this.loader = newLoader;

		if (this.loader != null) {
			try {
				// Sampled before the load, so the time spent reading does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A cancelled load writes no status here; onHandleIntent sees the cancelled loader
				// and writes CANCELLED_LOADING.
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						final long age = now - this.loader.timestamp;
						// Only a positive max age turns the check on, and a timestamp in the
						// future (negative age) also counts as stale. Example: with the 24-hour
						// default of 86,400,000 ms, a file stamped 25 hours ago has age
						// 90,000,000, so STALE is written and null is returned.
						if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
							writeStatus(PlaylistStatus.STALE);
						} else {
							playlist = this.loader.getPlaylist(this);
							writeStatus(PlaylistStatus.FRESH);

							// Hand it to the audio service:
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (final FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio105948_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Every action shares this prefix, and broadcasts add "broadcast." to it, so receivers can
	 * filter on the exact strings built here.
	 */
	private static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105948.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVING_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * 86,400,000 fits in an int and widens to long as the getLongExtra default, used only when a
	 * LOAD intent carries no max age.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // = 24 hours

	/**
	 * The prefix without its trailing dot names the preferences file shared by writeStatus and
	 * readStatus.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
	private static final String PREF_STATUS = "STATUS";

	/**
	 * A null or empty file name, or a null playlist, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status is SAVING during the write, which onDestroy checks so it leaves the
	 * save loader running. It ends with SAVED and a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
	 * the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			final Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader(playlist);
			this.loader = newLoader;
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				writeStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);				
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void writeStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sent for every failure or cancel of a load, expand or save, not only for saving; receivers
	 * tell them apart by the STATUS extra, which holds the status written just before each call.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVING_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return Radio105948_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == Radio105948_PlaylistManager.readStatus(context));
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Radio105948_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Radio105948_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast in this class has a
		// manager to send through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loading and expanding, if in progress:
		// (saving is not interrupted)
		if (PlaylistStatus.SAVING != this.status) {
			if (null != this.loader) {
				if ((this.loader.isPending()) || (this.loader.isRunning())) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled even while saving, since a save after expanding runs only once
		// expansion has finished.
		if (null != this.expander) {
			if ((this.expander.isPending()) || (this.expander.isRunning())
			) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// load.
				writeStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((null == fileName) || ("".equals(fileName))) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancel signals overrides whatever status loadPlaylist
					// wrote, and the loaded playlist, if any, is not published.
					if (this.cancelled
							|| (((null != this.loader) && this.loader.isCancelled()))
							|| (((null != this.expander) && this.expander.isCancelled()))
					) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success, so a failed or stale
								// load leaves the previous playlist in place.
								Radio105948_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The STATUS extra carries the reason loadPlaylist recorded, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							final Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// The source is whatever the last load, expand or setCurrentPlaylist left in the
				// static field.
				final Playlist sourcePlaylist = currentPlaylist;
				if (null == sourcePlaylist) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Save the last playlist id for later use:
					final String playlistId = sourcePlaylist.id;
					// A missing resource id extra gives 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name; a null name still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (this.cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (null != sourcePlaylist) {
						final Resources res = getResources();
						if (null != res) {
							// Expand the playlist:
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != this.expander) {
								final String[] audioUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = sourcePlaylist.description;
								this.expander.author = sourcePlaylist.author;
								this.expander.creator = sourcePlaylist.creator;
								this.expander.info = sourcePlaylist.info;
								// The four arrays are passed in the same order they are read from
								// the resources.
								playlist = this.expander.expand(audioUrls, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel that lands during expansion discards the result, even if expand
					// returned a playlist.
					if ((null != this.expander) && this.expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != playlist) {
							writeStatus(PlaylistStatus.EXPANDED);
		
							// Hand the source playlist to the audio service:
							AudioService.onPlaylistExpanded(sourcePlaylist);
		
							if (null != playlist) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source, so a later SAVE
								// writes the expanded version.
								Radio105948_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast on the same worker thread
							// and overwrites the EXPANDED status with its own result.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, fileName);
							}
						} else {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (null != this.loader) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.expander) {
					this.expander.cancel();
				}
				
				// stopSelf() ends the service without waiting for the queue: intents still queued
				// when onDestroy runs are dropped, and onDestroy cancels any running loader or expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
