package com.cynelia.fartsoundsprank;

/** Receives the tags read by AssetLoadTask or StreamLoadTask. */
interface TrackDetailsListener {

	/** info is null when the file could not be read. */
	void onTrackDetails(TrackInfo info);

	/** Called instead of onTrackDetails when the task was cancelled. */
	default void onTrackMetadataLoadCanceled() {
	}
}
