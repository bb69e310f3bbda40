package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name in AudioCacheService before it broadcasts LOADED. FILE_NOT_FOUND and ERROR tell of a
 * missing or unreadable file. Every reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
