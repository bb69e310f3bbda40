package com.cynelia.fartsoundsprank;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No detail fields are changed.
 */
final class Audio545610$18 implements Runnable {



    final Audio545610        owner;


    Audio545610$18( Audio545610 activity)
    {
        owner = activity;
    }


    @Override
    public final void run()
    {

        owner.removeDialog(3);
        Toast.makeText(owner,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
