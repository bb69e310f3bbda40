/*
 * Dismisses Audio545603's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class SecondTrackInfoErrorRunnable implements Runnable {
   final Audio545603 outer;
   
   SecondTrackInfoErrorRunnable(Audio545603 audio)
   {
      this.outer = audio;
   }
   
   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
