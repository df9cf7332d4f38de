/*
 * Taps each row of the Dashboard list, builds the station activity from the intent the tap
 * started, and lets Host run the services it started. It then checks that screen's views,
 * AudioService's state and its dialogs. openHome fetches AudioService once through Host.service,
 * so every station in a loop drives the same instance. Each iteration ends with stop and finish,
 * so the next station begins with playback stopped.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The stations as a person uses them: from the home screen, on the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private Dashboard home;
    private ListView list;
    private AudioService service;

    @Before
    public void openHome() throws Exception {
        RadioServer.start();
        // Created before the activity, so its binder is already registered when the screen binds
        // to it.
        service = Host.service(AudioService.class);
        home = Robolectric.setupActivity(Dashboard.class);
        // The list is the first child of the content view.
        list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the home screen's row and runs the station screen that it starts, with the services it starts. */
    private Activity open(int row) throws Exception {
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The activity class comes from the component name in the tap's intent, and setup() takes
        // it through create, start and resume.
        Activity station = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Host.run();
        return station;
    }

    private static AudioItem firstItem(Activity station) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    private static String text(Activity station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private static void click(Activity station, int id) {
        station.findViewById(id).performClick();
        Host.run();
    }

    /** Long-presses the first row, picks "Track info" and returns the statistics that the dialog shows. */
    private static String trackInfo(Activity station) throws Exception {
        // MediaPlayer's shadow does not connect: this is the player's connection to the stream.
        try (InputStream listening = new URL(firstItem(station).uri).openStream()) {
            // One byte is read so the stream connection is open and sending while the dialog is
            // built.
            listening.read();
            ((RecyclerView) station.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            // The first entry of the long-press menu.
            shadowOf(((android.app.AlertDialog) menu).getListView()).performItemClick(0);
            Host.run();
            // The latest dialog is now the info dialog opened by that entry.
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        }
    }

    @Test
    public void everyStationOnTheHomeScreenShowsItsExpandedListPlaysAtOnceAndShowsTrackInfo() throws Exception {
        // 35 rows, the same count as the managers in PlaylistManagerTest.
        assertEquals(35, list.getCount());
        for (int row = 0; row < list.getCount(); row++) {
            Activity station = open(row);
            assertEquals(list.getItemAtPosition(row).toString(), station.getTitle().toString());
            Start.screen(station);
            RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
            AudioItem item = firstItem(station);
            assertTrue(item.uri, item.type.isLive());
            assertEquals(item.title, ((TextView) recycler.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
            int[] at = new int[2];
            recycler.getLocationOnScreen(at);
            // The list's top edge must not sit above the action bar's bottom edge.
            assertTrue(at[1] >= station.getWindow().getDecorView().findViewById(R.id.action_bar_container).getBottom());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(item.title, text(station, R.id.track_title));
            assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
            String stats = trackInfo(station);
            assertTrue(stats, stats.contains(station.getString(R.string.metadata_status_online)));
            // Status strings formatted with the values the test expects the server to report.
            assertTrue(stats, stats.contains(station.getString(R.string.metadata_max_listeners, 32)));
            assertTrue(stats, stats.contains(station.getString(R.string.metadata_bitrate, 128)));
            click(station, R.id.stop);
            station.finish();
        }
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeThenStopClearsTheTitleOnEveryStation() throws Exception {
        for (int row = 0; row < list.getCount(); row++) {
            Activity station = open(row);
            click(station, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            View time = station.findViewById(R.id.time_current);
            // Two half-second steps of the main looper; the time view's visibility must differ
            // between them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            int blinked = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(station.getTitle().toString(), blinked != time.getVisibility());

            click(station, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            // Stop leaves the time visible, whatever the blink state was.
            assertEquals(View.VISIBLE, time.getVisibility());
            assertEquals("", text(station, R.id.track_title));
            station.finish();
        }
    }

    @Test
    public void theMenuSharesRefreshesSetsTheModesAndGoesUpHomeOnEveryStation() throws Exception {
        for (int row = 0; row < list.getCount(); row++) {
            Activity station = open(row);
            AudioItem item = firstItem(station);
            shadowOf(station).clickMenuItem(R.id.share);
            Intent share = shadowOf(station).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(station.getString(R.string.listening_to, item.title) + " " + item.uri,
                    share.getStringExtra(Intent.EXTRA_TEXT));

            shadowOf(station).clickMenuItem(R.id.refresh);
            Host.run();
            // Refresh rebuilds the items, so the object differs while its URI stays the same.
            assertNotSame(item, firstItem(station));
            assertEquals(item.uri, firstItem(station).uri);

            shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            shadowOf(station).clickMenuItem(R.id.refresh);
            Host.run();
            // Shuffle mode must survive a refresh.
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

            click(station, R.id.stop);
            // Up-home must start Dashboard and finish the station screen.
            shadowOf(station).clickMenuItem(android.R.id.home);
            assertEquals(Dashboard.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
            assertTrue(station.isFinishing());
        }
    }
}
