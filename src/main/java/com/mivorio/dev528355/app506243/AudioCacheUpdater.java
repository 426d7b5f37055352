package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map of that name, else the file) and saves it. Broadcasts SAVED, CANCELLED or ERROR
 * with the extras it was given, so AudioCacheService can send the autoplay intent on SAVED.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev528355.app506243.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.PATH");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
            if (cacheMap == null) {
                File file = getFileStreamPath(fileName);
                cacheMap = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.save(this, fileName, cacheMap);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcastResult(this, result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
