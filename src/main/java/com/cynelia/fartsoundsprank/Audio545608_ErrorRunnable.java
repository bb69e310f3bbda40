/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the owner's detail fields unchanged.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class Audio545608_ErrorRunnable implements Runnable {
    final Audio545608 owner;

    Audio545608_ErrorRunnable(Audio545608 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
