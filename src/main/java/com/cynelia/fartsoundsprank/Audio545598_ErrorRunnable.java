/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as context.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class Audio545598_ErrorRunnable implements Runnable {

	final Audio545598 owner;

	Audio545598_ErrorRunnable(Audio545598 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
			owner.removeDialog(3);

			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
