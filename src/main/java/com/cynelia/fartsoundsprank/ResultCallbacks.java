package com.cynelia.fartsoundsprank;

/** Callbacks of the tasks that load a live stream's status page (UrlLoadTask). */
interface ResultCallbacks {

	interface LoadListener {

		/** Always called at the end of a load; metadata is null when the page could not be read or parsed. */
		void onLoaded(TrackMetadata metadata);

		/**
		 * Called before onLoaded(null): code -1 when the page could not be read (text is the stream URL),
		 * -3 when it is no status page (text is the page).
		 */
		default void onError(String text, int code) {
		}
	}
}
