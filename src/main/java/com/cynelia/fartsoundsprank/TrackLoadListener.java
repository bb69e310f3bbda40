package com.cynelia.fartsoundsprank;

final class TrackLoadListener implements ResultCallbacks.LoadListener {
	final Audio545604	activity;
	final AudioItem	item;

	TrackLoadListener(final Audio545604 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Called by the UrlLoadTask
	@Override
	public final void onLoaded(TrackMetadata result) {
		// The item passed in at construction is handed on together with the result.
		Audio545604.handleLookupResult(this.activity, this.item, result);
	}

	// Called by the UrlLoadTask; only result codes -3 and -1 keep the message
	// as the activity's last error
	@Override
	public final void onError(String message, int resultCode) {
		// Other result codes are dropped and leave the previous lastError in place.
		if (resultCode != -3 && resultCode != -1) {
			return;
		}

		activity.lastError = message;
	}
}
