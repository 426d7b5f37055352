package com.mivorio.dev528355.app506243;

/**
 * What the offline cache offers to a listener of its items' states. AudioCacheService implements
 * it; the audio screens keep a field of this type for it.
 */
public interface TrackInfoLoader {

    /** Told each time a cached item's state changes, with the item's location as key. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
