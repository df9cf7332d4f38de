package com.fenvanix.vancouvercanada;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's items by key (the URL of the audio). A map is shared between the cache service and the
 * loader, saver and updater threads, so its methods are synchronized. It is saved as JSON.
 */
public class AudioCacheMap {
	public interface CacheListener {
		void onFileDeleted(String filename, String path, boolean deleted);
	}

	/**
	 * One shared instance: anything written to it is seen by every holder of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheRequest.StatusListener statusListener;
	public CacheListener callback;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(CacheListener callback) {
		this.callback = callback;
	}

	/**
	 * Creates the item on first use. Callers hold this map's lock, or own the map alone as
	 * fromJson does.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Takes in the other map's items; where both hold a key, the other map's item wins. */
	public void mergeFrom(AudioCacheMap other) {
		final Map<String, CacheItem> taken;
		// The other map is copied under its own lock and merged under this one afterwards. The two
		// locks are never held together, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			taken = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// Items are shared, not copied: both maps then hold the same CacheItem objects.
			items.putAll(taken);
		}
	}

	public synchronized void setProgress(String key, int percent) {
		obtain(key).progress = percent;
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			obtain(key).state = status;
		}
		// The listener is read once and called outside the lock, so it may call back into the map.
		// It may be null.
		final CacheRequest.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		// A missing key gives the state of CacheItem.empty().
		return getItem(key).state;
	}

	/** Marks the item's file as downloaded and kept (pinned), or not. */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).pinned = downloaded;
	}

	/** True when the map holds the key, whatever its state. */
	public synchronized boolean isDownloaded(String key) {
		// Any call that went through obtain, even setProgress, makes this true.
		return items.containsKey(key);
	}

	/** True when the item's download is kept. */
	public synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The stored path of a key; otherwise the argument taken as a file name, resolved in the cache
	 * directory unless it is already absolute.
	 */
	public synchronized String getLocalPath(String key) {
		final CacheItem item = items.get(key);
		// An empty stored fileName counts as none.
		if (item != null && item.fileName.length() > 0) {
			return item.fileName;
		}
		final File file = new File(key);
		// For example, "a.mp3" becomes "<directory>/a.mp3", while "/sdcard/a.mp3" is returned as
		// given.
		return file.isAbsolute() ? key : new File(getDirectory(), key).getPath();
	}

	public synchronized void setLocalPath(String key, String path) {
		obtain(key).fileName = path;
	}

	/** A path in the cache directory named after the URL's last segment, kept apart by the URL's hash. */
	public String makeLocalPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// Characters other than letters, digits, ".", "_" and "-" become "_". For example, a last
		// segment "my song.mp3" gives "_my_song.mp3", and no segment gives "".
		name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The name is the hex of url.hashCode() followed by the segment. For example, a hash of
		// 0x1f gives "1f_my_song.mp3".
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + name).getPath();
	}

	/** The app's folder on external storage, which needs no Context to find. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.fenvanix.vancouvercanada/files/audio_cache").getPath();
	}

	/**
	 * Synchronized so items cannot change while they are written out.
	 */
	synchronized JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("state", item.state.name())
					.put("pinned", item.pinned)
					.put("fileName", item.fileName)
					.put("progress", item.progress));
		}
		return json;
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject value = json.getJSONObject(key);
			final CacheItem item = map.obtain(key);
			// An unknown state name throws IllegalArgumentException, not JSONException. A missing
			// field throws JSONException.
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.pinned = value.getBoolean("pinned");
			item.fileName = value.getString("fileName");
			item.progress = value.getInt("progress");
		}
		return map;
	}
}
