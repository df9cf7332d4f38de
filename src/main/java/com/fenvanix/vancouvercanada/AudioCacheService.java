/*
 * Runs an Android service that keeps one current AudioCacheMap of audio entries keyed by URL and
 * drives the helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through intents. Their results come back as local broadcasts to four inner
 * receivers. download raises a counter and puts the service in the foreground with a progress
 * notification. The receivers lower that counter through releaseDownload, which saves the map once
 * no download is counted. A static registry shares maps by file name, so a helper started with
 * only a name can reach the map. Every status change is rebroadcast as an AudioCache broadcast for
 * other components.
 */
package com.fenvanix.vancouvercanada;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

	/**
	 * Static registry of cache maps by file name, created by the first putCache, so it outlives
	 * any one service instance. ConcurrentHashMap rejects null keys and values; putCache avoids
	 * both by ignoring empty keys and by removing the entry when given a null cache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Name of the cache file that cacheMap belongs to. It is empty until a file is selected.
	 * Download intents carry this name so that receivers can tell whether a result still belongs
	 * to the current map.
	 */
	private String currentFilename = "";
	/**
	 * When non-empty, this load is started by the saver receiver as soon as the running save ends,
	 * whether that save succeeded, was cancelled or failed.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Compared with lastChangeTime by hasChanged. It is set only when a SAVED broadcast matches
	 * savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Set on every item status change and on each completed load. Example: a change at 1000 ms
	 * after a save at 900 ms means unsaved work.
	 */
	private long lastChangeTime;
	/**
	 * Name of the file a saver is working on; empty when none is. It blocks a second saver for the
	 * same name until the saver receiver clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the file a loader is working on; empty when none is. startLoad uses it to skip
	 * duplicate loads, and the loader receiver only reports outcomes that match it.
	 */
	private String loadingFilename;
	/**
	 * Number of downloads holding the foreground notification. It never drops below zero because
	 * releaseDownload clamps it there.
	 */
	private int activeDownloads;
	/**
	 * URLs handed to the downloader and not yet finished. Each release path resets the set to null
	 * once it is empty, so isPending's null check also covers the empty case.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheRequest.StatusListener controllerListener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns a delete result from the map into a DELETED broadcast or an ERROR broadcast that
	 * carries the localized message and the path.
	 */
	private AudioCacheMap.CacheListener cacheCallback = new AudioCacheMap.CacheListener() {
		@Override
		public final void onFileDeleted(String filename, String path, boolean deleted) {
			if (deleted) {
				sendDeleted(filename, path);
			}
			else {
				sendErrorMessage(
					filename,
					getString(R.string.unable_to_delete_file, path)
				);
			}
		}
	};

	/**
	 * The map every CacheRequest method works on. It is replaced by setCurrentFile and by the
	 * loader receiver, and set to null in onDestroy, so readers copy it to a local before checking
	 * for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

	/**
	 * Attached to each map that becomes current. It stamps lastChangeTime so hasChanged sees
	 * unsaved edits, then broadcasts the state name and key.
	 */
	private CacheRequest.StatusListener statusListener = new CacheRequest.StatusListener() {
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			final AudioCacheService thisService = AudioCacheService.this;
			final Intent intent = new Intent();
			intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.STATUS", status.name());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.FILE", key);
			thisService.broadcastManager.sendBroadcast(intent);
			// Read once into a local so the null check and the call see the same listener.
			final CacheRequest.StatusListener listener = controllerListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Builds a single builder on the audio_cache channel and reuses it for the first foreground
	 * notification and for every progress update. Because of setOnlyAlertOnce, the later updates
	 * stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Starts a save of the current map under the given name.
	 */
	private void saveFile(final String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * ArraySet ignores duplicates, so a URL added by download and again by the DOWNLOADING
	 * broadcast is held only once.
	 */
	private void trackPending(final String filename) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(filename);
	}

	/**
	 * Ends one counted download. When the last one ends, the count is clamped at zero, pending
	 * changes are saved and the notification is removed.
	 */
	private void releaseDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			// Runs only when the last counted download ends, so a batch of downloads leads to at
			// most one save, and only if something changed.
			saveCurrent();
			stopForeground(true);
		}
	}

	/**
	 * Ignores null or empty keys. A null cache removes the key's entry instead of storing it.
	 */
	public static void putCache(final String key, final AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(key, cache);
				}
				else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty key, before anything has been registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCache(final String key) {
		if (key != null && key.length() > 0) {
			if (caches != null) {
				return caches.get(key);
			}
		}
		return null;
	}

	/**
	 * Starts a saver for the current file only when a change is newer than the last confirmed
	 * save. startSaver also ignores an empty currentFilename.
	 */
	private void saveCurrent() {
		if (hasChanged()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Writes a notfound_ flag for this file into the private AudioCacheService preferences.
	 * ensureLoaded reads the flag and never merges a flagged file again. apply writes
	 * asynchronously, and empty names are ignored.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting the saver, because the intent carries
	 * only the name. While a save of the same name is still running, a second request is dropped
	 * rather than queued.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFilename)) {
				final Intent i = new Intent(this, AudioCacheSaver.class);
				putCache(filename, cache);
				i.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	/**
	 * Compares millisecond stamps. With a change at 2000 and a save at 2500 the result is false; a
	 * later change at 3000 makes it true.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * If no map is registered for the name, an empty map is registered and a loader is started.
	 * When the loader reports LOADED for the current name, the receiver calls this again with
	 * callbacks true. If the registry then holds a different map, the entries of the map being
	 * replaced are merged into it. currentFilename is set on both paths.
	 */
	private void setCurrentFile(final String filename, final boolean callbacks) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(cacheCallback);
			cacheMap.statusListener = statusListener;
			putCache(filename, cacheMap);
			startLoad(filename);
		}
		else {
			// Rebinds the listeners so that delete results and status changes from the adopted map
			// reach this service.
			cache.callback = cacheCallback;
			cache.statusListener = statusListener;
			if (callbacks) {
				//merge the map being replaced into the stored one
				final AudioCacheMap previous = cacheMap;
				if (previous != null && cache != previous) {
					cache.mergeFrom(previous);
				}
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}
	/**
	 * Skips the load when a loader for the same name is already running. It also clears a matching
	 * pending load so that load is not started a second time after a save ends.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(i);
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename = "";
				}
			}
		}
	}
	/**
	 * Forwards to the current map and does nothing when there is none.
	 */
	@Override
	public final void setProgress2(final String key, final int percent) {
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setProgress(key, percent);
		}
	}
	/**
	 * Sets the state in the current map, which reports the change through statusListener.
	 */
	@Override
	public final void setItemStatus(final String key, final CacheItem.CacheState status) {
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message.
	 */
	final void sendError() {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast that carries both the file and the message.
	 */
	final void sendErrorMessage(final String filename, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDownloaded(final String fromUrl,  final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(final String fromUrl,  final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
		intent.putExtra("com.fenvanix.vancouvercanada.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Pinning maps directly onto the map's downloaded flag.
	 */
	public final void setPinned(final String fromUrl, final boolean pinned) {
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUrl, pinned);
		}
	}

	/**
	 * Returns true when the URL is already pending, is served from the cache, or was handed to
	 * FileDownloader. It returns false when there is no map, the URL is empty, or the device is
	 * offline.
	 */
	public final boolean download(final String fromUrl, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// An already pending URL returns before the counter is raised, so a repeated request adds
		// no second count.
		if (isPending(fromUrl)) {
			return true;
		}
		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Every path past this point has raised the count and entered the foreground. The
		// already-cached and no-network returns lower it again at once; otherwise only completion
		// broadcasts lower it, and they clamp it at zero.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			if (fromUrl != null && fromUrl.length() > 0) {
				// A cache hit needs both the map entry and the file on disk. If the file was
				// removed, the URL is downloaded again.
				if (!overwrite && cacheMap.isCached(fromUrl)) {
					final String cachedPath = cacheMap.getLocalPath(fromUrl);
					if (new File(cachedPath).exists()) {
						cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.TO_PATH", cachedPath);
						broadcastManager.sendBroadcast(intent);
						releaseDownload();
						return true;
					}
				}
				if (NetworkState.isOnline()) {
					cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
					// The result of mkdirs is ignored. It returns false for a directory that
					// already exists, too.
					final File dirs = new File(cacheMap.getDirectory());
					//noinspection ResultOfMethodCallIgnored
					dirs.mkdirs();
					// The path is stored first so that TO_PATH reads back the value the map now
					// holds.
					final String localPath = cacheMap.makeLocalPath(fromUrl);
					cacheMap.setLocalPath(fromUrl, localPath);
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TO_PATH", cacheMap.getLocalPath(fromUrl));
					// The downloader is asked for audio content and given text/html as a type to
					// refuse.
					intent.putExtra("com.fenvanix.vancouvercanada.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", autoplay);
					// Tags the request with the file that is current now. If the user switches
					// files before the download finishes, the receiver routes the result to the
					// updater instead.
					intent.putExtra("com.fenvanix.vancouvercanada.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.fenvanix.vancouvercanada.extra.OVERWRITE", false);
					ArrayList<String> rejectMime = new ArrayList<String>();
					rejectMime.add("text/html");
					intent.putStringArrayListExtra("com.fenvanix.vancouvercanada.extra.UNACCEPTABLE_MIME_TYPES", rejectMime);
					startService(intent);
					// The URL is tracked only after the service start, so isPending blocks repeats
					// from then on.
					trackPending(fromUrl);
					return true;
				}
			}
		}
		// Reached with no map, an empty URL, offline, or a cached entry whose file is missing and
		// no network. It undoes the count taken above.
		releaseDownload();
		return false;
	}
	
	/**
	 * Convenience form without overwrite or autoplay.
	 */
	public final boolean downloadFile(final String fromUrl) {
		return this.download(fromUrl, false, false, null);
	}

	/**
	 * Passing the current name does nothing. If a named file is current, its map is registered and
	 * saved before switching without a merge. If no name was current yet, the switch merges the
	 * unnamed map into the stored one. A null filename throws.
	 */
	public final void selectFile(final String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					putCache(currentFilename, cacheMap);
					saveFile(currentFilename);
				}
				else {
					setCurrentFile(filename, true);
					return;
				}
			}
			setCurrentFile(filename, false);
		}
	}
	/**
	 * True only for URLs handed to the downloader or reported as DOWNLOADING and not yet finished.
	 */
	final boolean isPending(final String fromUrl) {
		return (pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl));
	}
	/**
	 * Starts a merge-and-delete load for another file unless its notfound_ flag is set. The loader
	 * receiver then folds the current entries into that file's map, adopts the result, deletes the
	 * file, and flags it. The current file is never loaded this way.
	 */
	public final void ensureLoaded(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFilename)) {
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

		/**
		 * Only QUEUED or DOWNLOADING entries are cancelled. The counter is released later, when
		 * the downloader's CANCELLED broadcast arrives, not here.
		 */
		@Override
		public final void cancelDownload(final String fromUrl) {
			final AudioCacheMap cacheMap = this.cacheMap;
			if (cacheMap != null) {
				if (fromUrl != null && fromUrl.length() > 0) {
					CacheItem.CacheState status = cacheMap.getStatus(fromUrl);
					if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
						final Intent intent = new Intent("com.fenvanix.vancouvercanada.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.TIMESTAMP", System.currentTimeMillis());
						intent.putExtra("com.fenvanix.vancouvercanada.extra.AUDIO_CACHE_FILENAME", currentFilename);
						startService(intent);
					}
				}
			}
		}

		/**
		 * Returns true for any cached URL, even when the file was already gone. It returns false
		 * for an empty URL, when offline, or when the URL is not cached. The file is deleted on a
		 * background task, and the callback updates whatever map is current when the deletion
		 * finishes.
		 */
		@Override
		public final boolean deleteFile(final String fromUrl) {
			final AudioCacheMap cacheMap = this.cacheMap;
			if (cacheMap != null) {
				if (fromUrl != null && fromUrl.length() > 0 && NetworkState.isOnline()) {
					if (cacheMap.isCached(fromUrl)) {
						final String localPath = cacheMap.getLocalPath(fromUrl);
						if (localPath != null && localPath.length() > 0) {
							if (new File(localPath).exists()) {
								//noinspection deprecation
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onResult(final boolean deleted) {
										if (deleted) {
											AudioCacheService.this.cacheMap.setDownloaded(fromUrl, false);
											AudioCacheService.this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
											sendDeleted(fromUrl, localPath);
										}
										else {
											sendErrorMessage(
												fromUrl,
												getString(R.string.unable_to_delete_file, localPath)
											);
										}
									}
								}).execute(localPath);
								return true;
							}
							else {
								// The file is already missing, so only the flags are reset and no
								// DELETED broadcast is sent.
								cacheMap.setDownloaded(fromUrl, false);
								cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Each bind gets a fresh binder wrapping this service.
		 */
		@Override
		public IBinder onBind(Intent intent) {
			return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
		}

		/**
		 * Returns CacheItem.empty() rather than null when no map is set.
		 */
		@Override
		public final CacheItem getItem(final String key) {
			final AudioCacheMap cacheMap = this.cacheMap;
			return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
		}

		@Override
		public final boolean isDownloaded(final String key) {
			final AudioCacheMap cacheMap = this.cacheMap;
			return cacheMap != null && cacheMap.isDownloaded(key);
		}

		@Override
		public final boolean isCached(final String key) {
			final AudioCacheMap cacheMap = this.cacheMap;
			return cacheMap != null && cacheMap.isCached(key);
		}

		/**
		 * Returns an empty string rather than null when there is no map.
		 */
		@Override
		public final String getLocalPath(final String key) {
			final AudioCacheMap cacheMap = this.cacheMap;
			return cacheMap != null ? cacheMap.getLocalPath(key) : "";
		}

	/**
	 * Creates the low-importance audio_cache channel on Android 8 and later, which the foreground
	 * notification requires. It then registers each receiver once; onDestroy unregisters them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationManager = notificationManager;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Makes sure the current map is not the shared EMPTY instance before a listener is
		// attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheCallback);
		}
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenvanix.vancouvercanada.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenvanix.vancouvercanada.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenvanix.vancouvercanada.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenvanix.vancouvercanada.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears the save guard so a save left over from a previous instance does not
				// block new saves.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Clears the load guard for the same reason as the save guard.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Returns START_NOT_STICKY, so a killed service is not restarted with a null intent. START and
	 * SET_ITEM only make sure the service is running.
	 */
	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		int flag = START_NOT_STICKY;
		String action = intent.getAction();
		if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.START")) {
		}
		else if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file, if one is set.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save happens only when hasChanged reports an edit newer
			// than the last save.
			if (!intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.ONLY_IF_CHANGED", false)) {
				saveFile(filename);
			}
			else {
				if (hasChanged()) {
					saveFile(filename);
				}
			}
		}
		else if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoad(filename);
		}
		else if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD")) {
			download(
					intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI"),
					intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.fenvanix.vancouvercanada.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI"));
		}
		return flag;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true makes Android call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The receivers are unregistered before saveCurrent, so this instance never handles the
	 * outcome of that last save. Listeners are cleared because the map can stay reachable through
	 * the static registry.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.callback = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Ignores results for any name other than savingFilename. All three outcomes clear the guard
	 * and start a pending load. Only SAVED stamps lastSaveTime, so after a cancel or an error
	 * hasChanged still reports the changes as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fenvanix.vancouvercanada.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles normal loads and merge-and-delete loads, which are started by ensureLoaded. Normal
	 * outcomes count only when they match the file being loaded or the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.MERGE_AND_DELETE", false)) {
						boolean loaded = false;
						// Example: with "a" current, ensureLoaded("b") registers b's map. Here a's
						// entries are merged into it, the map becomes current and is registered as
						// "a", the stored "b" file is deleted and flagged, and the "b" registry
						// entry is removed.
						if (filename != null && filename.length() > 0 && !(filename.equals(currentFilename))) {
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.callback = cacheCallback;
								cache.statusListener = statusListener;
								final AudioCacheMap previous = cacheMap;
								if (cache != previous && previous != null) {
									cache.mergeFrom(previous);
								}
								cacheMap = cache;
								// Registering the merged map under the current name makes the next
								// save write it to the current file.
								putCache(currentFilename, cacheMap);
								// The loaded file lives in the app's private files directory. The
								// result of deleting it is ignored.
								final File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									//noinspection deprecation
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(final boolean deleted) {
										}
									}).execute(path);
								}
								// Flagged even if the deletion fails, so ensureLoaded will not
								// merge the same file twice.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									final Map<String, AudioCacheMap> caches = AudioCacheService.caches;
									if (caches != null) {
										caches.remove(filename);
									}
								}
								loaded = true;
							}
						}
						if (loaded) {
							// Counts as a change, so releaseDownload or onDestroy will save the
							// merged entries.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				// In merge mode a missing file is just flagged so it is not tried again. In normal
				// mode only the awaited load produces an ERROR broadcast.
				if (intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FILENAME");
				// Errors from merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						sendError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each branch acts when the result was started for the current file or the URL is already
	 * marked downloaded in the current map. A null cacheMap would throw here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.AUDIO_CACHE_FILENAME");
			//whether the download was started for the currently selected cache file
			final boolean canModifyCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
			if ("com.fenvanix.vancouvercanada.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (canModifyCache || cacheMap.isDownloaded(fromUrl)) {
						final String toPath = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.TO_PATH");
						cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
						trackPending(fromUrl);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", fromUrl);
						downloadingIntent.putExtra("com.fenvanix.vancouvercanada.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.fenvanix.vancouvercanada.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (canModifyCache || cacheMap.isDownloaded(fromUrl)) {
						final String toPath = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.TO_PATH");
						cacheMap.setDownloaded(fromUrl, true);
						cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ce) {
								}
							}
						}
						// Equivalent to canModifyCache || isPending(fromUrl). Example: tagged "a"
						// while "b" is current and the URL is not pending gives false, so the
						// counter is not released twice.
						final boolean active = !(!canModifyCache && !isPending(fromUrl));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						sendDownloaded(fromUrl, toPath);
						if (active) {
							releaseDownload();
						}
					}
					// A download started for a file that is no longer current is recorded in that
					// file by AudioCacheUpdater. Its SAVED broadcast then releases the count if
					// the URL is still pending.
					if (!canModifyCache) {
						String path = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.TO_PATH");
						if (cacheFilename != null && ! cacheFilename.isEmpty() && fromUrl != null && ! fromUrl.isEmpty() && path != null && ! path.isEmpty()) {
							Intent updaterIntent = new Intent("com.fenvanix.vancouvercanada.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies all downloader extras so the autoplay flag and
								// PendingIntent travel with the update request.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.fenvanix.vancouvercanada.extra.KEY", fromUrl);
							updaterIntent.putExtra("com.fenvanix.vancouvercanada.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (canModifyCache || cacheMap.isDownloaded(fromUrl)) {
						long progressBytes = intent.getLongExtra("com.fenvanix.vancouvercanada.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.fenvanix.vancouvercanada.extra.TOTAL_BYTES", 0);
						// Shows only the last path segment. "/sdcard/a/song.mp3" becomes
						// "song.mp3"; a path with no separator is shown whole.
						String fileName = "";
						String toPath = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.TO_PATH");
						if (toPath != null) {
							fileName = toPath;
							int sep = toPath.lastIndexOf('/');
							if (sep < 0) {
								sep = toPath.lastIndexOf('\\');
							}
							if (sep >= 0) {
								fileName = toPath.substring(sep + 1);
							}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (canModifyCache || cacheMap.isDownloaded(fromUrl)) {
						cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
						// Releases only a download this service counted, either one started for
						// the current file or one still pending.
						if (canModifyCache || isPending(fromUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							releaseDownload();
						}
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (canModifyCache || cacheMap.isDownloaded(fromUrl)) {
						cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
						// A non-empty message is placed in the FILE extra. Otherwise the generic
						// error is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.fenvanix.vancouvercanada.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.fenvanix.vancouvercanada.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else {
							sendError();
						}
						if (canModifyCache || isPending(fromUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							releaseDownload();
						}
					}
				}
			}
		}
	}
	/**
	 * Handles outcomes from AudioCacheUpdater for downloads whose file was not current. Only SAVED
	 * runs autoplay and broadcasts DOWNLOADED. CANCELLED and ERROR only end the pending entry and
	 * release the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.PATH");
					if (intent.getBooleanExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					// Checked before the URL is removed from the set. A URL that is not pending
					// was not counted, so it releases nothing.
					final boolean active = isPending(key);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					}
					sendDownloaded(key, path);
					if (active) {
						releaseDownload();
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled update releases the count without any broadcast.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownload();
					}
				}
			}
			else if ("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.KEY");
				if (key != null && key.length() > 0) {
					// A failed update releases the count without any ERROR broadcast.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownload();
					}
				}
			}
		}
	}

}
