/*
 * Drives AudioService the way its activities would. Each test starts the service with a play,
 * pause, stop, next or previous intent and lets the main looper run. It then checks the broadcasts
 * the service sent, its state and its foreground notification. setUp listens for five broadcast
 * actions and registers each of the three track URIs with Host.playsFile at TRACK_MILLIS. It then
 * builds a three-track playlist owned by OWNER and hands it to a new service. Time moves only
 * through elapse, which advances the main looper's clock.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Three files on RadioServer. setUp titles them A, B and C, so index 0 plays A and index 2
	 * plays C, and the text assertions below rely on that.
	 */
	private static final String[] URIS = {RadioServer.url("/files/a.mp3"), RadioServer.url("/files/b.mp3"),
			RadioServer.url("/files/c.mp3")};
	/**
	 * The length registered for every track. completionFollowsTheRepeatMode elapses exactly this
	 * long to reach a track's end.
	 */
	private static final int TRACK_MILLIS = 3000;
	/**
	 * The playlist id, and the activity class that the notification's content intent must open.
	 */
	private static final String OWNER = "com.fenvanix.vancouvercanada.Radio105939";
	/**
	 * Prefix of every action listened for; seen() prepends it to the action it matches.
	 */
	private static final String BROADCAST = "com.fenvanix.vancouvercanada.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the service broadcast, as the activities' AudioServiceReceiver gets it. */
	private List<Intent> received;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Registered before the service is created, so every broadcast from the first command on
		// ends up in received.
		received = Host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
				BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
		for (String uri : URIS) {
			Host.playsFile(uri, TRACK_MILLIS);
		}
		// Titles A, B and C, and the type file for each of the three tracks.
		playlist = new Playlist.PlaylistExpander(OWNER, "Radio105939/list")
				.expand(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"})
				.build();
		service = Host.service(AudioService.class);
		service.setPlaylist(playlist);
		service.playerType = 3;
		service.setAutoPlay(false);
	}

	/** The activities' PLAY, PAUSE, STOP, NEXT and PREVIOUS, started and handed to the service as Android would. */
	private void send(String action, int track) {
		// An explicit intent for the service's own class, which startService delivers to it.
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative track means the intent carries no TRACK_INDEX, as the pause, stop, next and
		// previous calls here use.
		if (track >= 0) {
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", track);
		}
		app.startService(intent);
		// The assertions right after send expect the command to have been handled already.
		Host.run();
	}

	/** The values of the broadcasts of this action, in order: the extra that the activities read from it. */
	private List<String> seen(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : received) {
			if (intent.getAction().equals(BROADCAST + action)) {
				// A broadcast without extras gives "", and a missing extra gives "null" through
				// String.valueOf, so each matching broadcast adds one entry. Callers that only
				// count broadcasts, as for TRACK_CHANGED, pass extra "".
				values.add(intent.getExtras() == null ? "" : String.valueOf(intent.getExtras().get(
						"com.fenvanix.vancouvercanada.extra." + extra)));
			}
		}
		return values;
	}

	private List<String> states() {
		return seen("STATE_CHANGED", "STATE");
	}

	private List<String> texts() {
		return seen("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
	}

	/**
	 * Moves the main looper's clock on by millis and runs whatever falls due in that time, such as
	 * the position updates.
	 */
	private static void elapse(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPreparesThenPlaysWithBroadcastsAndNotification() {
		// Track 1 is B, so the single text broadcast is B.
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(List.of("B"), texts());
		assertEquals(1, seen("TRACK_CHANGED", "").size());
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// Two seconds of play give three position broadcasts: 0 at the start, then one per elapsed
		// second, 1000 and 2000.
		elapse(2000);
		assertEquals(List.of("0", "1000", "2000"), seen("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(2000, service.getPosition());

		// The foreground notification's content intent must reopen the OWNER activity and flag
		// that it came from the notification.
		PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent intent = shadowOf(open).getSavedIntent();
		assertEquals(OWNER, intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseThenPlayResumesTheTrack() {
		send(service.getPlayAction(), 0);
		elapse(1000);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Another second passes while paused, yet the position stays at 1000.
		elapse(1000);
		assertEquals(1000, service.getPosition());
		// Playing again with the current index resumes the track rather than restarting it: the
		// position is still 1000.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void pauseWhilePreparingStops() {
		// A 500 ms preparation delay keeps the player preparing when the pause arrives, and the
		// service answers that with Stopped, not Paused.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 500));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		elapse(1000);
		assertEquals(List.of("Preparing", "Stopped"), states());
	}

	@Test
	public void stopEndsPlaybackAndTheForeground() {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);
		assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop the service has no track and reports position -1.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		// From A, two nexts reach C and a previous returns to B. Each move broadcasts the new
		// track's text.
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals(List.of("A", "B", "C", "B"), texts());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		// Each case holds the repeat mode, the starting track, the last state after that track
		// ends, and the text then broadcast (null for none). With OFF, C is the last track, so
		// playback stops. ONE_TRACK from A replays A, and ALL_TRACKS from C wraps to A.
		Object[][] cases = {{Playlist.RepeatMode.OFF, 2, "Stopped", null},
				{Playlist.RepeatMode.ONE_TRACK, 0, "Playing", "A"}, {Playlist.RepeatMode.ALL_TRACKS, 2, "Playing", "A"}};
		for (Object[] c : cases) {
			service.setRepeatMode((Playlist.RepeatMode) c[0]);
			send(service.getPlayAction(), (Integer) c[1]);
			// Cleared after play so that states() and texts() hold only what the track's
			// completion sent.
			received.clear();
			elapse(TRACK_MILLIS);
			List<String> states = states();
			assertEquals(c[0].toString(), c[2], states.get(states.size() - 1));
			assertEquals(c[0].toString(), c[3] == null ? List.of() : List.of(c[3]), texts());
			// Each case ends with a stop before the next case plays.
			send(service.getStopAction(), -1);
		}
	}

	@Test
	public void playerErrorBroadcastsErrorAndStops() {
		// A preparation delay of 0 and an error scheduled 500 ms into the track, so the player
		// reaches Playing before it fails.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
		failing.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), failing);
		send(service.getPlayAction(), 2);
		elapse(500);
		assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
		assertEquals(List.of("Unable to play C"), seen("ERROR", "ERROR_MESSAGE"));
		// ERROR must be the last broadcast, coming after the Stopped state.
		assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
	}

	@Test
	public void playOfAPlaylistTheServiceLacksLoadsItAndPlaysWhenTheManagerHandsItOver() throws Exception {
		// The playlist is saved to a file and taken from the service, so play has to get it back
		// through the PendingIntent in PLAYLIST_LOAD_INTENT.
		new Playlist.PlaylistLoader(playlist).save(app, "Radio105939_playlist.json");
		service.setPlaylist(null);
		Intent load = Radio105939_PlaylistManager.createLoadIntent(app, "Radio105939_playlist.json");
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", 2)
				.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", OWNER)
				.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", "Track C")
				.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		Host.run();
		// The TITLE extra is shown first, then C, the title at index 2 of the playlist the manager
		// hands over.
		assertEquals(List.of("Track C", "C"), texts());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(OWNER, service.getPlaylist().id);
		// Same id but a different instance, so the service's playlist came from the file, not from
		// setUp.
		assertNotSame(playlist, service.getPlaylist());
	}

	@Test
	public void blinkTimerTicksEveryHalfSecondUntilStopped() {
		int[] ticks = {0};
		// Calling start twice must not add a second schedule. At half-second ticks, one second
		// gives two ticks, and none come after stop.
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		timer.start();
		timer.start();
		elapse(1000);
		timer.stop();
		elapse(1000);
		assertEquals(2, ticks[0]);
	}
}
