/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by action
 * intents whose names all start with getActionPrefix(). Each step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so other components can poll progress through
 * readStatus, isLoading, isExpanding and isSaving. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE read, so those actions depend on an earlier successful
 * LOAD. CANCEL is intercepted in onStartCommand on the main thread, where it flags the service and
 * cancels the current loader or expander.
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

public class Radio105940_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances and the rest of the process. It is replaced only after a
	 * successful load or expand, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Both fields are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value written to preferences. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD or EXPAND intents handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio105940_PlaylistManager()
	{
		super("Radio105940_PlaylistManager");
	}

	/**
	 * The max age is 0, so loadPlaylist skips its staleness test and accepts a playlist file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								   null, context, Radio105940_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}

    // Returns the loaded Playlist, or null if it was not loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{	
		// Stored in the field rather than a local so that a CANCEL arriving on the main thread can
		// mark this loader cancelled while load() is still running.
		loader = new Playlist.PlaylistLoader();
				
		Playlist result = null;

		if (loader != null)
		{
			try
			{
				// Captured before reading, so the age is measured from when the request started.
				long started_at = System.currentTimeMillis();

				loader.load(this, filename);
		
	        	// A cancelled load leaves the status at LOADING as set by onHandleIntent. Only a
	        	// failed load writes ERROR_LOADING.
	        	if (loader.isCancelled() || loader.isFailed())
	        	{
	        		if (loader.isFailed())
	        		{
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return result;
	        	}

				// Staleness is tested after the file has been read, since only then is the playlist's age known.
	        	
				long reload_age = started_at - loader.timestamp;
		
				// A zero or negative max age disables the test. Example: with maxAgeMsecs 3600000
				// and a timestamp 5000000 ms before started_at, reload_age is 5000000, which is
				// more than 3600000, so the status is STALE and null is returned.
				if (maxAgeMsecs > 0)
				{
					// A negative age means the clock moved back in time; the playlist is treated as stale in that case too.
					if (reload_age < 0 || reload_age > maxAgeMsecs)
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}


				result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told before onHandleIntent replaces sharedPlaylist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnfe)
			{
				// This is caught before the IOException handler because it is a subclass of
				// IOException. A missing file therefore reports NOT_FOUND instead of
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.fenvanix.vancouvercanada.Radio105940." + "PlaylistManager.";
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so the new status is persisted before any broadcast that
	 * follows. Receivers that call readStatus therefore see it.
	 */
	private void setStatus(PlaylistStatus status_)
	{
		status = status_;
		
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager", MODE_PRIVATE);
	
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus only ever stores enum names,
	 * which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager", MODE_PRIVATE);
	
		if (prefs != null && prefs.contains("STATUS"))
		{
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedStatus;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, and so does an IOException. PLAYLIST_SAVED is sent only after the status is
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader while the status is SAVING means onDestroy will not cancel it,
			// so service teardown does not interrupt the write.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					// Broadcast to clients that the playlist was saved successfully.
		            Intent intent = new Intent();
		            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		            
		            broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null. STATUS always carries the
	 * current status field.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
	    Intent intent = new Intent();		        
	    intent.setAction(getActionPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    {
	    	intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlist_id != null)
	    {
	    	intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist_id);	    	
	    }
	    
	    broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, which the service lifecycle
		// creates here before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so that a save in progress can finish. Otherwise a
		// running or pending loader is marked cancelled through its state field directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}			
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{		
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms applies only when the extra is absent.
				// createLoadIntent always supplies 0.
				final long maxAgeMsecs = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMsecs);
				
					// Any one of the three cancellation signals overrides the result: the status
					// becomes CANCELLED_LOADING and an error broadcast is sent instead of a loaded
					// or not-loaded broadcast.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{							
							// Broadcast to clients that the playlist was loaded successfully.
					        if (playlist != null)
					        {
					            Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The shared playlist is replaced before the broadcast, so a
					            // receiver calling getSharedPlaylist sees the new one.
					            setSharedPlaylist(playlist);
					            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
					            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					            
					            broadcastManager.sendBroadcast(broadcastIntent);
					        }				        
						} // if (playlist != null) ...
						else
						{
							// Broadcast to clients that the playlist was not loaded.
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE
				            // or ERROR_LOADING.
				            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
				            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
				            
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached when the filename extra is null or empty. No load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} // if ((getActionPrefix() + "action.LOAD").equals(action))
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist. Without a prior successful LOAD it is null, and
				// the expand fails with ERROR_EXPANDING.
				final Playlist original = sharedPlaylist;

				if (original != null)
				{
					final String playlist_id = original.id;

					final int FILES_RES_ID = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TITLES_RES_ID = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename passes this test when the flag
					// is set. savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					
					if (!cancelled)
					{
						Resources res = this.getResources();

						if (res != null)
						{
							// Held in the field so that CANCEL or onDestroy can cancel it
							// mid-expand. Its metadata is copied from the original below.
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(FILES_RES_ID);
								final String[] titles = res.getStringArray(TITLES_RES_ID);
								final String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
								final String[] track_types = res.getStringArray(TRACK_TYPES_RES_ID);
	
								expander.description = original.description;
								expander.author = original.author;
								expander.creator = original.creator;
								expander.info = original.info;

								// The four resource arrays are passed in this order: files,
								// titles, descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, original.id);
					}
					
					// A cancelled expander wins even if a playlist was built: cancellation is
					// reported and that playlist is not shared or saved.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					

						broadcastError(null, playlist_id);
					}
					else
					{
						if (playlist != null)
						{
							// Broadcast to clients that the playlist was expanded successfully.
				            setStatus(PlaylistStatus.EXPANDED);					

							// AudioService receives the original playlist, while sharedPlaylist is
							// then replaced by the expanded one.
							AudioService.onPlaylistExpanded(original);
							
							Intent broadcast = null;
							
							if (playlist != null)
							{
								broadcast = new Intent();
								
					            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					            setSharedPlaylist(playlist);
					            broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        
					            broadcastManager.sendBroadcast(broadcast);
							}
							
							// If the playlist should be saved, save it now, in this thread.
							if (save)
							{
								// Runs synchronously after the broadcast, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}		
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);					

							broadcastError(null, playlist_id);
						}
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);					

					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// If no playlist has been loaded or expanded, sharedPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling of loading and expanding is handled in onStartCommand.
			}
			
		}
		
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a CANCEL takes effect even while the
			// worker thread is busy with an earlier intent. The super call still queues the CANCEL
			// intent, whose onHandleIntent branch does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
					
				if (expander != null)
				{
					expander.cancel();
				}
				
				this.stopSelf();
			} 
			
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}

}
