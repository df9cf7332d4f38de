package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an item's audio the default ringtone, notification sound or alarm sound: copies it (an asset
 * from the playlist's folder, or a file from its address) into the matching folder of shared storage,
 * added to MediaStore as that type, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when
 * it cannot. The caller has checked storage, the item and the permissions.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extras' keys and of the broadcast actions, hence the trailing dot.
	 */
	private static final String NAME = "com.fenvanix.vancouvercanada.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
		// When no type is given, the ringtone is used.
		final int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the default was set; an IOException or SecurityException leaves it
		// so.
		String result = "ERROR";
		try {
			// An asset's path is relative to the playlist's folder when one is given; a null or
			// empty folder means the asset root.
			final InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			final Uri uri;
			// The input is closed even when storing throws.
			try {
				uri = store(in, item, type);
			}
			finally {
				in.close();
			}
			// A null uri means MediaStore refused the row: no default is set and ERROR is
			// broadcast.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		}
		catch (IOException | SecurityException e) {
			// reported as ERROR
		}
		// Delivered only within this process, through LocalBroadcastManager.
		final Intent broadcast = new Intent(NAME + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes the audio into the type's folder and adds it to MediaStore as that type; null when refused. */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		// A notification or an alarm goes to its own folder; any other type, ringtone included,
		// goes to Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last path segment, e.g. bell.wav for .../files/bell.wav.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// For the three known types exactly one flag is true; for any other type all three are
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Since Android 10 a file enters shared storage through MediaStore, under its folder's name.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// copy closes the stream that openOutputStream gives.
				copy(in, resolver.openOutputStream(uri));
			}
			return uri;
		}
		// Before Android 10 the file is written by path, and MediaStore learns of it through DATA.
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		final File file = new File(dir, name);
		// A file of the same name is overwritten.
		copy(in, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	/**
	 * Closes out but not in, which stays the caller's to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			out.close();
		}
	}
}
