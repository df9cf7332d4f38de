/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action, and reports each result as a local broadcast whose
 * extras carry the file name, playlist id or status name. Progress is kept both in a volatile
 * field and in a SharedPreferences entry named STATUS, so the static isLoading, isSaving and
 * isExpanding checks can read it from any ContextWrapper without the service instance. The loaded
 * or expanded playlist lives in a static field that is shared by every instance and by
 * getCurrentPlaylist and setCurrentPlaylist. An expand works on whatever playlist an earlier load
 * or setCurrentPlaylist left there, and it can chain a save. A cancel intent is acted on in
 * onStartCommand before it reaches the queue, flagging the running loader or expander.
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

public class Radio105972_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names and exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX			= "com.fenvanix.vancouvercanada.Radio105972.PlaylistManager."; 
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX			= "com.fenvanix.vancouvercanada.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted STATUS entry; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFERENCES_NAME		= "com.fenvanix.vancouvercanada.Radio105972.PlaylistManager";
	
	/**
	 * Handled in onStartCommand rather than by a branch of onHandleIntent; when the queued copy
	 * reaches onHandleIntent it matches no branch and does nothing.
	 */
	public static final String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Sent on every failure and cancellation; carries the status name and, when known, the file
	 * name or playlist id.
	 */
	public static final String				BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";
																					
	public static final String				BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String				EXTRA_FILENAME					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String				EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String 			EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String 			EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String				EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String 			EXTRA_STATUS					= EXTRA_PREFIX + "extra.STATUS";

	private static final String 			EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String 			EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String 			EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it.
	 */
	private volatile boolean 				cancelled;
	/**
	 * Static, so it is shared across service instances and outlives the service; written after a
	 * successful load or expansion and read by expand and save.
	 */
	private static Playlist					currentPlaylist;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile Playlist.PlaylistLoader	playlistLoader;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read this copy, not the preferences.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager			broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio105972_PlaylistManager() {
		super("Radio105972_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent would use 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio105972_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING is reported as loading here and also as saving by isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null on staleness, a missing file, an IO error, a cancelled load or a failed load.
	 * A cancelled load returns without a new status, so status stays LOADING unless the caller
	 * changes it; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long playlistMaxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			long currentTimeMillis;
			try {
				currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is STALE
				// when the max age is 5,000 and loads when it is 8,000.
				long playlistAgeMillis = currentTimeMillis - playlistLoader.timestamp;

				// A max age of 0 or less skips the check; a negative age, from a timestamp later
				// than now, also counts as stale.
				if (playlistMaxAgeMillis > 0) {
					if (playlistAgeMillis < 0 || playlistAgeMillis > playlistMaxAgeMillis) {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
						return null;
					}
				}

				// A fresh playlist is handed to AudioService here, before onHandleIntent stores it
				// in currentPlaylist and broadcasts it.
				playlist = playlistLoader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// Both exceptions fall through to the single setStatus call below, and the method
				// returns null.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name, and setStatus writes only such names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * A null playlist or a null or empty file name counts as a failed save, giving ERROR_SAVING
	 * and an error broadcast with that file name.
	 */
	private void savePlaylist(Playlist vancouverRadioPlaylist, String fileName) {
		boolean saved = false;
		if (vancouverRadioPlaylist != null) {
			if (fileName == null || "".equals(fileName)) {
				saved = false;
			} else {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(vancouverRadioPlaylist);
				if (playlistLoader == null) {
					return;
				} else {
					try {
						playlistLoader.save(this, fileName);
						saved = true;
					} catch (IOException e) {
						e.printStackTrace();
						saved = false;
					}
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(localIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String) null);
		}
	}

	/**
	 * Updates the field first, then commits synchronously, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory("android.intent.category.DEFAULT");
		// Reads the field as last set, so each caller calls setStatus before this method.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void	onDestroy() {
		// A loader in use for a save, with status SAVING, is left running; otherwise a pending or
		// running loader is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so a missing name still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String) null);
				} else {
					Playlist vancouverRadioPlaylist = loadPlaylist(fileName, maxAgeInMillis);
					// Cancellation takes precedence over any result, even a playlist that did
					// load, and the status becomes CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String) null);
					} else {
						// The broadcast carries the status loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (vancouverRadioPlaylist == null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory("android.intent.category.DEFAULT");
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(localIntent);
						} else {
							if (vancouverRadioPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory("android.intent.category.DEFAULT");
								
								// Stored before the broadcast so that a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = vancouverRadioPlaylist;
								
								localIntent.putExtra(EXTRA_FILENAME, fileName);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, vancouverRadioPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist that a previous load or setCurrentPlaylist stored; without
				// one, the expand fails at once with neither a file name nor an id.
				Playlist rawPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String fileName;
				boolean shouldSave;
				
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				} else {
					playlistId = rawPlaylist.id;
					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					if ("".equals(fileName)) {
						shouldSave = false;
					} else {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, rawPlaylist.id);
					} else {		    			
						if (rawPlaylist != null) {
							Resources resources = getResources();
							String[] filesArray = null;
							String[] titlesArray = null;
							String[] descriptionsArray = null;
							String[] trackTypesArray = null;
							
							if (resources != null) {
								// The expander takes the raw playlist's id and name, then the four
								// metadata fields below, and expand builds the new playlist from
								// the four arrays.
								playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
								if (playlistExpander != null) {
									filesArray = resources.getStringArray(filesResId);
									titlesArray = resources.getStringArray(titlesResId);
									descriptionsArray = resources.getStringArray(descriptionsResId);
									trackTypesArray = resources.getStringArray(trackTypesResId);

									playlistExpander.description = rawPlaylist.description;
									playlistExpander.author = rawPlaylist.author;
									playlistExpander.creator = rawPlaylist.creator;									
									playlistExpander.info = rawPlaylist.info;
									
									newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
				}

				// Checked again after expansion, because a cancel from onStartCommand can arrive
				// while expand is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else {
					if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {	    			    			
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given rawPlaylist, the playlist before expansion, not
						// newPlaylist.
						AudioService.onPlaylistExpanded(rawPlaylist);

						Intent localIntent = new Intent();
						if (newPlaylist != null) {
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory("android.intent.category.DEFAULT");

							// Replaced before the broadcast, as in the load branch.
							currentPlaylist = newPlaylist;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// The save runs only after the expanded broadcast, so listeners receive
						// EXPANDED before SAVED or an error for the same file.
						if (shouldSave) {
							savePlaylist(newPlaylist, fileName);
						}
					} 
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves currentPlaylist; if none is stored, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int	onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent jobs run one at a time, so a
			// queued cancel would only run after the job it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// pending or running; the intent is still passed to super below.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
