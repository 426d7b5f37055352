/*
 * Keeps one audio cache map as the current cache: a record, keyed by remote audio URL, of each
 * item's local path, cached flag and download state. It drives background services that load,
 * save, download and update that map, and learns their results through local broadcasts. Maps are
 * kept in a static registry by file name, so other code can reach them through findCache.
 * downloadItem starts the downloader and raises a foreground notification; each result clears the
 * URL from pendingUrls and lowers activeDownloads, and the last one saves the cache and drops the
 * foreground state. Every result is passed on to the rest of the app as an AudioCache broadcast.
 */
package com.mivorio.dev528355.app506243;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * The map that every item method reads and writes. switchCache and the merge-and-delete load
     * replace it, and onDestroy sets it to null. That is why each public item method checks it for
     * null first.
     */
    private AudioCacheMap currentCache;
    /**
     * Static, so it outlives any one service instance. registerCache creates it lazily as a
     * ConcurrentHashMap, and it stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    /**
     * Name of the file the current map is saved to and loaded from. It is empty until onCreate
     * switches to "audio_cache.dat". It is also sent with every download and cancel as
     * AUDIO_CACHE_FILENAME, so the downloader receiver can tell a result for this cache from one
     * for another file.
     */
    private String currentFileName = "";
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so every progress update rebuilds
     * the same notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It goes up once per download
     * that downloadItem starts. It goes down on each finished, cancelled or failed
     * download, and is clamped at zero, where the cache is saved and the foreground state dropped.
     */
    private int activeDownloads;
    /**
     * Set only when a SAVED broadcast arrives, to the time that save started. isUsedSinceSave
     * compares it with lastUsedMillis.
     */
    private long lastSavedMillis;
    /**
     * Set when startSaver launches the saver. It becomes lastSavedMillis only when that file's
     * SAVED broadcast arrives, so a save that is cancelled or fails leaves the cache counted as
     * changed.
     */
    private long saveStartedMillis;
    /**
     * File whose load is outstanding. loadCache will not start a second load for the same name.
     * The loader's LOADED, CANCELLED and error broadcasts clear it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A file to load once the current save ends. Each saver result starts it, and loadCache clears
     * it when it loads that name.
     */
    private String queuedFileName = "";
    /**
     * File whose save is outstanding. startSaver skips a save for the same name until a saver
     * broadcast for it clears this field.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Moved forward on each item status change and each successful load. isUsedSinceSave compares
     * it with lastSavedMillis to decide whether a save is needed.
     */
    private long lastUsedMillis;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast method and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs whose downloads are in flight. It is null rather than empty: addPendingUrl creates it,
     * and each removal that empties it sets it back to null.
     */
    private Set<String> pendingUrls;
    /**
     * Attached to every map this service adopts, so deletions made by the map are reported as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteCallback;
    /**
     * Also attached to every adopted map. It marks the cache as used, broadcasts the change and
     * forwards it to statusListener when one is set.
     */
    private StatusListener statusCallback;
    private TrackInfoLoader.StatusListener statusListener;

    /**
     * Handles the saver's results. Only a result whose FILENAME equals savingFileName is acted on,
     * so a late result for an older save is ignored. All three outcomes clear savingFileName and
     * then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The start time is recorded, not the arrival time. Example: a save starts at
                    // 1000, an item changes at 1500, and SAVED arrives at 1800. lastSavedMillis
                    // becomes 1000 and lastUsedMillis is 1500, so isUsedSinceSave stays true and
                    // the next saveCurrentCache writes the change.
                    lastSavedMillis = saveStartedMillis;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared, so it never
                    // overlaps the save it waited for.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported but does not update lastSavedMillis, so the cache
                // still counts as unsaved.
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends a plain error with an empty FILE, and lastSavedMillis is
                // left unchanged.
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results for two kinds of request. A normal load, from loadCache,
     * refreshes the current file. A merge-and-delete load, from mergeAndDeleteCache, has the
     * MERGE_AND_DELETE extra set and folds another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete path. Nothing here touches loadingFileName, because
                    // mergeAndDeleteCache never sets it.
                    if (mergeAndDelete) {
                        boolean success = false;
                        AudioCacheMap loadedCache;
                        // This acts only when the file is not the current one and the registry
                        // already holds a map under its name. Otherwise nothing is merged or
                        // deleted and no LOADED broadcast is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName) && (loadedCache = findCache(fileName)) != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusListener = statusCallback;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current. It is registered under currentFileName, so
                                // the current file name now resolves to the merged map.
                                if (loadedCache != currentCache && currentCache != null)
                                    loadedCache.merge(currentCache);
                                currentCache = loadedCache;
                                registerCache(currentFileName, currentCache);
                            }
                            // fileName is no longer needed
                            File file = getFileStreamPath(fileName);
                            final String fileToDeletePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        // It doesn't matter
                                    }
                                });
                                fileDeleteTask.execute(fileToDeletePath);
                            }
                            // Marking the file as not found makes later mergeAndDeleteCache calls
                            // skip it. Dropping its registry entry leaves the merged map reachable
                            // only under the current name.
                            markNotFound(AudioCacheService.this, fileName);
                            success = true;
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(fileName);
                        }
                        if (success) {
                            // A successful merge counts as use, so the next saveCurrentCache
                            // writes the merged map to the current file.
                            lastUsedMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastUsedMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge-and-delete are ignored, and the file is not marked.
                // A later mergeAndDeleteCache may therefore try it again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. A download counts as foreground when it was started for the
     * current cache file. One started for another file is still handled if the current map has the
     * URL; cancelled or failed, it stops being pending either way.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.AUDIO_CACHE_FILENAME");
            // A result counts as foreground when its download was started for the current cache
            // file. downloadItem always tags downloads with currentFileName.
            boolean isForegroundDownload = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
                // A DOWNLOADING result marks the item and adds it to pendingUrls. Because
                // pendingUrls is a set, a repeated DOWNLOADING for the same URL adds nothing.
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This starts a second if chain, but an intent carries one action, so at most one
            // branch runs for each broadcast.
            if ("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForegroundDownload || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.TO_PATH");
                        // The cached flag is set before the status. The status change fires
                        // statusCallback, which marks the cache used so the save below writes it.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null)
                                    autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Never mind
                            }
                        }
                        // This must be read before the URL is removed from pendingUrls, because
                        // isPending would be false afterwards and the count would never go down.
                        boolean cancelForegroundService = (isForegroundDownload || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (cancelForegroundService) {
                            // Example: two downloads raise activeDownloads to 2. The first
                            // DOWNLOADED makes it 1, so nothing is saved. The second makes it 0,
                            // which saves the cache and removes the notification. The clamp keeps
                            // an extra result from leaving the count below zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater as
                    // SET_DOWNLOADED. It runs even when the current map also holds the URL. The
                    // updater's result comes back through AudioCacheUpdaterReceiver.
                    if (!isForegroundDownload) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev528355.app506243.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them, are
                            // copied first. The explicit puts then set the file name, key and
                            // path.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev528355.app506243.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev528355.app506243.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || currentCache.contains(fromUri))) {
                    // Both values default to 0 when absent. They are cast to int because the
                    // progress bar API takes ints.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev528355.app506243.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev528355.app506243.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.TO_PATH");
                    String fileNameFromPath = "";
                    // The notification shows only the last path segment. Example:
                    // "/data/cache/song.mp3" gives "song.mp3". A backslash is tried only when
                    // there is no slash, and a path with neither is shown whole.
                    if (path != null) {
                        int startFileName = path.lastIndexOf('/');
                        if (startFileName < 0)
                            startFileName = path.lastIndexOf('\\');
                        if (startFileName >= 0)
                            fileNameFromPath = path.substring(startFileName + 1);
                        else
                            fileNameFromPath = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNameFromPath)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // The same id as startForeground, so this replaces the foreground notification
                    // instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev528355.app506243.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
                // The status is set only for URLs the current map knows. The bookkeeping below is
                // done for any foreground or pending URL, even one the map no longer holds.
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || isPending(fromUri))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
                // An error with a message goes out as an ERROR broadcast keyed by URL. Without a
                // message it is a plain error with an empty FILE.
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Sent like broadcastErrorMessage, with the downloader's message in
                        // ERROR_MESSAGE and the key in FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                }
                // Failure ends the download just as completion does, so the URL leaves pendingUrls
                // and the count drops, saving and stopping at zero.
                if (fromUri != null && fromUri.length() > 0 && (isForegroundDownload || isPending(fromUri))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED jobs started for downloads of other cache files. A
     * success is always passed on as DOWNLOADED. activeDownloads changes only for keys still in
     * pendingUrls, so a key already cleared by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.PATH");

                    // The copied downloader extras carry the autoplay request, so autoplay for
                    // another file's download fires here, after the updater has saved it.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null)
                                autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Never mind
                        }
                    }

                    // Read before removal, as in the downloader receiver, so the count drops only
                    // for a key that was pending.
                    boolean cancelForegroundService = isPending(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(key, path);
                    if (cancelForegroundService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.KEY");
                // Cancelled or failed updater jobs are ignored unless the key is still pending.
                // When it is, they end the download like a downloader failure.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        // The callbacks are built here, before onCreate, so the first map and every later one can
        // be given the same instances.
        deleteCallback = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(final String key, final String path, final boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                    return;
                }
                // A failed delete becomes an ERROR broadcast keyed by the item, with a message
                // naming the path.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };
        // An initial map, so currentCache is non-null before onCreate. onCreate gives it the
        // status listener.
        currentCache = new AudioCacheMap(1024, deleteCallback);
        statusCallback = new StatusListener() {
            @Override
            public void onStatusChanged(final String key, final CacheItem.CacheState status) {
                // Every status change counts as use. Any save after it, even one with
                // ONLY_IF_CHANGED, will write the map.
                lastUsedMillis = System.currentTimeMillis();
                broadcastStatusChanged(key, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        };
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Posts on the "audio_cache" channel, which onCreate creates on Android O and later.
            // The builder is only used after onCreate has run.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            final String longTitle = getString(R.string.status_downloading);
            builder.setContentTitle(longTitle)
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call must be matched by one decrement in a result handler. The count decides when
        // the foreground state ends.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * These item accessors work on the current map only. After onDestroy sets it to null they
     * return false, an empty string or CacheItem.empty(), and the setters do nothing.
     */
    public final boolean hasItem(String from_uri) {
        return (currentCache != null && currentCache.contains(from_uri));
    }

    public final boolean isItemCached(String from_uri) {
        return (currentCache != null && currentCache.isCached(from_uri));
    }

    public final String getItemPath(String from_uri) {
        return currentCache != null ? currentCache.getPath(from_uri) : "";
    }

    public final String getItemFileName(String from_uri) {
        return currentCache != null ? currentCache.getFileName(from_uri): "";
    }

    public final CacheItem getItem(String from_uri) {
        return (currentCache != null ? currentCache.getItem(from_uri) : CacheItem.empty());
    }

    public final void setItemFlag(String from_uri, boolean isCached) {
        if (currentCache != null)
            currentCache.setCached(from_uri, isCached);
    }

    public final void setItemStatus(String from_uri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(from_uri, status);
    }

    public final void setItemProgressStatus(String from_uri, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(from_uri, progress, status);
    }

    public final void setItemProgress(String from_uri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(from_uri, progress);
    }

    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        // ArraySet keeps the small pending set compact. Adding a URL that is already there changes
        // nothing.
        pendingUrls.add(fromUri);
    }

    /**
     * A null URL or a null set both mean "not pending", so callers need no null checks.
     */
    final boolean isPending(final String from_uri) {
        return (pendingUrls != null && from_uri != null && pendingUrls.contains(from_uri));
    }

    /**
     * No overwrite and no autoplay.
     */
    public final boolean downloadWithDefaults(String from_uri) {
        return downloadItem(from_uri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started. Returns false when the map is null, the URL is empty, or CacheSettings
     * has caching turned off.
     */
    public final boolean downloadItem(String from_uri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URL in flight starts nothing and adds no count. Its autoplay
        // request is dropped.
        if (isPending(from_uri))
            return true;
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            // A cached item whose file has gone from disk falls through and is downloaded again.
            if (!overwrite && currentCache.isCached(from_uri)) {
                String oldPath = currentCache.getPath(from_uri);
                File oldFile = new File(oldPath);
                if (oldFile.exists()) {
                    currentCache.setStatus(from_uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from_uri, oldPath);
                    // "Download and play" of a cached item plays it at once.
                    try {
                        if (autoplay && autoplayIntent != null)
                            autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Never mind
                    }
                    return true;
                }
            }
            boolean downloadToExternalStorage = CacheSettings.isCacheEnabled();
            if (downloadToExternalStorage) {
                // QUEUED is set before the downloader starts, so cancelDownload can cancel the
                // item even before the first DOWNLOADING result.
                currentCache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if missing. Its result is not checked, so a
                // failure shows up as a downloader error.
                File cacheDirectory = new File(currentCache.getDirectory());
                cacheDirectory.mkdirs();
                // The new path is stored in the map first. The intent then reads it back, so the
                // item and the downloader use the same path.
                String to_path = currentCache.createPath(from_uri);
                currentCache.setPath(from_uri, to_path);
                // Start downloader...
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", currentCache.getPath(from_uri));
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", autoplay);
                // This tag lets the downloader receiver match the result to this cache file even
                // if the current file changes before the download ends.
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Passed to the downloader, so a response of type text/html is not accepted as
                // audio.
                downloadIntent.putStringArrayListExtra("com.mivorio.dev528355.app506243.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Counted only for a download that starts, so the early returns leave no count.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                // The URL is marked pending only after the download starts, so the early returns
                // above never leave it pending.
                addPendingUrl(from_uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
     * updates the status, pendingUrls and the count.
     */
    public final void cancelDownload(String from_uri) {
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(from_uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev528355.app506243.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", from_uri);
                cancelIntent.putExtra("com.mivorio.dev528355.app506243.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is cached, even though the file is
     * deleted in the background. The real outcome arrives as a DELETED or ERROR broadcast. An
     * empty stored path returns true with nothing changed.
     */
    public final boolean deleteItem(final String from_uri) {
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            if (CacheSettings.isCacheEnabled() && currentCache.isCached(from_uri)) {
                String path = currentCache.getPath(from_uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    final String fileToDeletePath = path;
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // Runs once the background delete ends. The map is updated only on
                                // success, so a failed delete leaves the item marked cached.
                                if (success) {
                                    currentCache.setCached(from_uri, false);
                                    currentCache.setStatus(from_uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(from_uri, fileToDeletePath);
                                } else {
                                    broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, fileToDeletePath));
                                }
                            }
                        });
                        fileDeleteTask.execute(fileToDeletePath);
                    } else {
                        // The file is already gone, so the item is simply marked not cached, and
                        // no broadcast is sent.
                        currentCache.setCached(from_uri, false);
                        currentCache.setStatus(from_uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * fileName must not be null. Switching to the current file does nothing. If a file is current,
     * its map is saved first and the switch does not merge. On the first switch, when the current
     * name is empty, load is true, so items added before it are merged into the registered map.
     */
    public final void switchCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    persistCurrent();
                    switchCache(fileName, false);
                } else
                    switchCache(fileName, true);
            } else
                switchCache(fileName, false);
        }
    }

    public final String getCacheDirectory() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    /**
     * A map already in the registry is adopted, with this service's callbacks attached and, when
     * load is true, the old current map merged into it. Otherwise an empty map is registered and
     * the loader started; its LOADED broadcast calls this again with load true. Example: on first
     * onCreate nothing is registered for "audio_cache.dat", so an empty map is made and loading
     * starts.
     */
    private void switchCache(String fileName, final boolean load) {
        AudioCacheMap loadedCache = findCache(fileName);
        if (loadedCache == null) {
            currentCache = new AudioCacheMap(1024, deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            loadedCache.deleteListener = deleteCallback;
            loadedCache.statusListener = statusCallback;
            if (load && currentCache != null && loadedCache != currentCache)
                loadedCache.merge(currentCache);
            currentCache = loadedCache;
        }
        // Set after either branch. The LOADED handler compares incoming names against it, so it
        // must name the file the load was started for.
        currentFileName = fileName;
    }

    private void persistCurrent() {
        // The map is registered under its name before the save starts.
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    final void loadCache(final String fileName) {
        // An empty name, or the name already loading, starts nothing. loadingFileName is set
        // before the loader starts, so a broadcast arriving after that finds it set.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    private boolean isUsedSinceSave() {
        // Example: a change at 1500 after a save that started at 1000 gives true. With no change
        // since that save it is false. At startup both are 0, so nothing counts as changed.
        return (lastUsedMillis > lastSavedMillis);
    }

    private void saveCache(final String fileName) {
        // This always saves the current map, even under a name that is not currentFileName, for
        // example an explicit SAVE_CACHE file name.
        startSaver(fileName, currentCache);
    }

    private void saveCurrentCache() {
        if (isUsedSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name, a null map, or a save already running for the same name starts
        // nothing. Saves for different names can run at once, but savingFileName tracks only the
        // latest.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts.
            registerCache(fileName, cacheMap);
            saverIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartedMillis = System.currentTimeMillis();
            // Started as a foreground service, so it can run even while the app is in the
            // background.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    public static void registerCache(final String fileName, final AudioCacheMap cacheMap) {
        // A null map removes the entry, and an empty or null name is ignored. Because registration
        // happens only here, the registry exists before any put.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(fileName, cacheMap);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }

    public static AudioCacheMap findCache(final String fileName) {
        // Returns null for an empty or null name, before the first registration, or when nothing
        // is registered under the name.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        return null;
    }

    final static int getDefaultCapacity() {
        // The same capacity this class passes each time it builds a new AudioCacheMap.
        return 1024;
    }

    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Stored in private preferences under "notfound_" plus the file name, so the mark
            // survives restarts. Nothing in this class clears it.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    public final void mergeAndDeleteCache(final String fileName) {
        // fileName must not be null. Marked files and the current file are skipped. No outstanding
        // marker is kept, so repeated calls before the result arrives start repeated loads.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
            // This flag sends the result to the merge-and-delete branch of the loader receiver
            // rather than to the normal load handling.
            loaderIntent.putExtra("com.mivorio.dev528355.app506243.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    final void broadcastLoaded(final String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastSaved(final String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * A generic error with an empty FILE, sent when the failing item or file is not known.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses the same action as broadcastError. Receivers tell them apart by FILE and ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev528355.app506243.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(final String from_uri, final String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", from_uri);
        deletedIntent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastDownloading(final String from_uri, final String path) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", from_uri);
        downloadingIntent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(final String from_uri, final String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", from_uri);
        downloadedIntent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastStatusChanged(final String key, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must read it back with valueOf.
        intent.putExtra("com.mivorio.dev528355.app506243.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev528355.app506243.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadItem finds the file already on disk. It carries the
     * existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service, so clients call its methods
        // directly in the same process.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registration and broadcasts below depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel is created before any foreground
        // notification is shown, and is set to low importance, hidden on the lock screen, and
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one before the status listener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(1024, deleteCallback);
        }
        currentCache.statusListener = statusCallback;
        // Each receiver is registered only once, and all are registered before switchCurrentCache
        // starts a load, so its LOADED result is not missed.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the outstanding-save marker when the receiver is first registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the outstanding-load marker when the receiver is first registered.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev528355.app506243.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
        // The screens pick the shared cache file when they bind; it is picked here too, so that a
        // request started before any screen binds finds it loaded, and others find its map with
        // findCache.
        switchCurrentCache("audio_cache.dat");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
            // When no file name is given, the current file is used. If both are empty, saveCache
            // starts nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when the cache changed after the last save
            // started. Without it, the save always runs.
            if (!onlyIfChanged || isUsedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FILENAME");
            // The same fallback as SAVE_CACHE. An empty result makes loadCache start nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT");
            // Goes through downloadItem, so the pending, already-cached and cache-disabled rules
            // apply to started requests too.
            downloadItem(from_uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev528355.app506243.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
            deleteItem(from_uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result can reach the service while it is being
        // torn down. Results still in flight are lost, and pendingUrls is not cleared.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map is saved only if it changed after the last save started.
        saveCurrentCache();
        if (currentCache != null) {
            // The map stays in the static registry. Detaching the listeners stops it from calling
            // back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With the map gone, the item methods fall back to their null defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
