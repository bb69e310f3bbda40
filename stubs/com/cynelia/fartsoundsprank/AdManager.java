package com.cynelia.fartsoundsprank;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner-ad service, which is not part of this app: it shows nothing and leaves
 * the ad container empty.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout container) {
	}

	static void refresh() {
	}
}
