package com.cynelia.fartsoundsprank;

/** A track-info task that a screen may cancel; AsyncTask's own cancel(boolean) fulfils it. */
interface PendingTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
