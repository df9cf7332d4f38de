package com.fenvanix.vancouvercanada;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device allows now: network, Wi-Fi, downloads, storage. Its callers pass no Context, so the
 * application's is set once with init, by the first screen that opens.
 */
public final class NetworkState {
	private static Context context;

	private NetworkState() {
	}

	public static void init(Context context) {
		// The application's Context, so the static field keeps no activity alive.
		NetworkState.context = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		// Before init, every check finds no network, so isOnline, isWifi and isDownloadAllowed are
		// all false.
		if (context == null) {
			return null;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/** Some network is connected. */
	public static boolean isOnline() {
		final NetworkInfo network = activeNetwork();
		// A network that is still connecting does not count.
		return network != null && network.isConnected();
	}

	/** The connected network is Wi-Fi. */
	public static boolean isWifi() {
		final NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** A download can run: there is a network to fetch from and storage to write to. */
	public static boolean isDownloadAllowed() {
		return isOnline() && isStorageAvailable();
	}

	/** External storage, where the cache lives, is mounted for reading and writing. */
	public static boolean isStorageAvailable() {
		// Storage mounted read-only counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
