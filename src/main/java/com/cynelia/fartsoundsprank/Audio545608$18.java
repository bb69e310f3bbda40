package com.cynelia.fartsoundsprank;

import android.widget.Toast;

final class Audio545608$18 implements Runnable {
    final Audio545608 this$0;

    Audio545608$18(Audio545608 audio545608) {
        this.this$0 = audio545608;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
