/*
 * Tests StreamInfoTask2 with a listener that records each callback in order, then drains the main
 * looper so callbacks posted there arrive. One test holds a stream open on the local RadioServer
 * so it counts a listener, then checks the reported statistics. The other serves a page with no
 * numbers and checks that an error comes before empty statistics.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTask2Test {
    /**
     * Holds ListenerStats from onResult and "url code" strings from onError in callback order, so
     * a test can compare the exact sequence.
     */
    private final List<Object> results = new ArrayList<>();

    /** Runs the task on a stream URL and delivers its result on the main looper. */
    private void run(String streamUrl) throws Exception {
        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
            @Override
            public void onResult(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
        task.execute(streamUrl);
        // Waits up to 30 seconds for the background work; a timeout throws and fails the test.
        task.get(30, TimeUnit.SECONDS);
        // Robolectric keeps posted main-thread callbacks queued until the looper is idled, so
        // without this results stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStationServersListenerStats() throws Exception {
        RadioServer.start();
        String stream = RadioServer.url("/Radio105939/stream");
        try (InputStream listening = new URL(stream).openStream()) {
            // Reading one byte ensures the server has entered stream() and counted this client
            // before the task runs; the open stream keeps listeners at one or more.
            listening.read();
            run(stream);
        }
        assertEquals(1, results.size());
        ListenerStats stats = (ListenerStats) results.get(0);
        // RadioServer reports status 1 whenever listeners is above zero; 32 and 128 below are its
        // MAX_LISTENERS and BITRATE.
        assertEquals(1, stats.status);
        assertTrue(stats.currentListeners >= 1 && stats.uniqueListeners >= 1);
        assertTrue(stats.peakListeners >= stats.currentListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Radio105939 live", stats.getSongTitle());
    }

    @Test
    public void aPageWithoutNumbersReportsTheStreamUrlThenEmptyStats() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Not,a,stats,page,at,all,x</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String stream = "http://localhost:" + page.getAddress().getPort() + "/live";
        try {
            run(stream);
        } finally {
            page.stop(0);
        }
        // Expects onError with code -3 for the stream URL, followed by onResult with empty
        // statistics.
        assertEquals(List.of(stream + " -3", ListenerStats.empty()), results);
    }
}
