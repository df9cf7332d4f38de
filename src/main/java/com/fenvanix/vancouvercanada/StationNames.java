package com.fenvanix.vancouvercanada;

import android.content.Context;

/**
 * The names that a station screen's share text falls back to.
 */
final class StationNames {
	private StationNames() {
	}

	/** The string id of the app's name. */
	static int getDefaultId(Context ctx) {
		// 0 when the manifest's label is not a string resource.
		return ctx.getApplicationInfo().labelRes;
	}

	static String getName(Context ctx, int id) {
		return ctx.getString(id);
	}
}
