package com.fenvanix.vancouvercanada;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that the screens call: no ad network is linked to this app, so no ad
 * is loaded and the ad container stays as it is.
 */
final class AdManager {
	/**
	 * No instances; both calls are static and leave the container and the ads untouched.
	 */
	private AdManager() {
	}

	/** Would put a content ad into the container. */
	static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ads when a screen comes back. */
	static void refresh() {
	}
}
