/*
 * Starts each station's PlaylistManager, looked up by name from the station id, with LOAD, EXPAND
 * and CANCEL intents. It checks the broadcasts each one sends back, which names reduces to the
 * last action word plus the STATUS extra. The LOAD tests set the playlist file's timestamp through
 * write and json. The EXPAND tests pass Radio105939's resource arrays to every station and expect
 * the server's stream URI. The cancel test blocks the load on a named pipe so that the cancel
 * arrives while it reads.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist managers, driven by the intents that the station screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.fenvanix.vancouvercanada.";
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE = "Radio105939_playlist.json";
	/**
	 * One day in milliseconds, the max age passed with LOAD.
	 */
	private static final long DAY = 86400000L;

	@Before
	public void startServer() throws IOException {
		RadioServer.start();
	}

	@Test
	public void loadTellsFreshFromStaleAndMissing() throws IOException {
		List<Intent> got = listen("Radio105939");
		// No file exists yet, so the status is NOT_FOUND.
		Host.start(load("Radio105939", DAY));
		// Two days old is more than the one-day max age, so the status is STALE.
		write(System.currentTimeMillis() - 2 * DAY);
		Host.start(load("Radio105939", DAY));
		// One second old is within the max age, so the load succeeds.
		write(System.currentTimeMillis() - 1000);
		Host.start(load("Radio105939", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), names(got));
		assertEquals("Radio105939", Radio105939_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void expandFetchesTheStationsPlaylistAndSavesIt() {
		List<Intent> got = listen("Radio105939");
		// build gives a placeholder playlist carrying only the station id and folder, which EXPAND
		// replaces.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Radio105939", "Radio105939/radio_playlist");
		Radio105939_PlaylistManager.setCurrentPlaylist(placeholder.build());
		Host.start(expand("Radio105939"));
		Playlist expanded = Radio105939_PlaylistManager.getCurrentPlaylist();
		// Expansion yields one live item pointing at the station's stream.
		assertEquals(1, expanded.size());
		assertEquals(RadioServer.url("/Radio105939/stream"), expanded.getUri(0));
		assertTrue(expanded.getItem(0).type.isLive());

		// Reads the file that EXPAND saved, giving a new object that isSamePlaylist still matches.
		Host.start(load("Radio105939", DAY));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), names(got));
		Playlist loaded = Radio105939_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded));
		assertEquals(expanded.getUri(0), loaded.getUri(0));
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		List<Intent> got = listen("Radio105939");
		// a named pipe holds the load in its read until the test writes to it, after the cancel
		File pipe = Host.app().getFileStreamPath(FILE);
		pipe.getParentFile().mkdirs();
		// Made with the external mkfifo command, which must exit with status 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Host.deliver(load("Radio105939", DAY));
		// Both intents are delivered before idle runs anything.
		Host.deliver(intent("Radio105939", "CANCEL"));
		Thread writer = new Thread(() -> {
			try (OutputStream out = new FileOutputStream(pipe)) {
				out.write(json(System.currentTimeMillis()));
			} catch (IOException e) {
				// the load stopped reading
			}
		});
		// A daemon thread, so a writer still blocked on the pipe cannot keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		Host.idle();
		assertEquals(List.of("ERROR CANCELLED_LOADING"), names(got));
	}

	@Test
	public void expandWithoutAPlaylistIsAnError() {
		List<Intent> got = listen("Radio105939");
		// No current playlist, so EXPAND has nothing to expand.
		Radio105939_PlaylistManager.setCurrentPlaylist(null);
		Host.start(expand("Radio105939"));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), names(got));
	}

	@Test
	public void everyManagerLoadsExpandsAndSaves() throws IOException {
		// n from 38 to 72 covers 35 managers, Radio105938 to Radio105972.
		for (int n = 38; n <= 72; n++) {
			String station = "Radio1059" + n;
			List<Intent> got = listen(station);
			// Seeds the file with a placeholder so that LOAD succeeds before EXPAND.
			new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(station, station + "/radio_playlist").build())
					.save(Host.app(), FILE);
			Host.start(load(station, DAY));
			Host.start(expand(station));
			assertEquals(station, List.of("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.load(Host.app(), FILE);
			// Every station was expanded with Radio105939's arrays, so each saved playlist points
			// at Radio105939's stream.
			assertEquals(station, RadioServer.url("/Radio105939/stream"), saved.getPlaylist(Host.app()).getUri(0));
		}
	}

	@Test
	public void everyManagerReportsAFileThatDoesNotParse() throws IOException {
		for (int n = 38; n <= 72; n++) {
			String station = "Radio1059" + n;
			List<Intent> got = listen(station);
			// Mode 0 overwrites any file left by the previous station.
			try (OutputStream out = Host.app().openFileOutput(FILE, 0)) {
				out.write("not json".getBytes(StandardCharsets.UTF_8));
			}
			Host.start(load(station, DAY));
			assertEquals(station, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), names(got));
		}
	}

	private static Intent intent(String station, String action) {
		try {
			return new Intent(APP + station + ".PlaylistManager.action." + action, null, Host.app(),
					Class.forName(APP + station + "_PlaylistManager"));
		} catch (ClassNotFoundException e) {
			// A station with no manager class fails the test.
			throw new AssertionError(e);
		}
	}

	private static Intent load(String station, long maxAge) {
		return intent(station, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** EXPAND as the station screens send it, with Radio105939's track arrays. */
	private static Intent expand(String station) {
		return intent(station, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio105939_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio105939_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio105939_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio105939_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static List<Intent> listen(String station) {
		String prefix = APP + station + ".PlaylistManager.broadcast.";
		return Host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
				prefix + "PLAYLIST_SAVED", prefix + "ERROR");
	}

	/** Each broadcast's last action word, with the status it carries. */
	private static List<String> names(List<Intent> broadcasts) {
		List<String> names = new ArrayList<String>();
		for (Intent b : broadcasts) {
			// For example, action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
			// "PLAYLIST_NOT_LOADED STALE".
			String status = b.getStringExtra(EXTRA + "STATUS");
			names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
		}
		return names;
	}

	private static byte[] json(long timestamp) {
		// The smallest playlist JSON: a timestamp, an id and no items.
		return ("{\"timestamp\":" + timestamp + ",\"id\":\"Radio105939\",\"items\":[]}").getBytes(StandardCharsets.UTF_8);
	}

	private static void write(long timestamp) throws IOException {
		try (OutputStream out = Host.app().openFileOutput(FILE, 0)) {
			out.write(json(timestamp));
		}
	}
}
