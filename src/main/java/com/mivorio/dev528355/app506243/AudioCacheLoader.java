/*
 * Handles one intent at a time on the IntentService worker thread. It resolves FILENAME in the
 * app's files and parses it with AudioCacheMap.read. The map is registered with AudioCacheService
 * unless the service was destroyed meanwhile. The outcome goes out through
 * AudioCacheSaver.broadcastResult.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Loads the cache file FILENAME (in the app's files) into a map, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile; a map
     * parsed after that is dropped instead of registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(File file) throws IOException {
        // No delete listener: if the file holds more records than the default capacity, the
        // surplus is evicted while reading, and cached files are deleted without anyone being
        // told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            cacheMap.read(reader);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cacheMap = load(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcastResult(this, result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
