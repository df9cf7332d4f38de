package com.fenvanix.vancouvercanada;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. Built from a station's resource
 * arrays or expanded by a playlist manager (PlaylistExpander), and saved and loaded as JSON (PlaylistLoader).
 */
public class Playlist {
	/** The owner activity's class name, and the playlist's key path: together they are its identity. */
	public String id, name;
	/** The folder that asset items are read from. */
	public String folder;
	public String description, author, creator, info;
	/**
	 * Either may be null when loaded from JSON. step then plays in order and stops at both ends.
	 */
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; getCurrentItem is then null.
	 */
	private int currentIndex = -1;
	/** The shuffle order: item indexes in playing order, made when the shuffle mode is first used. */
	private List<Integer> order;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's press, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	Playlist() {
	}

	/** Whether the track arrays hold an entry that must be expanded (fetched) before it can play. */
	public static boolean isExpandable(Context c, int trackTypesResId, int filesResId) {
		String[] types = c.getResources().getStringArray(trackTypesResId);
		String[] files = c.getResources().getStringArray(filesResId);
		// Only positions present in both arrays are checked; the extra entries of the longer one
		// are ignored.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare: playlists hold all their state themselves. */
	public static void ensureInitialized() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		// Not checked. With -1, a forward step goes to the first track in playing order. An index
		// past the end behaves as past the last track.
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public void previous() {
		step(-1);
	}

	/** Moves to the next track; at the end of a track, repeat ONE_TRACK plays the same one again. */
	public void advance(AdvanceReason r) {
		// Only the end of a track repeats it; a user's press still moves on. Without a valid
		// current track it steps as usual.
		if (repeatMode == RepeatMode.ONE_TRACK && r != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return;
		}
		step(1);
	}

	/** One step in playing order; past either end it wraps with ALL_TRACKS and otherwise stays. */
	private void step(int direction) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		boolean shuffle = shuffleMode == ShuffleMode.SHUFFLE;
		if (!shuffle) {
			// Leaving shuffle drops the order, so turning shuffle on again makes a new one.
			order = null;
		} else if (order == null || order.size() != n) {
			order = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) {
				order.add(i);
			}
			Collections.shuffle(order);
			if (isValidIndex(currentIndex)) {
				order.remove(Integer.valueOf(currentIndex));
				order.add(0, currentIndex);
			}
		}
		// In shuffle, this is the current index's place in order. E.g. order [2,0,3,1] at track 3
		// gives 2+1=3, so track 1 plays next. With no current track indexOf gives -1, so a forward
		// step starts at order's first entry.
		int position = (shuffle ? order.indexOf(currentIndex) : currentIndex) + direction;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			// E.g. five items at position 4: forward gives 5, which wraps to 0. Backward from 0
			// wraps to 4.
			position = direction > 0 ? 0 : n - 1;
		}
		currentIndex = shuffle ? order.get(position) : position;
	}

	/** The same playlist by identity (owner and key), not necessarily the same object. */
	public boolean isSamePlaylist(Playlist other) {
		// Two null ids or names count as equal.
		return other != null && equal(id, other.id) && equal(name, other.name);
	}

	/** The very same object. */
	public boolean matches(Object other) {
		return this == other;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Builds a playlist from the resource arrays, or expands remote playlists (.pls, .m3u) into their tracks. */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Matches lines like "File2=x", "Title2=y" and "Length2=-1" in any case. The number ties
		 * the three keys to one entry.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");
		/**
		 * Group 1 is the length, group 2 the text after the first comma. E.g. "#EXTINF:-1
		 * tvg,News" gives -1 and "News".
		 */
		private static final Pattern EXTINF = Pattern.compile("(?i)#EXTINF:\\s*(-?\\d+)[^,]*,?(.*)");

		public String path, id, description, author, creator, info;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started, running, cancelled, failed;

		public PlaylistExpander(Context c) {
			// The context's class name, matching Playlist.id as the owner activity when the
			// context is one.
			id = c.getClass().getName();
		}

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		public PlaylistExpander withResources(Context c, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			String[] files = c.getResources().getStringArray(filesResId);
			String[] titles = c.getResources().getStringArray(titlesResId);
			String[] descriptions = c.getResources().getStringArray(descriptionsResId);
			String[] types = c.getResources().getStringArray(trackTypesResId);
			// The count follows files; titles, descriptions and types must be at least as long, or
			// this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds one item per entry, and for an expandable entry the tracks of the playlist it names, with the
		 * entry's title and description standing in for what that playlist leaves out.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				// A cancel stops before the next entry. A failed fetch ends the whole expansion;
				// the items already added stay, but build then returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						fetch(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void fetch(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 fails the whole expansion.
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// per entry: file, title, length (a negative length is a live stream)
				TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				String[] extinf = null;
				boolean pls = false;
				String line;
				while ((line = in.readLine()) != null && !cancelled) {
					line = line.trim();
					Matcher entryLine = PLS_LINE.matcher(line);
					Matcher info = EXTINF.matcher(line);
					// A "[playlist]" line switches to PLS for the rest of the file. Lines before
					// it were read as M3U and stay.
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls && entryLine.matches()) {
						// Keyed by the entry number, so File, Title and Length may come in any
						// order. The TreeMap yields entries by number, e.g. File2 before File10.
						String[] entry = entries.get(Integer.valueOf(entryLine.group(2)));
						if (entry == null) {
							entry = new String[3];
							entries.put(Integer.valueOf(entryLine.group(2)), entry);
						}
						String key = entryLine.group(1).toLowerCase(Locale.US);
						entry[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = entryLine.group(3).trim();
					} else if (!pls && info.matches()) {
						// Applies to the next non-comment line; a second #EXTINF before that line
						// replaces the first.
						extinf = new String[] {null, info.group(2).trim(), info.group(1)};
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// Without an #EXTINF the entry has no title and no length, so it counts as
						// live.
						String[] entry = extinf != null ? extinf : new String[3];
						entry[0] = line;
						// M3U entries are numbered 1, 2, 3 in file order.
						entries.put(entries.size() + 1, entry);
						extinf = null;
					}
				}
				for (String[] entry : entries.values()) {
					// A PLS entry with a Title or Length but no File is skipped.
					if (entry[0] == null) {
						continue;
					}
					// No length counts as live: "-1" is live and "215" is a file. A non-numeric
					// length fails the whole expansion.
					boolean live = entry[2] == null || Integer.parseInt(entry[2].trim()) < 0;
					// A missing or empty title takes the resource entry's title. The description
					// is always the resource entry's.
					items.add(new AudioItem(entry[0], entry[1] == null || entry[1].isEmpty() ? title : entry[1],
							description, live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.FILE));
				}
			} catch (NumberFormatException e) {
				throw new IOException("Bad length in " + url, e);
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			// name and folder both take the path.
			playlist.name = path;
			playlist.folder = path;
			playlist.description = description;
			playlist.author = author;
			playlist.creator = creator;
			playlist.info = info;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copied, so a second build gives a separate list holding the same AudioItem objects.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}
	}

	/** Saves a playlist to, and loads one from, a JSON file in the app's files, with the time it was saved. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Public and volatile: another thread may set CANCELLED, which load and save check between
		 * steps.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a file that does not parse sets FAILED. */
		public void load(Context c, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = c.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					// A cancel stops reading between buffers. Nothing is parsed then, and the
					// state stays CANCELLED.
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp field takes the file's modification time.
				timestamp = json.has("timestamp") ? json.getLong("timestamp") : c.getFileStreamPath(filename).lastModified();
				playlist = fromJson(json);
				end(LoaderState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				end(LoaderState.FAILED);
			} catch (IOException e) {
				// The state is set before the exception goes on, so the caller sees FAILED.
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public void save(Context c, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			try {
				// The saved time is kept here as well as written to the file.
				timestamp = System.currentTimeMillis();
				byte[] bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces any file already there.
				OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public Playlist getPlaylist(Context c) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/** Starts unless cancelled already. */
		private synchronized boolean begin() {
			// A finished or failed loader can begin again; only CANCELLED is final.
			if (isCancelled()) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		/** Ends unless cancelled meanwhile: a cancel stays. */
		private synchronized void end(LoaderState s) {
			if (!isCancelled()) {
				state = s;
			}
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("type", item.type == null ? null : item.type.name()));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
					.put("folder", p.folder).put("description", p.description).put("author", p.author)
					.put("creator", p.creator).put("info", p.info)
					.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name())
					.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name())
					.put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.name = string(json, "name");
			p.folder = string(json, "folder");
			p.description = string(json, "description");
			p.author = string(json, "author");
			p.creator = string(json, "creator");
			p.info = string(json, "info");
			p.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
			// -1, no current track, when the field is missing.
			p.currentIndex = json.optInt("currentIndex", -1);
			// items is required: a file without it fails to load.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
						AudioItem.TrackType.parse(string(o, "type")));
				item.artist = string(o, "artist");
				item.album = string(o, "album");
				item.year = string(o, "year");
				p.items.add(item);
			}
			return p;
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// A JSON null or a missing key gives null. Other values come back as strings, e.g. the
			// number 2001 as "2001".
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}
