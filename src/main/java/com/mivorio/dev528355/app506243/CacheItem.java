package com.mivorio.dev528355.app506243;

/**
 * The offline-cache entry of one track location.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** The file name in the cache directory; null until one is given. */
    public String fileName;
    /** Kept in the cache until deleted by hand. */
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
