package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class Audio545640$18 implements Runnable {
	final Audio545640 owner;

	Audio545640$18( Audio545640 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run( ) {
        // Dismisses dialog 3, then reports with a long toast that no track info could be obtained.
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
	}
}
