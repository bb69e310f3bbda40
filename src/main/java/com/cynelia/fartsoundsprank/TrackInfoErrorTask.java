package com.cynelia.fartsoundsprank;

import android.widget.Toast;

// TrackInfoErrorTask
// Closes the track info dialog and reports that no track info was found
final class TrackInfoErrorTask implements Runnable {

	final Audio545604 activity;

	TrackInfoErrorTask(final Audio545604 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 2 is not shown here, so only the toast is left.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
