package com.fenvanix.vancouvercanada;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the stations' radio servers (the real addresses are not in the sources), on localhost:8000.
 * Started by the tests and by the start.
 * <ul>
 * <li>{@code /Radio1059NN.pls}: a PLS playlist naming that station's live stream {@code /Radio1059NN/stream}.</li>
 * <li>{@code /Radio1059NN/stream}: audio bytes for as long as the client reads; a listener while open.</li>
 * <li>{@code /7.html}: the SHOUTcast v1 statistics line, from this server's own counters.</li>
 * <li>{@code /files/...}: a file of audio bytes (a short silent WAV), for the cache's downloads.</li>
 * </ul>
 */
public final class RadioServer {
	public static final int PORT = 8000;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	private static final Pattern PLS = Pattern.compile("/(Radio1059\\d\\d)\\.pls");
	private static final Pattern STREAM = Pattern.compile("/(Radio1059\\d\\d)/stream");

	private static HttpServer server;
	private static int listeners;
	private static int peak;
	private static final Set<String> unique = new HashSet<String>();
	private static String songTitle = "";

	private RadioServer() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RadioServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", RadioServer::handle);
		server.start();
	}

	public static String url(String path) {
		return "http://localhost:" + PORT + path;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher pls = PLS.matcher(path);
		Matcher stream = STREAM.matcher(path);
		try {
			if (pls.matches()) {
				String station = pls.group(1);
				send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url("/" + station + "/stream")
						+ "\nTitle1=" + station + " live\nLength1=-1\nVersion=2\n");
			} else if (stream.matches()) {
				stream(exchange, stream.group(1));
			} else if (path.equals("/7.html")) {
				String line;
				synchronized (RadioServer.class) {
					// The second field is 1 here only while some client holds a stream open; a
					// SHOUTcast v1 server reports 1 whenever a source is connected, listeners or
					// not.
					line = listeners + "," + (listeners > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
							+ unique.size() + "," + BITRATE + "," + songTitle;
				}
				send(exchange, "text/html", "<html><body>" + line + "</body></html>");
			} else if (path.startsWith("/files/") && path.length() > "/files/".length()) {
				byte[] wav = silentWav(8000);
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, wav.length);
				exchange.getResponseBody().write(wav);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Sends silence until the client stops reading, counting the client as a listener meanwhile. */
	private static void stream(HttpExchange exchange, String station) throws IOException {
		synchronized (RadioServer.class) {
			listeners++;
			peak = Math.max(peak, listeners);
			unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			songTitle = station + " live";
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
			while (true) {
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			synchronized (RadioServer.class) {
				listeners--;
			}
		}
	}

	/** A mono 8-bit PCM WAV file of the given number of silent samples at 8 kHz. */
	private static byte[] silentWav(int samples) {
		byte[] wav = new byte[44 + samples];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
		return wav;
	}
}
