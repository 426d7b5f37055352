package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes a temporary file first, so a failed write leaves the old file whole. */
    static void save(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File tempFile = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")) {
            cacheMap.write(writer);
        }
        if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    static void showNotification(android.app.Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Broadcasts a cache service's RESULT as "<its class>.broadcast.RESULT" with the extras it was given. */
    static void broadcastResult(android.app.Service service, String result, Intent request) {
        Intent resultIntent = new Intent(service.getClass().getName() + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap == null) {
            result = "ERROR";
        } else {
            try {
                save(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        broadcastResult(this, result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
