package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the one
 * AudioCacheService has open, and saves that file. The map registered under the name is used when
 * there is one, else the file is read. It replies SAVED or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it goes to the foreground on every start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.KEY");
        String path = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }

            map.setDownloaded(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.KEY", key);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.PATH", path);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
