/*
 * Background service that loads, expands and saves a playlist, one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action and sets a status before and after each step. A loaded or
 * expanded playlist goes into the static currentPlaylist, which later expand and save requests
 * then read. Each setStatus call also commits the status to shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving can read it from any context. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker is still busy.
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

public class Radio105971_PlaylistManager extends IntentService
{
	// Loading
	private static final String ACTION_LOAD_PLAYLIST = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.LOAD";
	/**
	 * Extra keys use a different prefix from the actions; the filename extra is read by load,
	 * expand and save and is echoed back in result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expanding
	private static final String ACTION_EXPAND_PLAYLIST = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.EXPAND";
	/**
	 * The playlist id is only put into outgoing broadcasts, never read from incoming intents.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Each of these names a string array resource that the expander receives together; a missing
	 * extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expanding also needs a non-empty filename extra.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Saving
	private static final String ACTION_SAVE_PLAYLIST = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.SAVE";
	
	// Cancelling
	private static final String ACTION_CANCEL_TASK = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.CANCEL";
	
	// Status
	private static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
	/**
	 * Private preferences file holding the persisted status under PREF_STATUS, stored as a
	 * PlaylistStatus enum name.
	 */
	private static final String PREFS_NAME = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED carries the status that explains why, such as STALE or NOT_FOUND, while ERROR is
	 * sent for cancels and for load, expand or save failures.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.ERROR";
		
	// Current playlist
    private static Playlist currentPlaylist;
    
    // Playlist loading/expanding/saving/cancelling
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the running task are kept in fields so cancel and onDestroy can
     * reach them from the main thread; savePlaylist reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // Used to broadcast the result of loading/expanding/saving the playlist
    private LocalBroadcastManager broadcastManager;
    	
	public Radio105971_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio105971_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio105971_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns the loaded playlist, or null when it was cancelled, failed, stale, missing or
     * unreadable; the status is set for every outcome except cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
    	// A fresh loader for each load, published to the field before loading starts so a cancel
    	// arriving mid-load can mark it.
    	playlistLoader = new Playlist.PlaylistLoader();
    	final Playlist.PlaylistLoader loader = playlistLoader;
    	Playlist loadedPlaylist = null;
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// The time is taken before loading, so age is measured from when the load began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// Treat the playlist as stale if it is older than the maximum age
					final long age = now - playlistLoader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. With maxAge
					// 86400000 and a file stamped 90000000 ms earlier, age exceeds maxAge, so
					// STALE is set and null returned.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loadedPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// A playlist is loaded so let the service know about it
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
				// Reached when the loader reports cancelled or failed; null is returned, and the
				// status stays LOADING on cancel and becomes ERROR_LOADING on failure.
				if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status so NOT_LOADED receivers can tell it apart
				// from a read error.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; the normal paths set their status and return above.
			setStatus(errorStatus);
		}
		return loadedPlaylist;
    }

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys.
	 */
	public static String getPrefix() { return "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager."; }
	
	/**
	 * Static, so the service and other callers in the process share one playlist; onHandleIntent
	 * replaces it after each successful load or expand.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
    /**
     * Reads the value committed by setStatus and returns UNKNOWN when nothing has been stored yet;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(PREF_STATUS))
    	{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	// Expanding counts as loading here.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	// Expanding also counts as saving, since an expand request can end in a save.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The in-memory field is set first because broadcastError and the NOT_LOADED broadcast read
     * it; commit() writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	// Write status out to shared preferences
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(PREF_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Created before any intent is handled, because every result path broadcasts through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Sends whatever status was set last, so callers must call setStatus first; the filename and
     * id are attached only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	// onHandleIntent runs on the worker thread with one queued intent at a time, so load,
    	// expand and save never overlap.
    	if (intent != null)
    	{
    		// Perform the given task
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD_PLAYLIST.equals(action))
    		{
    			// Load the playlist file
    			setStatus(PlaylistStatus.LOADING);
    			
       			final String filename = intent.getStringExtra(EXTRA_FILENAME);
       	 		// Without the extra, playlists older than one day (86400000 ms) are rejected as
       	 		// stale.
       	 		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
     			Playlist playlist = null;
     			// A null or empty filename skips loading and ends in ERROR_LOADING.
     			if ((filename != null) && (filename.equals("") == false))
     			{
     				playlist = loadPlaylist(filename, maxAge);
    			
     				// Checked before the result is used, so even a playlist that finished loading
     				// is dropped if a cancel arrived; any of the three cancel signals gives
     				// CANCELLED_LOADING.
     				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
        			}
        			
        			// If a playlist is loaded inform our activity
        			if (playlist != null)
        			{
                		if (playlist != null)
                		{
                			final Intent statusIntent = new Intent();
                			statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
                			// Update our global current playlist
                			currentPlaylist = playlist;
                			
                			statusIntent.putExtra(EXTRA_FILENAME, filename);
                			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			// currentPlaylist is replaced before the broadcast goes out, so
                			// receivers that call getCurrentPlaylist get the new playlist.
                			broadcastManager.sendBroadcast(statusIntent);
                		}
        			}
        			else
        			{
        				final Intent statusIntent = new Intent();
            			statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
            			// ERROR_LOADING.
            			statusIntent.putExtra(EXTRA_STATUS, status.name());
            			statusIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastManager.sendBroadcast(statusIntent);
        			}
        			return;
     			}
     			else
     			{
     				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
     			}
     		}
        	else if (ACTION_EXPAND_PLAYLIST.equals(action))
        	{
        		// Expand the playlist
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Expansion works on the playlist left by the last load or expand; with none, it
        		// fails with ERROR_EXPANDING and no id.
        		Playlist playlistToExpand = Radio105971_PlaylistManager.currentPlaylist;
        		if (playlistToExpand != null)
        		{
        			Playlist expandedPlaylist = null;
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
             		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test but is rejected inside savePlaylist, which
            		// then ends in ERROR_SAVING.
            		final boolean save = ("".equals(filename) == false) &&
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Taken before expansion so error broadcasts name the playlist that was being
            		// expanded.
            		final String playlistId = playlistToExpand.id;
            		// A cancel that arrived before this intent was dequeued stops the request
            		// before any resources are read.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            		}
            		else
            		{
                		// Retrieve the track info from the resource arrays and populate the track information in the playlist
            			if (playlistToExpand != null)
            			{
                			final Resources resources = getResources();
                			if (resources != null)
                			{
                				// Published to the field before expand runs so a cancel from
                				// onStartCommand can reach it mid-expansion.
                				playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                			
                				if (playlistExpander != null)
                				{
                					final String[] files = resources.getStringArray(filesResId);
                					final String[] titles = resources.getStringArray(titlesResId);
                					final String[] descriptions = resources.getStringArray(descriptionsResId);
                					final String[] trackTypes = resources.getStringArray(trackTypesResId);
                					final Playlist.PlaylistExpander expander = playlistExpander;
                					// Header fields are copied from the source playlist; the four
                					// arrays supply the track data.
                					expander.author = playlistToExpand.author;
                					expander.creator = playlistToExpand.creator;
                					expander.description = playlistToExpand.description;
                					expander.info = playlistToExpand.info;
                					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                				}
                			}
                		}
            		}
            			
            		// Checked after expansion because a cancel may have come in while expand ran;
            		// a cancelled expand never replaces currentPlaylist.
            		if (playlistExpander != null && playlistExpander.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
            		else
            		{           			
            			// If the expanded playlist was retrieved then notify our activity
            			if (expandedPlaylist != null)
            			{
                			// EXPANDED is set before the audio service is told and before the
                			// broadcast.
                			setStatus(PlaylistStatus.EXPANDED);
                		
                			// Notify the audio service
                			AudioService.onPlaylistExpanded(playlistToExpand);

                			if (expandedPlaylist != null)
                			{
                    			final Intent statusIntent = new Intent();
                    			statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				
                				// Update our global current playlist
                				currentPlaylist = expandedPlaylist;
                				
                				// The expanded playlist becomes currentPlaylist before receivers
                				// are notified.
                				statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    			broadcastManager.sendBroadcast(statusIntent);
                			}
                			
                			// Now save the expanded playlist if required
                			if (save)
                			{
            					// savePlaylist moves through SAVING to SAVED or ERROR_SAVING and
            					// sends its own broadcast.
            					savePlaylist(expandedPlaylist, filename);
                			}
            			}
            			else
            			{
            				// A null result, for example when resources were null, counts as an
            				// expand error.
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
        					broadcastError(null, playlistId);
            			}
            		}
            		return;
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if (ACTION_SAVE_PLAYLIST.equals(action))
        	{
    			// Save the playlist file
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Saves whatever playlist is current; a null playlist or filename falls through
    			// savePlaylist to ERROR_SAVING.
    			final Playlist playlist = Radio105971_PlaylistManager.currentPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
        	}
        	else if (ACTION_CANCEL_TASK.equals(action))
        	{
   			 	// Cancelling is handled in onStartCommand
        	}
       	}
    }
    
    /**
     * Writes through a PlaylistLoader built around the playlist and ends either in SAVED with a
     * SAVED broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	if ((playlist != null) && (filename != null) && (filename.equals("") == false))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Kept in the field so a cancel can reach it, although onDestroy leaves the loader
    		// alone while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null)
    		{
    			return;
    		}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
        		
        		// Broadcast the notification
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error status set below.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
    	}
		
		// Failed to save so go to error status
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy with an earlier task.
		final String action = (intent != null ? intent.getAction() : null);		
		if (action != null)
		{			
			if (ACTION_CANCEL_TASK.equals(intent.getAction()))
			{
				// The flag catches tasks that have not started yet; the loader and expander flags
				// stop tasks already running.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    public void onDestroy() 
    {
 		// Cancel any running tasks
    	if (status != PlaylistStatus.SAVING)   
    	{
        	if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        	{
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
}
