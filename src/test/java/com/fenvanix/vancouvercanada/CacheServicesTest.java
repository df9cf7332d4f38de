/*
 * Drives AudioCacheService and SetRingtoneService with the same intents a screen sends, and uses
 * Host to deliver them and run the worker threads and the main looper until idle. Each test then
 * checks the local broadcasts recorded in got, the item states and the files on disk. setUp
 * registers one receiver for every cache and ringtone broadcast before anything runs, so names()
 * gives that test's broadcasts in arrival order. The cache-map tests switch files with selectFile
 * and ensureLoaded between runs, and clear the static map with putCache(name, null) so that the
 * next load must read from disk.
 */
package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService with its downloader, loader, saver and updater, and SetRingtoneService, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
	private static final String APP = "com.fenvanix.vancouvercanada.";
	private static final String SONG = RadioServer.url("/files/song.wav");
	/**
	 * Expected byte length of song.wav as RadioServer serves it; the ringtone test expects
	 * bell.wav to read back at this same length.
	 */
	private static final int SONG_BYTES = 8044;

	private List<Intent> got;

	@Before
	public void setUp() throws Exception {
		RadioServer.start();
		// Host.app() also resets Host's per-test state whenever Robolectric supplies a new
		// application, so NetworkState is tied to this test's app.
		NetworkState.init(Host.app());
		// Registered before any intent is sent, so no broadcast is missed; got keeps every match
		// for the whole test in arrival order.
		got = Host.listen(APP + "AudioCache.broadcast.DOWNLOADED", APP + "AudioCache.broadcast.DELETED",
				APP + "AudioCache.broadcast.ERROR", APP + "AudioCache.broadcast.SAVED", APP + "AudioCache.broadcast.LOADED",
				APP + "SetRingtoneService.RINGTONE_SET", APP + "SetRingtoneService.ERROR");
	}

	/**
	 * Explicit intent to AudioCacheService whose action is the prefix plus the given word; url may
	 * be null for START and SAVE_CACHE.
	 */
	private static Intent cache(String action, String url) {
		return new Intent(APP + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
				.putExtra(APP + "extra.FROM_URI", url);
	}

	/** As a screen does: startService, then Android runs all that follows. */
	private static AudioCacheService send(Intent intent) {
		// Host.run then delivers this intent and every intent the service starts in turn, until
		// none is left.
		Host.app().startService(intent);
		Host.run();
		// The same instance for the rest of the test, unless the service stopped itself and Host
		// destroyed it.
		return Host.service(AudioCacheService.class);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : got) {
			// Keeps the text after the last dot, e.g. "...AudioCache.broadcast.DOWNLOADED" gives
			// "DOWNLOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	@Test
	public void downloadPlaysWhenAskedThenDeleteRemovesTheFile() {
		// When the service sends this PendingIntent, Robolectric records an activity start with
		// action "autoplay", which the check below reads.
		PendingIntent autoplay = PendingIntent.getActivity(Host.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = send(cache("DOWNLOAD", SONG)
				.putExtra(APP + "extra.AUTOPLAY", true).putExtra(APP + "extra.AUTOPLAY_INTENT", autoplay));
		// The path is taken before DELETE, so the same File can be checked for removal afterwards.
		File file = new File(service.getLocalPath(SONG));
		assertEquals(List.of("DOWNLOADED"), names());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(SONG).state);
		assertTrue(service.isCached(SONG));
		assertEquals(SONG_BYTES, file.length());
		assertEquals("autoplay", shadowOf(Host.app()).getNextStartedActivity().getAction());

		send(cache("DELETE", SONG));
		assertEquals(List.of("DOWNLOADED", "DELETED"), names());
		assertFalse(file.exists());
		// After a delete the item is still known, back in state READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
		assertFalse(service.isCached(SONG));
	}

	@Test
	public void downloadingACachedFileAgainEndsTheDownloadNotification() {
		AudioCacheService service = send(cache("DOWNLOAD", SONG));
		// A second DOWNLOAD of a URL that is already cached must still leave the foreground state
		// stopped.
		send(cache("DOWNLOAD", SONG));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfAMissingFileIsAnError() {
		// A path the server does not serve: the test expects a single ERROR broadcast and no local
		// file.
		String url = RadioServer.url("/missing.wav");
		AudioCacheService service = send(cache("DOWNLOAD", url));
		assertEquals(List.of("ERROR"), names());
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getLocalPath(url)).exists());
	}

	@Test
	public void cancelStopsAQueuedDownload() {
		// deliver only calls startCommand without idling, so the download is queued but not yet
		// run.
		AudioCacheService service = Host.deliver(cache("DOWNLOAD", SONG));
		service.cancelDownload(SONG);
		// the download and the cancel both reach the downloader before its worker runs
		Host.deliver(shadowOf(Host.app()).getNextStartedService());
		// Only after both deliveries does Host.run let the worker handle them, with the cancel
		// already queued.
		Host.deliver(shadowOf(Host.app()).getNextStartedService());
		Host.run();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(SONG).state);
		assertFalse(new File(service.getLocalPath(SONG)).exists());
	}

	@Test
	public void theCacheMapIsSavedAndLoadedUnderItsFileName() {
		// START with no URL only creates the service.
		AudioCacheService service = send(cache("START", null));
		service.selectFile("audio_cache.dat");
		Host.run();
		service.setItemStatus(SONG, CacheItem.CacheState.DOWNLOADED);
		service.setPinned(SONG, true);
		// SAVE_CACHE writes the in-memory map for the file selected above.
		send(cache("SAVE_CACHE", null));
		assertTrue(names().contains("SAVED"));

		// as after a restart of the app: a new service with nothing in memory
		service.stopSelf();
		Host.run();
		// Clears the static in-memory copy, so the next selectFile has to read audio_cache.dat
		// from disk.
		AudioCacheService.putCache("audio_cache.dat", null);
		service = send(cache("START", null));
		service.selectFile("audio_cache.dat");
		Host.run();
		assertTrue(names().contains("LOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(SONG).state);
		assertTrue(service.isCached(SONG));
	}

	@Test
	public void aStationsOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() {
		AudioCacheService service = send(cache("START", null));
		// The station's own cache file, which later gets merged into the shared one.
		service.selectFile("Radio105939_cache.dat");
		service.setPinned(SONG, true);
		send(cache("SAVE_CACHE", null));
		service.stopSelf();
		Host.run();
		AudioCacheService.putCache("Radio105939_cache.dat", null);

		// what a station screen does when it connects
		service = send(cache("START", null));
		service.selectFile("audio_cache.dat");
		// With the shared file selected, ensureLoaded on the station file must merge its entries
		// and then delete the file.
		service.ensureLoaded("Radio105939_cache.dat");
		Host.run();
		assertTrue(service.isCached(SONG));
		assertFalse(Host.app().getFileStreamPath("Radio105939_cache.dat").exists());
	}

	@Test
	public void aDownloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
		AudioCacheService service = send(cache("START", null));
		service.selectFile("a.dat");
		Host.run();
		// The download is queued while a.dat is selected and only runs after the switch to b.dat,
		// so it must be recorded in a.dat, not in the current map.
		Host.deliver(cache("DOWNLOAD", SONG));
		service.selectFile("b.dat");
		Host.run();
		assertTrue(names().contains("DOWNLOADED"));
		assertFalse(service.isDownloaded(SONG));
		assertTrue(AudioCacheLoader.read(Host.app(), "a.dat").isCached(SONG));
	}

	private void setRingtone(String url, int type) {
		// A FILE-type item titled "Bell", passed as an extra.
		AudioItem item = new AudioItem(url, "Bell", "", AudioItem.TrackType.FILE);
		Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
				.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", item)
				.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", "Radio105939/radio_playlist")
				.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", type));
		Host.run();
	}

	@Test
	public void setRingtoneMakesAFileTheNotificationSound() throws Exception {
		setRingtone(RadioServer.url("/files/bell.wav"), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(List.of("RINGTONE_SET"), names());
		// The default notification URI must resolve to a MediaStore row flagged as a notification
		// and not a ringtone, whose content has the downloaded length.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = Host.app().getContentResolver().query(uri, new String[] {
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
				InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(0, row.getInt(1));
			assertEquals(SONG_BYTES, in.readAllBytes().length);
		}
	}

	@Test
	public void setRingtoneOfAMissingFileIsAnError() {
		// A missing file with the alarm type gives only ERROR, never RINGTONE_SET.
		setRingtone(RadioServer.url("/missing.wav"), RingtoneManager.TYPE_ALARM);
		assertEquals(List.of("ERROR"), names());
	}
}
