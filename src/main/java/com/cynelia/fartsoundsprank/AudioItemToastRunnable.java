/*
 * Closes the owner's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

/******************************************************************
Tells the user that the track info could not be fetched.
*****************************************************************/

final class AudioItemToastRunnable implements Runnable
{
	final Audio545612 owner;

	AudioItemToastRunnable(Audio545612 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio545612.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
