/*
 * Runs playlist jobs on a background worker: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and accepts it only if its timestamp is within an age limit, EXPAND
 * builds a larger playlist from four string-array resources through Playlist.PlaylistExpander, and
 * SAVE writes the current playlist to a file. Each job records its progress in SharedPreferences
 * through setStatus, so the static status queries work from any component, and reports its outcome
 * by local broadcast. The loaded or expanded playlist is kept in a static field read by
 * getCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running loader or expander while the worker is still busy.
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

public class Radio105957_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; LOAD
	 * and EXPAND replace it before broadcasting so receivers read the new playlist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
	 * a status must be set before they are called.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The maximum age of 0 is treated by loadPlaylist as no age limit; without this extra,
	 * onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		long maxAgeMillisecs = 0;
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.LOAD", null, context, Radio105957_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}
	
	/**
	 * Parameter <code>maxAgeMillisecs</code> is the maximum age allowed 
	 * for the file containing the loaded playlist.  Specify 0 if no
	 * limit is wanted. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age is measured against the moment the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status as LOADING and a failed one sets ERROR_LOADING;
				// both return null, so the caller sees whatever status was set last.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// A limit of 0 or less accepts any file; otherwise the age must lie in
					// 0..limit, so a timestamp in the future is rejected. Example: limit 86400000
					// and a file two hours old gives age 7200000, so the playlist is FRESH; a file
					// 25 hours old gives 90000000 and is STALE with null returned.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						//too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet; reading the persisted value lets callers
	 * without a service instance check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast carrying the filename; only a completed save sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false; 
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				// SAVING was set above, so onDestroy leaves this loader uncancelled while it
				// writes.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent outIntent = new Intent();
				outIntent.setAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_SAVED");
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(outIntent);
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		} 
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
		}	
	}
	
	
    /**
     * Keeps the status in the field for broadcasts and persists it with commit(), which writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(outIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING and EXPANDING both count as busy here, just as SAVING and EXPANDING do in
	 * isSavingOrExpanding below.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * The name passed to super names the worker thread; status stays UNKNOWN until the first
	 * intent runs.
	 */
	public Radio105957_PlaylistManager() {
		super("Radio105957_PlaylistManager");
		this.cancelled = false;
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once the service has a context; every broadcast goes through it and stays
		// within this process.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader busy saving is left running so a write in progress is not abandoned; pending or
		// running expanders are cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the intent carries no age.
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, from the service flag or a loader marked CANCELLED by
					// onStartCommand or onDestroy; it overrides whatever loadPlaylist returned.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// gets this playlist.
							currentPlaylist = playlist;
							outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
							outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);			
							localBroadcastManager.sendBroadcast(outIntent);
						}
					} else {
						Intent outIntent = new Intent();
						outIntent.setAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND,
						// telling receivers why nothing was loaded.
						outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(outIntent);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
			} else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD; with none, the outer
				// else reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = ("".equals(filename) ? 
							false : intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays come from resource ids in the extras, each
								// defaulting to 0 when absent.
								String[] fileNameArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								// Metadata is copied so the built playlist keeps the source
								// playlist's description, author, creator and info alongside the
								// expanded tracks.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expandedPlaylist = expander.expand(fileNameArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// Checked after expand returns, since onStartCommand or onDestroy may cancel
					// the expander mid-run; a cancelled run reports CANCELLED_EXPANDING even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting and before any save, so a later SAVE
							// intent writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							outIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);			
							localBroadcastManager.sendBroadcast(outIntent);
						}

						if (saveAfterExpansion) {
							// Runs on the same worker thread, so the save finishes before the next
							// queued intent starts.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 
			} else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Saves whatever LOAD or EXPAND last stored; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.CANCEL".equals(action)) {
				//handled in onStartCommand(), below.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.CANCEL".equals(action)) {
				// LOAD and EXPAND check this flag, while the loader is marked and the expander
				// cancelled directly so a job already running can stop.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then repeats the cancellation for anything still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued this way, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
