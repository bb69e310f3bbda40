package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files. It replies SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it goes to the foreground on every start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // Uses the "audio_cache" channel that AudioCacheService creates
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";

        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
