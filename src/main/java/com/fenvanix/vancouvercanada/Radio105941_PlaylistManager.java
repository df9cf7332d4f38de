/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents from an ACTION_* string
 * and EXTRA_* values. onHandleIntent sends each one to loadPlaylist, to savePlaylist or to the
 * expansion path. Each step records a PlaylistStatus in the volatile status field and in private
 * shared preferences, so readStatus and the isLoading/isSaving/isExpanding checks can query
 * progress from any ContextWrapper. The loaded or expanded playlist lives in a static field shared
 * with the rest of the app. CANCEL is caught in onStartCommand on the main thread, so it can flag
 * work that is already running instead of waiting in the queue behind it.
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

public class Radio105941_PlaylistManager extends IntentService {

	// used as preferences name and as prefix of actions
	private static final String BASE_NAME = "com.fenvanix.vancouvercanada.Radio105941.PlaylistManager";

	static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.LOAD";
	
	static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, applied when a LOAD intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L * 1L; // 1 day
	/**
	 * A max age of 0 turns off the freshness check, because loadPlaylist only compares ages when
	 * the limit is greater than 0.
	 */
	static final long NO_MAX_AGE_MILLISECS = 0L;
	
	/**
	 * Only ever set to true, by CANCEL, so once cancelled, every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by loading and saving. It is volatile because onStartCommand and onDestroy read it on
	 * the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
    /**
     * Passes NO_MAX_AGE_MILLISECS so the file is accepted however old it is; without that extra,
     * onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio105941_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
    	return intent;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is always written by
	 * setStatus as an enum name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * In-memory copy of the persisted status; the broadcast helpers read it for EXTRA_STATUS and
	 * onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String PREF_STATUS = "STATUS";
    
    static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_ACTION_PREFIX = BASE_NAME + ".broadcast";
	
	static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR_ACTION = BROADCAST_ACTION_PREFIX + ".ERROR";
	
	private static final String INTENT_ACTION_PREFIX = BASE_NAME + ".";
	
	/**
	 * Static, so it outlives a single service instance. The loaded and expanded broadcasts write
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistExpander expander; 

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks stay true for the
	 * whole expansion.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	public Radio105941_PlaylistManager() {
		super("Radio105941_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent pIntent, final int flags, final int startId) {
		final String action = pIntent == null ? null : pIntent.getAction();
		if (pIntent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(pIntent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a running or pending load or expansion is marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the extras are checked, so isLoading is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves
				// out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over a result: a playlist
					// that loaded just before CANCEL is reported as CANCELLED_LOADING and is not
					// made current, although loadPlaylist has already passed it to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// Carries whatever status loadPlaylist left. For example, with the one-day
						// default, a file saved two days ago ends as STALE.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot of the static playlist, so the run uses one consistent
				// value even if another thread replaces it.
				final Playlist pl = currentPlaylist;
				String originalPlaylistId = null;
				if (pl != null) {
					originalPlaylistId = pl.id;
					int files_res_id = 0;
					int titles_res_id = 0;
					int descriptions_res_id = 0;
					int trackTypes_res_id = 0;
					String saveFilename = "";
					boolean saveAfterExpanding = false;
					// Each missing id defaults to 0. All four must name real string-array
					// resources, because getStringArray throws Resources.NotFoundException for an
					// unknown id.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty. A null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if (pl != null) {
						playlist = null;
						final Resources r = this.getResources();
						if (r != null) {
							// Stored in the field so that CANCEL and onDestroy can reach it while
							// expand runs. The metadata of the original playlist is copied onto it
							// before expanding.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								final String[] files = r.getStringArray(files_res_id);
								final String[] titles = r.getStringArray(titles_res_id);
								final String[] descriptions = r.getStringArray(descriptions_res_id);
								final String[] trackTypes = r.getStringArray(trackTypes_res_id);
								
								expander.description = pl.description;
								expander.author = pl.author;
								expander.creator = pl.creator;
								expander.info = pl.info;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after expanding, because CANCEL may arrive during expand; a
					// cancel wins over any built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist. broadcastPlaylistExpanded
						// then makes the expanded one current.
						AudioService.onPlaylistExpanded(pl);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see that first.
							// savePlaylist then moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// Expanding needs a current playlist; without one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when it loads, is not cancelled and is fresh enough. Otherwise it
	 * returns null and leaves a status of STALE, NOT_FOUND or ERROR_LOADING, or leaves it
	 * unchanged on cancel.
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Captured before load, so the time the load takes does not count toward the
        		// file's age.
        		final long now = System.currentTimeMillis();
        		loader.load(this, pFilename);
        		// A cancel or failure leaves the result null; only a failure sets a new status here.
        		if (loader.isCancelled()) {
        			// stop requested - cancel it
        		}
        		else if (loader.isFailed()) {
        			// load failed
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		else {
        			final long lastModified = loader.timestamp;
        			final long ageMillis = now - lastModified;

        			// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
        			// now, the age exceeds the limit, so the file is STALE and nothing is
        			// returned. A timestamp in the future gives a negative age and is also stale.
        			if (pMaxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > pMaxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);

        				// AudioService is told here, before onHandleIntent checks for
        				// cancellation.
        				AudioService.onPlaylistLoaded(playlist);
        			}
        		}
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its catch must come first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	/**
	 * The only path that sends PLAYLIST_SAVED. Invalid input sends an error broadcast instead.
	 */
	private void savePlaylist(final Playlist pl, final String pFilename) {
		if (pl == null || pFilename == null || "".equals(pFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		}
		else {
			// Needed when called after an expand, where the status is EXPANDED. SAVING also stops
			// onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			// The same loader field is reused for saving, so a CANCEL during the save sets
			// CANCELLED on this save loader.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
			}
			else {
				try {
					loader.save(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(pFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFilename, null);
				}
			}
		}
	}
	


    /**
     * Updates the field before persisting, and the broadcast helpers read that field, so the
     * status must be set before each broadcast. commit() writes synchronously, so a readStatus
     * made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;        
        final SharedPreferences preferences = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
        	final SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();   
        	}
        }
    }

	/**
	 * The filename and playlist id are added only when they are not null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String pFilename, String pPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			intent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers that read getCurrentPlaylist get the
			// expanded playlist.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist pl, String pFilename) {
		if (pl != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast for the same reason, so receivers find the loaded
			// playlist already current.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, pFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String pFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, pFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String pFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pFilename);
		broadcastManager.sendBroadcast(intent);
	}

}
