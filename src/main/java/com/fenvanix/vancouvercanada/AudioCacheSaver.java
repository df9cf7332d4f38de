package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map that AudioCacheService.getCache holds under a file name to that file in the
 * app's files, and broadcasts SAVED or ERROR with the file name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.fenvanix.vancouvercanada.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entering the foreground in onCreate, before any intent is handled, keeps the promise of
		// a service started as foreground.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		// The result is also ERROR when no map is held under the file name; then nothing is
		// written.
		String result = "ERROR";
		try {
			if (map != null) {
				write(this, filename, map);
				result = "SAVED";
			}
		}
		catch (IOException | JSONException e) {
			// reported as ERROR
		}
		final Intent broadcast = new Intent("com.fenvanix.vancouvercanada.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		// The JSON is built before the file is opened, so a JSONException leaves the old file as
		// it was.
		final byte[] bytes = map.toJson().toString().getBytes("UTF-8");
		// MODE_PRIVATE truncates an existing file before the new bytes go in.
		final OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			out.write(bytes);
		}
		finally {
			out.close();
		}
	}

	/** The notification of a save in the foreground, on the cache service's "audio_cache" channel. */
	static Notification notification(Context context) {
		// This builder does not create the "audio_cache" channel; the cache service does.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build();
	}
}
