package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
	private static final String[] URIS = {RadioServer.url("/files/a.mp3"), RadioServer.url("/files/b.mp3"),
			RadioServer.url("/files/c.mp3")};
	private static final int TRACK_MILLIS = 3000;
	private static final String OWNER = "com.fenvanix.vancouvercanada.Radio105939";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the service broadcast: "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED A" ... */
	private final List<String> seen = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.fenvanix.vancouvercanada.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				Object extra = intent.getExtras() == null ? "" : intent.getExtras().get("com.fenvanix.vancouvercanada.extra."
						+ (action.equals("STATE_CHANGED") ? "STATE" : action.equals("ERROR") ? "ERROR_MESSAGE"
						: action.equals("POSITION_CHANGED") ? "SEEK_POSITION" : "NOW_PLAYING_TEXT"));
				seen.add(action + " " + (extra == null ? "" : extra));
			}
		}, filter);
		for (String uri : URIS) {
			Host.playsFile(uri, TRACK_MILLIS);
		}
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
		Intent intent = new Intent(action, null, app, service.getClass());
		if (track >= 0) {
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", track);
		}
		app.startService(intent);
		Host.run();
	}

	private List<String> seen(String action) {
		List<String> values = new ArrayList<String>();
		for (String s : seen) {
			if (s.startsWith(action + " ")) {
				values.add(s.substring(action.length() + 1));
			}
		}
		return values;
	}

	private static void elapse(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPreparesThenPlaysWithBroadcastsAndNotification() {
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Preparing", "Playing"), seen("STATE_CHANGED"));
		assertEquals(List.of("B"), seen("NOW_PLAYING_TEXT_CHANGED"));
		assertEquals(1, seen("TRACK_CHANGED").size());
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		elapse(2000);
		assertEquals(List.of("0", "1000", "2000"), seen("POSITION_CHANGED"));
		assertEquals(2000, service.getPosition());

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
		elapse(1000);
		assertEquals(1000, service.getPosition());
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), seen("STATE_CHANGED"));
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void pauseWhilePreparingStops() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 500));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		elapse(1000);
		assertEquals(List.of("Preparing", "Stopped"), seen("STATE_CHANGED"));
	}

	@Test
	public void stopEndsPlaybackAndTheForeground() {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);
		assertEquals(List.of("Preparing", "Playing", "Stopped"), seen("STATE_CHANGED"));
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals(List.of("A", "B", "C", "B"), seen("NOW_PLAYING_TEXT_CHANGED"));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		Object[][] cases = {{Playlist.RepeatMode.OFF, 2, "Stopped", null},
				{Playlist.RepeatMode.ONE_TRACK, 0, "Playing", "A"}, {Playlist.RepeatMode.ALL_TRACKS, 2, "Playing", "A"}};
		for (Object[] c : cases) {
			service.setRepeatMode((Playlist.RepeatMode) c[0]);
			send(service.getPlayAction(), (Integer) c[1]);
			seen.clear();
			elapse(TRACK_MILLIS);
			List<String> states = seen("STATE_CHANGED");
			assertEquals(c[0].toString(), c[2], states.get(states.size() - 1));
			assertEquals(c[0].toString(), c[3] == null ? List.of() : List.of(c[3]), seen("NOW_PLAYING_TEXT_CHANGED"));
			send(service.getStopAction(), -1);
		}
	}

	@Test
	public void playerErrorBroadcastsErrorAndStops() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
		failing.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), failing);
		send(service.getPlayAction(), 2);
		elapse(500);
		assertEquals(List.of("Preparing", "Playing", "Stopped"), seen("STATE_CHANGED"));
		assertEquals(List.of("Unable to play C"), seen("ERROR"));
		assertTrue(seen.get(seen.size() - 1).startsWith("ERROR"));
	}

	@Test
	public void blinkTimerTicksEveryHalfSecondUntilStopped() {
		int[] ticks = {0};
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		timer.start();
		timer.start();
		elapse(1000);
		timer.stop();
		elapse(1000);
		assertEquals(2, ticks[0]);
	}
}
