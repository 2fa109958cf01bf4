package com.dalvofen.melody200.bestsongs;

/**
 * One entry of an AudioCacheMap: the local file a download went to, its size, its status, and
 * whether the file is stored.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts empty rather than null, because eviction passes it to new File.
     */
    public String file = "";
    public int size;
    public Status status = Status.READY;
    public boolean stored;

    /**
     * The item for an unknown key: no file, size 0, READY, not stored.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
