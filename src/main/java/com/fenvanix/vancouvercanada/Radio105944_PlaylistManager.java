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
 * An {@link IntentService} subclass for loading and saving Playlists in a background thread.
 * 
 */
public class Radio105944_PlaylistManager extends IntentService {

	/**
	 * Action names use this prefix, which differs from EXTRA_PREFIX; getPackagePrefix returns the
	 * same string, so the two must be changed together.
	 */
	private static final String PACKAGE_PREFIX = "com.fenvanix.vancouvercanada.Radio105944.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.fenvanix.vancouvercanada.PlaylistManager.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";  // defined by the client
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";  // defined by the client
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";  // defined by the client
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";  // defined by the client

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";  // defined by the client
	// Load options, defined by the client
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";  // zero or less for no age limit
	// Expanding options, defined by the client
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";  // produced by the service
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";  // produced by the service
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  // produced by the service
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";  // produced by the service
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";  // produced by the service
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";  // produced by the service
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";  // produced by the service

	/**
	 * Kept in memory for broadcasts and mirrored to shared preferences by setStatus, so static
	 * queries can read it from another component.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so that it outlives each service instance; the static getters and setters share it
	 * across components.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Creates an IntentService.  Invoked by the Android system first when the service is first created.
	 */
	public Radio105944_PlaylistManager() {
		super("Radio105944_PlaylistManager");
	}

	/**
	 * Factory method to make, set extras into, and return a standard Intent to load a playlist
	 * from the file system.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio105944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check; when this extra is absent, onHandleIntent falls back to one
		// day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		return intent;
	}

	/**
	 * Loads a Playlist from the specified filename and returns it.
	 *
	 * @param filename  the XML file to load the Playlist from
	 * @param maxAgeMillis  the max age in milliseconds for the Playlist; zero or less for no limit
	 * @return  the loaded Playlist, or null if the file is too old or there is a problem loading it
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The start time is taken before reading, so a slow read does not count toward the
				// file's age.
				long start = System.currentTimeMillis();

				playlistLoader.load(this,filename);
			    
				// only if the loader was neither cancelled nor failed
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed())
			    {
					// A negative age means a timestamp in the future, which is treated as stale
					// only when a limit is set. For example, with a limit of 86400000 and an age
					// of 90000000, STALE is set and null is returned.
					long age = start - playlistLoader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				
					// AudioService is told before the caller broadcasts, and only on a successful,
					// uncancelled load.
					AudioService.onPlaylistLoaded(playlist);
			    } else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}


	  /**
	   * Reads the status persisted by setStatus, so it works without a running service instance. A
	   * stored name that is not a PlaylistStatus constant makes valueOf throw.
	   */
	  static PlaylistStatus getStatus(ContextWrapper context) {
		    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences prefs =
		        context.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105944.PlaylistManager", 0/*Context.MODE_PRIVATE*/);
		    if (prefs != null) {
		      if (prefs.contains("STATUS")) {
		        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		      }
		    }
		    return status;
		  }

	public static String getPackagePrefix() {
		return "com.fenvanix.vancouvercanada.Radio105944.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified Playlist to the specified XML file.
	 *
	 * @param playlist  the Playlist to save
	 * @param filename  the XML file to save the Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The status is set before broadcasting because broadcastError reports the current status
		// field.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The status is persisted before writing, so onDestroy and isSavingOrExpanding see SAVING
		// and do not cancel the loader mid-write.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this,filename);

				setStatus(PlaylistStatus.SAVED);
				// Announce that the playlist was saved
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);  
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current Playlist status to the specified status and saves it to preferences too.
	 *
	 * @param status  the current Playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously on this worker thread, so a later getStatus from another
		// component sees the new value.
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.fenvanix.vancouvercanada.Radio105944.PlaylistManager", 0/*Context.MODE_PRIVATE*/);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error using the current status, and the specified filename and playlistId.
	 *
	 * @param filename  the XML filename to include in the broadcast
	 * @param playlistId  the Playlist ID to include in the broadcast
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Gets the current Playlist.
	 *
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the current Playlist is expanding.
	 *
	 * @param context  the Context to resolve the preferences
	 * @return true if the current Playlist is expanding, false otherwise
	 */
	  static boolean isExpanding(ContextWrapper context) {
		    PlaylistStatus status = getStatus(context);
		    return ((status == PlaylistStatus.EXPANDING));
		  }

	/**
	 * Returns whether the current Playlist is loading or expanding.
	 *
	 * @param context  the Context to resolve the preferences
	 * @return true if the current Playlist is loading or expanding, false otherwise
	 */
	  static boolean isLoadingOrExpanding(ContextWrapper context) {
		    PlaylistStatus status = getStatus(context);
		    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		  }

	/**
	 * Returns whether the current Playlist is saving or expanding.
	 *
	 * @param context  the Context to resolve the preferences
	 * @return true if the current Playlist is saving or expanding, false otherwise
	 */
	  static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A save in progress is never cancelled on destroy; only a load is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{ 
		 playlistExpander.cancel(); 
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0, meaning no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);  
					broadcastError(filename, null);
				} else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrives during the read wins even if a playlist was produced;
					// the result is then discarded and reported as an error.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||  (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);  
						broadcastError(filename, null);
					} else
					{
						if (playlist != null)
						{
							if (playlist != null) {
								// Announce that the service has completed the requested
								// load action to broadcast the result
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the load is reported as
								// successful.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename); 
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						}		
						else
						{
							// Let all listeners know load service did NOT complete...
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);  

				Playlist playlistToBeExpanded = getCurrentPlaylist();  
				Playlist expandedPlaylist = null;

				if (playlistToBeExpanded != null)
				{
					// Captured before expansion, so error broadcasts name the playlist that was
					// asked for.
					String unexpandedPlaylistId = playlistToBeExpanded.id;

					// A missing resource ID defaults to 0, which makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}  

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistToBeExpanded.id);
					}
					else
					{
						if (playlistToBeExpanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
								if (playlistExpander != null)
								{										
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);  
									playlistExpander.description = playlistToBeExpanded.description;
									playlistExpander.author = playlistToBeExpanded.author;
									playlistExpander.creator = playlistToBeExpanded.creator;
									playlistExpander.info = playlistToBeExpanded.info;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}		
							}
						}
					}  // eof "cancel not requested" check

					// The expander may be left over from an earlier intent, because the field is
					// never cleared.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, unexpandedPlaylistId);
					}
					else
					{
						if (expandedPlaylist!= null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the unexpanded playlist, while currentPlaylist
							// becomes the expanded one.
							AudioService.onPlaylistExpanded(playlistToBeExpanded);
							if (expandedPlaylist != null) { 
								// Announce that the service has completed the requested expansion action to broadcast result
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(localIntent);
							}

							if (saveAfterExpanding)
							{
								// Runs after the EXPANDED broadcast, so listeners see the
								// expansion even if the save fails.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);  
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				} else  // cannot expand a null playlist
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);  
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING); 
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {   
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent is busy, so the flag
				// reaches in-flight work that is checked on the worker.
				cancelRequested = true;
				if (playlistLoader != null)
				{
				  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Ending the service triggers onDestroy, which cancels whatever is still running.
				stopSelf();  // destroy ourself
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
