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

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one Intent at a
 * time, and reports results through local broadcasts.
 */
public class Radio105952_PlaylistManager extends IntentService{
	
	//Action prefix
	private static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.";
	//Prefix of the Intent extras
	private static final String EXTRA_PREFIX = "com.fenvanix.vancouvercanada.PlaylistManager.";
	
	//Broadcast actions (sent by PlaylistManager)
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
		
	/* Actions that the service will accept */
	//Load the specified playlist
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	//Expand the playlist
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	//Save the current playlist
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	//Cancel current action
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	/* Extra information that can bundled with the Intents */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";		
	
	/**
	 * Volatile because onStartCommand runs on the main thread and sets cancel flags while
	 * onHandleIntent is using these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set it is never reset here, so after a cancel, later Intents queued to this same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	//Latest playlist to be loaded
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Name of PlaylistManager service's SharedPrefs instance
	public static final String PREFS_NAME = "com.fenvanix.vancouvercanada.Radio105952.PlaylistManager";
	//Key in shared preferences of playlist status
	private static final String STATUS = "STATUS";

	public Radio105952_PlaylistManager() {
		super("Radio105952_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so loadPlaylist accepts the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileId){
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio105952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileId);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel is handled here, before queueing, because onHandleIntent only runs after the current
	 * request finishes, which would be too late to stop it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				//Cancel handling the request
				cancelled = true;
				if (loader != null){
					//Cancel loading the playlist
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					//Cancel playlist expansion
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Still passes the cancel Intent to the queue; onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				//Loading playlist
				setStatus(PlaylistStatus.LOADING);
				final String fileId = 
						intent.getStringExtra(EXTRA_FILENAME);
				//Defaults to one day
				long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								86400000L);
				if ((fileId != null) && !("".equals(fileId))){
					Playlist playlist = loadPlaylist(fileId, maxAgeMillisecs);
					// Checks all three cancel signals, because a cancel can land on the flag, the
					// loader or an expander left over from an earlier request.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())){
						if (playlist != null){
							//Broadcast loaded playlist object
							broadcastPlaylist(playlist, fileId);
						}else{
							//No playlist was loaded
							//Broadcast status
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set inside loadPlaylist, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else{
						//Action cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileId, null);
					}
				}else{
					//No fileId
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileId, null);
				}
			}else if (ACTION_EXPAND.equals(action)){
				//Expanding playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist backupPlaylist = currentPlaylist;
				if (backupPlaylist != null){
					// Taken before expansion so the error broadcasts below can still name the
					// playlist.
					String playlistId = backupPlaylist.id;
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileId = 
							intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null fileId passes this test, but savePlaylist then rejects it and
					// broadcasts a save error.
					if (!"".equals(fileId)){
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					}
					Playlist playlist = null;
					if (cancelled){
						//Action was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, backupPlaylist.id);
					}else if (backupPlaylist != null){
						final Resources res = getResources();
						if (res != null){
							expander =
									new Playlist.PlaylistExpander(
										backupPlaylist.id,
										backupPlaylist.name);
							if (expander != null){
								String[] files = 
										res.getStringArray(filesResId);
								String[] titles = 
										res.getStringArray(titlesResId);
								String[] descriptions = 
										res.getStringArray(descriptionsResId);
								String[] trackTypes = 
										res.getStringArray(trackTypesResId);
								expander.description =
										backupPlaylist.description;
								expander.author = backupPlaylist.author;
								expander.creator =
										backupPlaylist.creator;
								expander.info = backupPlaylist.info;
								playlist =
										expander.expand(files, 
												titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel that lands mid-expansion wins even
					// when a playlist came back.
					if ((expander != null) && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						//Hand the playlist over to AudioService
						AudioService.onPlaylistExpanded(backupPlaylist);
						//Broadcast expanded playlist object
						broadcastExpandedPlaylist(playlist);
						if (saveAfterExpanding){
							//Save expanded playlist
							savePlaylist(playlist, fileId);
						}
					}else{
						//Error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					//No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				//Saving playlist
				setStatus(PlaylistStatus.SAVING);
				String fileId =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileId);
			}else if (ACTION_CANCEL.equals(action)){
				//Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Skipped while saving because savePlaylist reuses the loader field for the save, and
		// forcing CANCELLED there would interfere with it.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isRunning() || loader.isPending())){
			//Cancel loading the current playlist
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning() || 
				expander.isPending()))){
			//Cancel current playlist expansion
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Loads the playlist object for the given file id
	 * 
	 * @param fileId	The playlist file id
	 * @param maxAgeMillisecs	The maximum age of the playlist in 
	 * 		milliseconds. Older playlists are reported as stale and not
	 * 		returned. Zero or less accepts any age.
	 * @return	the loaded playlist object
	 */
	private Playlist loadPlaylist(String fileId, long maxAgeMillisecs){
		Playlist playlist = null;		
		loader =
				new Playlist.PlaylistLoader();
		if (loader != null){
			PlaylistStatus errorStatus;
			try {
				long start = System.currentTimeMillis();
				//Load playlist
				loader.load(this, fileId);
				if (!loader.isCancelled() && !loader.isFailed()){
					// Start time minus file time; a negative age means a future timestamp and is
					// treated as stale.
					long fileAge = start - loader.timestamp;
					// Example: with the 86400000 default, a file 90000000 ms old is rejected and
					// its status is set to STALE.
					if ((maxAgeMillisecs > 0) && ((fileAge < 0) 
						|| (fileAge > maxAgeMillisecs))){
						//Loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A failed load sets an error status; a cancelled load returns null without setting
				// one, so the caller decides what to report.
				if (!loader.isCancelled() && loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}catch(FileNotFoundException e){
				//Playlist file wasn't found
				errorStatus = PlaylistStatus.NOT_FOUND;
			}catch(IOException e){
				e.printStackTrace();
				//Error loading playlist
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Saves the provided playlist to the specified file.
	 * @param playlist	The playlist to be saved
	 * @param fileId	The file Id where the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String fileId){
		boolean goodFileId = 
				((fileId != null) && !"".equals(fileId));
		if ((playlist != null) && goodFileId){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader.
			loader =
					new Playlist.PlaylistLoader(playlist);
			if (loader == null){
				return;
			}
			try {
				//Save playlist file
				loader.save(this, fileId);
				//Playlist was successfully saved
				setStatus(PlaylistStatus.SAVED);
				//Broadcast saved playlist filename
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileId);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a bad fileId or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileId, null);
	}
	
	private void setStatus(PlaylistStatus status){
		this.status = status;
		//Save status to shared prefences
		final SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, 
						Context.MODE_PRIVATE);
		if (settings != null){
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null){
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast playlist load/expand/save action error
	 * @param fileId	The fileId of the playlist involved, if any
	 * @param playlistId	The internal id of the playlist (used only in
	 * 						the case of a expansion error)
	 */
	private void broadcastError(String fileId, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus first for the broadcast to report
		// the right cause.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileId != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, fileId);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast the loaded playlist so that the activity can use it.
	 * 
	 * The playlist object itself is kept as the current playlist; only
	 * its file id and playlist id go into the Intent.
	 */
	private void broadcastPlaylist(Playlist playlist, String fileId){
		if (playlist != null){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			//Remember the loaded playlist
			Radio105952_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileId);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Broadcast the expanded playlist so that the activity can use it.
	 * 
	 * The playlist object itself is kept as the current playlist; only
	 * its playlist id goes into the Intent.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist){
		if (playlist != null){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			//Remember the expanded playlist
			Radio105952_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Stores the currently loaded playlist, so that it is accessible 
	 * if and when the activity is recreated.
	 * 
	 * @param playlist	The currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * 
	 * @return	The playlist managers currently loaded playlist
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Reads the status of the playlist manager from its shared preferences
	 * 
	 * @param cw	Calling context
	 * 
	 * @return	The playlist managers status from its shared preferences
	 * 			Returns UNKNOWN if shared prefs is not found or they 
	 * 			don't contain the STATUS value 
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
				cw.getSharedPreferences(PREFS_NAME, 
						Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)){
			String status =
					settings.getString(STATUS, 
							PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer an enum
			// constant.
			readStatus = PlaylistStatus.valueOf(status);
		}
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper cw){
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
}
