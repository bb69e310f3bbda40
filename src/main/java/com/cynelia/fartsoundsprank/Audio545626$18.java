package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class Audio545626$18 implements Runnable
{
  final Audio545626 activity;

  Audio545626$18(Audio545626 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Only removes the dialog and shows a toast; the track info fields keep their earlier values.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
