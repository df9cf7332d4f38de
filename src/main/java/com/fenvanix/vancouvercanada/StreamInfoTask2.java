package com.fenvanix.vancouvercanada;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its SHOUTcast v1 server's 7.html page, whose body is
 * one line: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * Executed with the stream's URL. On success the listener gets onResult(stats); on failure
 * onError(streamUrl, code), then onResult(ListenerStats.empty()). Codes: -1 the server gave no statistics
 * page (bad URL, HTTP error, fewer than 6 fields); -2 a network failure; -3 the numbers do not parse.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, ListenerStats> {

	interface ResultListener {
		void onResult(ListenerStats stats);

		/** url is the stream URL that the task was executed with. */
		void onError(String url, int code);
	}

	/**
	 * Milliseconds, for the connect and for each read.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Reading stops once at least this many bytes are held. One more 1024-byte buffer may land
	 * first, so the body is at most 5119 bytes.
	 */
	private static final int MAX_BYTES = 4096;

	private final ResultListener listener;
	/**
	 * Kept for onPostExecute, which hands it to onError.
	 */
	private String url;
	private int errorCode;

	StreamInfoTask2(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... params) {
		url = params[0];
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// SHOUTcast v1 serves 7.html to browsers only.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = -1;
					return null;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			errorCode = -1;
		} catch (IOException e) {
			errorCode = -2;
		}
		return null;
	}

	private ListenerStats parse(String html) {
		// Tags are stripped first, e.g. <body>3,1,10,100,7,128,Song</body> gives
		// 3,1,10,100,7,128,Song. The limit of 7 keeps commas inside the song title in the last
		// field.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six fields are enough; the title is then "".
		if (fields.length < 6) {
			errorCode = -1;
			return null;
		}
		try {
			return new ListenerStats(number(fields[0]), number(fields[1]), number(fields[2]),
					number(fields[3]), number(fields[4]), number(fields[5]),
					fields.length > 6 ? fields[6] : "");
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		}
	}

	/**
	 * Surrounding spaces are allowed, e.g. " 12 " gives 12.
	 */
	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while (body.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			// A multi-byte character cut off at the byte limit decodes as a replacement character.
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		// On null, errorCode holds the code set by the path that returned it.
		if (stats != null) {
			listener.onResult(stats);
		} else {
			listener.onError(url, errorCode);
			listener.onResult(ListenerStats.empty());
		}
	}
}
