package com.cynelia.fartsoundsprank;

/**
 * The cache record of one URL: its download or play state, whether its file is downloaded, the
 * file's name in the cache folder and the saved playback progress.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public State state = State.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
