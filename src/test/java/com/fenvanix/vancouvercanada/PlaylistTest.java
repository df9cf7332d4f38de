/*
 * Checks Playlist's moves, its expansion and its saved file through PlaylistExpander and
 * PlaylistLoader. Each test builds a playlist, moves, expands or saves it, and compares indexes,
 * items or fields. The helpers playlist and moves keep the move tests short. Two tests fetch a
 * list over HTTP: one from RadioServer and one from a server created inside the test.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvanix.vancouvercanada.Playlist.AdvanceReason;
import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist's rules: moving under the shuffle and repeat modes, expandable tracks, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(ShuffleMode shuffle, RepeatMode repeat, String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "http://localhost:8000/files/" + i + ".mp3";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Radio/playlist");
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		return expander.expand(files, files, files, types).build();
	}

	/** The current index after each of the given number of moves, forwards (advance) or backwards (previous). */
	private static List<Integer> moves(Playlist p, int count, boolean forwards) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			if (forwards) {
				p.advance(AdvanceReason.MANUAL);
			} else {
				p.previous();
			}
			indexes.add(p.getCurrentIndex());
		}
		return indexes;
	}

	@Test
	public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
		Playlist p = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.OFF, "file", "file", "file");
		// The first advance gives 0, so a new playlist's current index lies before track 0. With
		// repeat off, advancing at track 2 or going back at track 0 leaves the index where it is.
		assertEquals(List.of(0, 1, 2, 2), moves(p, 4, true));
		assertEquals(List.of(1, 0, 0), moves(p, 3, false));
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, going back from 0 wraps to 2, and going forward from 2 wraps to 0.
		assertEquals(List.of(2, 1, 0, 2), moves(p, 4, false));
		assertEquals(List.of(0), moves(p, 1, true));
	}

	@Test
	public void repeatOneTrackReplaysOnlyAtTheEndOfATrack() {
		Playlist p = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK, "file", "file", "file");
		p.setCurrentIndex(1);
		// COMPLETED keeps track 1 under ONE_TRACK, while MANUAL moves on to 2.
		p.advance(AdvanceReason.COMPLETED);
		assertEquals(1, p.getCurrentIndex());
		p.advance(AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist p = playlist(ShuffleMode.SHUFFLE, RepeatMode.OFF, "file", "file", "file", "file", "file");
		// Starting at track 3, the start plus four advances must name all five tracks exactly
		// once.
		p.setCurrentIndex(3);
		List<Integer> order = moves(p, 4, true);
		order.add(0, 3);
		assertEquals(5, new HashSet<Integer>(order).size());
		// With repeat off, the shuffled order ends at its fifth track, and advancing there stays
		// put.
		assertEquals(order.get(4), moves(p, 1, true).get(0));
		// Going back retraces the order to its first track, 3, and stays there.
		assertEquals(List.of(order.get(3), order.get(2), order.get(1), 3, 3), moves(p, 5, false));
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, going back from the order's first track wraps to its last.
		assertEquals(order.get(4), moves(p, 1, false).get(0));
	}

	@Test
	public void isExpandableFindsTheStationsPlaylistTrack() {
		assertTrue(Playlist.isExpandable(Host.app(), R.array.Radio105939_track_types, R.array.Radio105939_track_files));
	}

	@Test
	public void expandingAMissingPlaylistFails() throws IOException {
		RadioServer.start();
		String[] missing = {RadioServer.url("/missing.pls")};
		// build gives null when the only track is a playlist that cannot be fetched.
		assertNull(new Playlist.PlaylistExpander("id", "path").expand(missing, missing, missing, new String[] {"playlist"}).build());
	}

	@Test
	public void expandReadsAnM3uPlaylist() throws IOException {
		// a one-file web server for this test: an M3U list with a timed file and an untimed stream
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path gets the same M3U body: an entry with an EXTINF duration and the title Song,
		// a blank line, then a URL with no EXTINF.
		server.createContext("/", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:120,Song\nhttp://localhost/a.mp3\n\nhttp://localhost/live\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The server was bound to port 0, so the system chose a free port, which is read back
			// here.
			String[] list = {"http://localhost:" + server.getAddress().getPort() + "/list.m3u"};
			Playlist p = new Playlist.PlaylistExpander("id", "path")
					.expand(list, new String[] {"Station"}, new String[] {""}, new String[] {"playlist"}).build();
			// Item 0 takes the EXTINF title and is not live. The bare URL after the blank line
			// becomes item 1, takes the station's title and is live.
			assertEquals(List.of("http://localhost/a.mp3", "Song", false, "http://localhost/live", "Station", true),
					List.of(p.getUri(0), p.getItem(0).title, p.getItem(0).type.isLive(), p.getUri(1), p.getItem(1).title,
							p.getItem(1).type.isLive()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void saveAndLoadKeepItemsModesAndTimestamp() throws IOException {
		Playlist p = playlist(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, "file", "live", "asset");
		p.setCurrentIndex(2);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(Host.app(), "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(Host.app(), "p.json");
		Playlist q = loader.getPlaylist(Host.app());
		// The timestamp written by save is the one that load reads back.
		assertEquals(saver.timestamp, loader.timestamp);
		// It counts as the same playlist, yet it is a separate object built from the file.
		assertTrue(q.isSamePlaylist(p) && q != p);
		assertEquals(List.of(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 2, 3), List.of(q.shuffleMode, q.repeatMode,
				q.getCurrentIndex(), q.size()));
		for (int i = 0; i < 3; i++) {
			assertEquals(List.of(p.getItem(i).uri, p.getItem(i).title, p.getItem(i).type),
					List.of(q.getItem(i).uri, q.getItem(i).title, q.getItem(i).type));
		}
	}
}
