/*
 * Downloads run one at a time on the IntentService worker thread, while cancels also pass through
 * onStartCommand on the main thread so they take effect before their turn in the queue. The static
 * map is the only state shared by the two threads: onStartCommand records a cancel's time,
 * onHandleIntent checks it before, during and after the copy, and clears it when the cancel intent
 * itself is dequeued. Bytes go to a .part file that is renamed to the target only when the copy
 * ends uncancelled.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a local path per start intent, one after another, and reports by local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the
 * start intent's extras. A CANCEL intent stops the downloads of its URL that were asked for before it.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.FileDownloader.action.CANCEL";
	/**
	 * Each broadcast's action is this prefix plus the stage name, as send builds it.
	 */
	private static final String BROADCAST = "com.fenvanix.vancouvercanada.FileDownloader.broadcast.";
	private static final String EXTRA = "com.fenvanix.vancouvercanada.extra.";

	/** The time of the latest cancel per URL, noted on arrival so that a running download sees it. */
	private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
			// A cancel without a timestamp stores Long.MAX_VALUE, so it covers every download of
			// that URL whatever its timestamp.
			cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String url, long timestamp) {
		final Long cancelTime = cancelled.get(url);
		// A download is cancelled when a cancel came at or after its request: a cancel stamped
		// 1000 stops downloads stamped 900 or 1000, but not one stamped 1100.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUrl = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads queued before this cancel have seen it by now.
			if (fromUrl != null) {
				// The two-argument remove drops the entry only while it still holds this cancel's
				// time, so a later cancel recorded meanwhile stays in force.
				cancelled.remove(fromUrl, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
			}
			return;
		}
		// A download with no timestamp counts as 0, so any recorded cancel of its URL stops it.
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (isCancelled(fromUrl, timestamp)) {
			send(intent, "CANCELLED");
			return;
		}
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			send(intent, "DOWNLOADED");
			return;
		}
		send(intent, "DOWNLOADING");
		// The file is written under a temporary name, so a partial download never stands at the target.
		final File part = new File(target.getPath() + ".part");
		try {
			final URLConnection connection = new URL(fromUrl).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				if (connection instanceof HttpURLConnection) {
					final HttpURLConnection http = (HttpURLConnection) connection;
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
						sendError(intent, http.getResponseCode() + " " + http.getResponseMessage());
						return;
					}
				}
				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String rejected : unacceptable) {
						// Types match by prefix: an entry "text/" rejects "text/html;
						// charset=UTF-8".
						if (type.startsWith(rejected)) {
							sendError(intent, type);
							return;
						}
					}
				}
				// getContentLength gives -1 when the server sends no length, and that -1 goes out
				// as TOTAL_BYTES.
				final long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first chunk send progress at once; after that at most
				// one PROGRESS broadcast goes out per 500 ms.
				long lastProgress = 0;
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						// A cancel noticed here leaves the partial .part file for the check after
						// the loop to delete.
						if (isCancelled(fromUrl, timestamp)) {
							break;
						}
						out.write(buffer, 0, n);
						done += n;
						if (System.currentTimeMillis() - lastProgress >= 500) {
							lastProgress = System.currentTimeMillis();
							send(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
						}
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
			finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
			if (isCancelled(fromUrl, timestamp)) {
				//noinspection ResultOfMethodCallIgnored
				part.delete();
				send(intent, "CANCELLED");
			}
			else if (part.renameTo(target)) {
				send(intent, "DOWNLOADED");
			}
			else {
				// A failed rename reports the target path as the error message.
				sendError(intent, target.getPath());
			}
		}
		catch (IOException e) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			sendError(intent, e.toString());
		}
	}

	private void sendError(Intent request, String message) {
		send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
	}

	private void send(Intent request, String action) {
		final Intent intent = new Intent(BROADCAST + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
