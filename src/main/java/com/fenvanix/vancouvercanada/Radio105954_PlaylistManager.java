/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader. EXPAND builds a full playlist from the shared
 * current one with a Playlist.PlaylistExpander fed from string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, where the static is...() helpers read it. Results go out as
 * in-process LocalBroadcastManager intents, and a CANCEL intent is caught in onStartCommand on the
 * main thread to stop the running loader or expander.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105954_PlaylistManager extends IntentService  {

	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * requests run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress, kept so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so once it is true, any later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate; every broadcast goes through it, so intents stay within the app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/** Name this service. */
	public Radio105954_PlaylistManager() {
		super("Radio105954_PlaylistManager");
	}

	/** Builds an Intent to load from a file. */
	static Intent buildLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.LOAD", null, context, Radio105954_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so these files load
		// whatever their timestamp; an intent without this extra gets one day instead.
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}
	
	/** Loads the playlist from a file. */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (null != this.loader)
		{
			try
			{
				// The clock is read before loading, so the age is measured from when the request
				// began, not from when the read finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((false == this.loader.isCancelled()) && (false == this.loader.isFailed()))
				{
					long age = now - this.loader.timestamp;
					// With maxAge one day (86400000 ms) and a file stamped two days earlier, age
					// is 172800000, over the limit, so the status becomes STALE and null is
					// returned; a negative age, meaning a timestamp later than now, also counts as
					// stale.
					if ((0 < maxAge) && ((0 > age) || (age > maxAge)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh load is handed to AudioService and returned; a cancelled
						// load sets no status here, leaving onHandleIntent to record
						// CANCELLED_LOADING.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	/** Reads the last stored status. */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager", MODE_PRIVATE);
		if ((null != preferences) && (preferences.contains("STATUS")))
		{
			// setStatus stores status.name(), which valueOf maps back to the enum constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/** The prefix to broadcast actions with. */
	public static String getPrefix()
	{
		return("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.");
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio105954_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The labeled block gives one failure exit: bad input breaks out and an IOException falls
		// out, and both reach the ERROR_SAVING status and error broadcast below, while success
		// returns early.
		playlist:
		{
			if ((null == playlist) || (null == filename) || ("".equals(filename)))
			{
				break playlist;
			}
			
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
				// Listeners receive the filename that was written; the return that follows skips
				// the error path.
				this.broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field and the stored value are updated together, and commit writes before returning,
		// so a static check from another component sees the new status once this call ends.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager", MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so setStatus must run before this; each caller
		// here does so.
		broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(Radio105954_PlaylistManager.currentPlaylist);
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a
	 * reference to the running service and still report the last value after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStoredStatus(wrapper);
		return(status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStoredStatus(wrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStoredStatus(wrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false);
	}
	
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// A loader running during SAVING is not cancelled, so a file being written is left to
		// finish; an expander is cancelled in any status.
		if (PlaylistStatus.SAVING != this.status)
		{
			if ((null != this.loader) && (this.loader.isRunning() || this.loader.isPending()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != this.expander) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle intents asking to load, expand or save the current Playlist.
	 */
	protected void onHandleIntent(Intent incoming)
	{
		if (null != incoming)
		{
			String action = incoming.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				String filename = incoming.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// Without this extra the limit defaults to one day.
				long maxAge = incoming.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((null != filename) && (false == "".equals(filename)))
				{
					playlist = this.loadPlaylist(filename, maxAge);
					// Three cancellation sources are checked, because onStartCommand may have
					// flagged any of them while the load ran: the service flag, the loader, and
					// any expander left from an earlier EXPAND.
					if ((false == cancelled) && ((null == this.loader) || (false == this.loader.isCancelled())) && ((null == this.expander) || (false == this.expander.isCancelled())))
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio105954_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					// An empty or missing filename never reaches the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpanded = Radio105954_PlaylistManager.currentPlaylist;
				String id;
				if (null == unexpanded)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;

					id = unexpanded.id;

					// Each resource id defaults to 0, which names no resource, so the caller must
					// supply all four array ids.
					int filesResId = incoming.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = incoming.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = incoming.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = incoming.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = incoming.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean alsoSave = ((false == "".equals(filename)) && incoming.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpanded.id);
					}
					else
					{
						if ((null != unexpanded))
						{
							Resources resources = this.getResources();
							if (null != resources)
							{
								this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
								if (null != this.expander)
								{
									// The four arrays are passed to expand in this order: files,
									// titles, descriptions, track types.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descsResId);
									String[] types = resources.getStringArray(typesResId);
									this.expander.description = unexpanded.description;
									this.expander.author = unexpanded.author;
									this.expander.creator = unexpanded.creator;
									this.expander.info = unexpanded.info;
									playlist = this.expander.expand(files, titles, descs, types).build();
								}
							}
						}
					}
					// Expander cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((null != this.expander) && (this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (null != playlist)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist object before currentPlaylist is
						// swapped for the expanded one.
						AudioService.onPlaylistExpanded(unexpanded);
						if (null != playlist)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio105954_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						if (alsoSave)
						{
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again; a null current playlist or filename ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = incoming.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(Radio105954_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so the cancel reaches work
		// already running on the worker thread; the CANCEL intent itself is still queued and does
		// nothing in onHandleIntent.
		if ((null != intent) && ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (null != this.loader)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.expander)
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
