/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * job records its progress in a private SharedPreferences "STATUS" key and reports its result with
 * local broadcasts. LOAD reads a file through PlaylistLoader, drops it if it is too old, and
 * publishes it as the static currentPlaylist. EXPAND rebuilds currentPlaylist from four
 * string-array resources through PlaylistExpander and can chain into a save, while SAVE writes
 * currentPlaylist to a file. CANCEL is handled on the main thread in onStartCommand by setting
 * flags that the worker checks. Other components poll progress through the static readStatus
 * helpers, so status is always written before work starts.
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

public class Radio105961_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread; each load or save builds a new
	 * loader, and each expand builds a new expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once CANCEL sets this flag, nothing in this instance clears it, so every job that checks it
	 * afterwards treats itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to writeStatus, so broadcasts can carry it without reading
	 * preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * the getter and setter; LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio105961_PlaylistManager() {
		super("Radio105961_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write; that case and an IOException
	 * both end as ERROR_SAVING plus an ERROR broadcast. Success writes SAVED and then broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			
			writeStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader with one that wraps the playlist lets CANCEL target this save,
			// while onDestroy leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		
		if (error) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; without the age extra, onHandleIntent would
	 * apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.LOAD", null, context, Radio105961_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 disables the staleness check
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Shared prefix of the action and broadcast strings, so a receiver can match, for example,
	 * prefix + "broadcast.ERROR"; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted value, so they report the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field is set first and the preference is committed synchronously, so the static readers
	 * see the new status before the next step runs.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
			
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// The flag and the CANCELLED state are polled by the running job; stopSelf ends the
			// service without waiting for the worker, and intents still queued are dropped.
			if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a pending or running load is cancelled; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() ||
								   loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() ||
								 expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used when the caller gives no age extra.
				long maxAgeMillis = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				boolean error = false;
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist writes its own outcome status (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) before returning.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns; an expander left over from an earlier EXPAND
					// in this instance also counts if it was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// A null playlist without cancellation sends the status set by
						// loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell why
						// nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached only when the filename extra is missing or empty.
					error = true;
				}
				
				if (error) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Snapshotting the static field means a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded.
				final Playlist origPlaylist = currentPlaylist;
				final String origPlaylistID;
				
				if (origPlaylist != null) {
					origPlaylistID = origPlaylist.id;
					
					// Callers must supply all four IDs; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
					// A null filename passes this check and is then rejected by savePlaylist as
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) &&
									intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Checked before any resources are read or an expander is built.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
					else if (origPlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The expander takes the id and name here; the remaining metadata is
							// copied onto it below.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.creator = origPlaylist.creator;
								expander.info = origPlaylist.info;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand or build wins over any playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);
						return;
					}
					
					if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the original playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(origPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The chained save then moves status from EXPANDED to SAVING and on to
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistID);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			}
			else if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again itself once its inputs check out.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	/**
	 * Takes STATUS from the field, so callers write the status first; the filename and playlist ID
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The time is taken before loading, and age is that time minus loader.timestamp. For example,
	 * with maxAge 86400000 and a timestamp 90000000 ms earlier, the age is 90000000, which exceeds
	 * the limit, so the result is STALE and null. A timestamp in the future gives a negative age
	 * and is also STALE, and maxAge 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load returns null without writing a status; onHandleIntent then
				// writes CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long loadedMillis = loader.timestamp;
				
				long ageMillis = now - loadedMillis;
				
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				
				writeStatus(PlaylistStatus.FRESH);
				
				// AudioService hears about the playlist before onHandleIntent publishes it as
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

}
