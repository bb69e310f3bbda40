package com.cynelia.fartsoundsprank;

import android.os.Environment;

/**
 * Checks the external storage that holds the downloaded files.
 */
public class StorageChecker {
    // True when the downloaded files can be read
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // True when files can be written, so a download or a delete may run
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
