package com.cynelia.fartsoundsprank;

import java.util.Locale;

/** Formats a playback position in ms as minutes and seconds, e.g. 83000 as "1:23". */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int positionMs) {
		int seconds = positionMs / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
