package com.dalvofen.melody200.bestsongs;

/**
 * Implemented by AudioCacheService. Its nested StatusListener is told of every change to a cache
 * entry.
 */
public interface CacheListener {
    interface StatusListener {
        /**
         * AudioCacheMap passes the entry's key here, together with the entry's current status.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
