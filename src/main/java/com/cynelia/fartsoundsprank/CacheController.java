package com.cynelia.fartsoundsprank;

/**
 * Implemented by AudioCacheService. Its listener is told of every status change of a cache item.
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
