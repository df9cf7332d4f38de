package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one: takes
 * that file's map (held or saved), marks the KEY downloaded at PATH and saves it. Broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.fenvanix.vancouvercanada.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and sends no broadcast.
		if (!"com.fenvanix.vancouvercanada.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result;
		try {
			// A map the service holds is changed in place, so the service sees the download too.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setLocalPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			// The path and pinned flag are set before the status, whose listener may read them.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		}
		catch (IOException | JSONException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.fenvanix.vancouvercanada.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the autoplay extras back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
