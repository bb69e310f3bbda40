package com.cynelia.fartsoundsprank;

import android.content.Context;

/** The app's label, the last fallback subject of the "listening to" share text. */
final class AppInfo {

	private AppInfo() {
	}

	/** The label's string resource, 0 when the manifest gives the label as plain text. */
	static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelResId) {
		return labelResId > 0 ? context.getString(labelResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
