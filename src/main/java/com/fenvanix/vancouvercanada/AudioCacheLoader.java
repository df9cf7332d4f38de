package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache map from its file in the app's files, publishes it with AudioCacheService.putCache and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.fenvanix.vancouvercanada.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			// The map is published before LOADED, since the receiver takes it from there.
			AudioCacheService.putCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.fenvanix.vancouvercanada.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// The loader does not act on MERGE_AND_DELETE. It is passed back for the receiver, false
		// when absent.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Reads a saved map; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		final InputStream in = context.openFileInput(filename);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[8192];
			// Reads to the end in 8 KB chunks; the whole file is in memory before parsing.
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
		}
		finally {
			in.close();
		}
		// An empty or truncated file fails JSON parsing and is reported as ERROR.
		return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
	}
}
