package com.cynelia.fartsoundsprank;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
