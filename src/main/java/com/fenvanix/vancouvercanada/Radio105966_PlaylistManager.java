/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load or an expansion stores its result in the
 * static currentPlaylist, which expand and save then read, so one of them (or setCurrentPlaylist)
 * has to come before either. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, where the static is… helpers read it from other components. Cancel intents
 * are handled on the main thread in onStartCommand, which flags the loader and expander that the
 * worker checks after each step.
 */
package com.fenvanix.vancouvercanada;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.vancouvercanada.Playlist.PlaylistExpander;
import com.fenvanix.vancouvercanada.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105966_PlaylistManager extends IntentService {
	static final String PREFERENCES_NAME = "com.fenvanix.vancouvercanada.Radio105966.PlaylistManager";
	static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	static final String PREF_STATUS = "STATUS";
	static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105966.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true until this instance is
	 * destroyed.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written by setStatus; broadcasts read it for their EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Radio105966_PlaylistManager() {
		super("Radio105966_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the zero max age replaces the one-day
	 * default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio105966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts a playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any work in progress
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			
			if ( loader != null ) {
				// Marks the running loader cancelled; onHandleIntent checks isCancelled() once
				// loadPlaylist returns and reports CANCELLED_LOADING.
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( expander != null ) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels a loader or expander that is still
			// running or pending.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, so it later reaches the empty
		// ACTION_CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the PlaylistLoader that savePlaylist created, so it
		// is left running to finish the write.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			
			// Load the playlist
			if ( ACTION_LOAD.equals(action) ) {
		    	// Committed first, so isLoadingOrExpanding reports true to other components while
		    	// the file is read.
		    	setStatus(PlaylistStatus.LOADING);

				
				// Get the intent's parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 × 60 × 60 × 1000; it applies only to intents without the
				// extra, since createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// One day by default
				
				// No playlist file to load
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				
				else {
					// Load the playlist
					Playlist playlist = null;	
					playlist = loadPlaylist(filename, maxAge);
					
					// The load has been cancelled
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					
					// Failed to load the playlist
					else if ( playlist == null ) {					
						// Broadcast the failure
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
			        	// ERROR_LOADING, so receivers can tell the causes apart.
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Successfully loaded the playlist
					else if ( playlist != null ) {
						// Broadcast the success
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Only a successful load replaces currentPlaylist, which EXPAND and SAVE
				        // read next.
				        currentPlaylist = playlist;
				        
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			
			// Expand the playlist
			else if ( ACTION_EXPAND.equals(action) ) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// Get the playlist and expand it
		    	Playlist subject = currentPlaylist;
				Playlist playlist = null;
				
				// There is no playlist to expand
				if ( subject == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}
				
				String playlistId = subject.id;
				
				// Get the intent's parameters
				int filesRawResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRawResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRawResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRawResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean hasFilename = false;
				// Only an empty string clears hasFilename; a null filename still lets the save
				// flag through, and savePlaylist then reports ERROR_SAVING.
				if ( !"".equals(filename) ) {
					hasFilename = true;
				}
				
				// Determine if the expanded playlist should be saved
				boolean isSaveAfterExpanding = false;
				if ( hasFilename ) {
					isSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// The intent has been canceled
				if ( cancelled ) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, subject.id);
				}
				
				// Expand the playlist
				else if ( subject != null ) {
					Resources resources = getResources();
					
					// Expand the playlist
					if ( resources != null ) {					
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new PlaylistExpander(subject.id, subject.name);
						
						// Start the expansion
						if ( expander != null ) {
							String[] files = resources.getStringArray(filesRawResourceId);
							String[] titles = resources.getStringArray(titlesRawResourceId);
							String[] descriptions = resources.getStringArray(descriptionsRawResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesRawResourceId);
							
							// Populate the host playlist's metadata
							expander.author = subject.author;
							// The expander starts from the host playlist's header fields
							// before the resource arrays are added.
							expander.creator = subject.creator;
							expander.description = subject.description;
							expander.info = subject.info;
							
							// Expand the playlist and get the result
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The intent has been canceled
				if ( expander != null && expander.isCancelled() ) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				}
				
				// Expanded the playlist
				else if ( playlist != null ) {
			    	setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion, since
					// currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(subject);
					
					// Broadcast the success
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the host, so a later SAVE writes the
						// expanded version.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist
					if ( isSaveAfterExpanding ) {
						// Runs in the same worker call after the EXPANDED broadcast, moving status
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				
				// Failed to expand the playlist
				else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);

			    	broadcastError(null, playlistId);
				}
			}
			
			// Save the playlist
			else if ( ACTION_SAVE.equals(action) ) {
		    	// Get the playlist and save it
				Playlist subject = currentPlaylist;

		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(subject, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			// Cancellation is handled in onStartCommand
			else if ( ACTION_CANCEL.equals(action) ) {
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets another component set the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status so any component can query it even with no service running,
	 * giving UNKNOWN when the key is absent; the stored text must be a PlaylistStatus name, as
	 * setStatus writes, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if ( sharedPrefs != null && sharedPrefs.contains(PREF_STATUS) ) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		
		return status;
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor link = sharedPrefs.edit();
			if ( link != null ) {
				link.putString(PREF_STATUS, status.name());

				link.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without failing and is fresh; a load that is
	 * cancelled but not failed returns null without changing status, which stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loaded = null;

    	// Stored in the field rather than a local so a cancel intent can reach it during load.
    	loader = new PlaylistLoader();
    	if ( loader != null ) {
	        try {
				// Taken before load, so the age check measures from the moment the load began.
				final long currentTime = System.currentTimeMillis();
	    	
				loader.load(this, filename);
				
		    	// Stop if the loader was cancelled or has failed
		        if ( loader.isCancelled() || loader.isFailed() ) {
		        	if ( loader.isFailed() ) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        }
		        
		        // The playlist is stale if it's older than the maximum age
		        else if ( maxAgeMillis > 0 && ( ( currentTime - loader.timestamp ) < 0 ||  ( currentTime - loader.timestamp ) > maxAgeMillis ) ) {
			    	setStatus(PlaylistStatus.STALE);
		        }
		        
		        // Load the playlist
		        else {	
					loaded = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh playlists, after FRESH is stored.
					AudioService.onPlaylistLoaded(loaded);
		        }
	        }
	
	        // Playlist file not found
	        catch ( FileNotFoundException e ) {
		    	// A missing file is reported as NOT_FOUND; this catch sits before the IOException
		    	// one because FileNotFoundException is its subclass.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	
	        // An error occurred
	        catch ( IOException e ) {
	        	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	
		return loaded;
	}
	
	/**
	 * Saves to the given file and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts
	 * BROADCAST_ERROR for a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// Failed to save the playlist
    	if ( playlist == null || filename == null || "".equals(filename) ) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);

	    	broadcastError(filename, null);
    	}
    	
    	// Save the expanded playlist
    	else {
	    	setStatus(PlaylistStatus.SAVING);
	    	    	
			// Replaces the loader field, which is why onDestroy leaves the loader alone while
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, filename);
	    	    	setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
				catch ( IOException e ) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
    	}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must run before this; the filename
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
    	if ( filename != null ) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if ( playlistId != null ) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
