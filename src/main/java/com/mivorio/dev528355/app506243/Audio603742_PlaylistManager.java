/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as readStatus and
 * isLoading can check progress from other components without a service instance. The last loaded
 * or expanded playlist is kept in the static currentPlaylist, and the expand and save actions read
 * it, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, and they flag the loader or expander that queued work is
 * using.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603742_PlaylistManager extends IntentService {
    /**
     * These action strings pick the branch in onHandleIntent, except ACTION_CANCEL, which
     * onStartCommand handles before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private SharedPreferences file where the status is stored under the key
     * "STATUS".
     */
    private static final String PREFS_PREFIX = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them.
     * UNEXPECTED_ERROR is used for every failure and cancellation, with the status name in
     * EXTRA_STATUS so receivers can tell the cases apart.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String UNEXPECTED_ERROR = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.ERROR";

    /**
     * The field is volatile because onHandleIntent writes it on the worker thread, while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader and expander are replaced on each request and kept in fields so that
     * onStartCommand and onDestroy, on another thread, can reach the running one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This flag is never cleared, so any request this instance handles after a cancel is reported
     * as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The field is static, so the playlist outlives the service instance and is shared with the
     * static getCurrentPlaylist and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603742_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any file that loads without
        // error counts as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // Constructor
    public Audio603742_PlaylistManager() {
        super("Audio603742_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader can be stopped at any time except when saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the default is one day: 24*60*60*1000 = 86,400,000 ms,
            // which fits in an int before it is widened.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The result is thrown away if anything was cancelled, even though the load itself
            // finished. The expander check also covers an expander left over from an earlier
            // expand in this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) goes out in the
            // broadcast, and currentPlaylist is left unchanged.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            // With no current playlist, this branch skips to the ERROR_EXPANDING broadcast with a
            // null playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // The caller must supply all four array ids, because 0, the default, is not a
                // valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null filename does not. In that case
                // savePlaylist later sets ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander gets only the id and title; the four fields copied below
                        // carry the rest of the original playlist into the expanded one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] files, titles, descriptions, trackTypes;
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.options = playlist.options;
                            expander.settings = playlist.settings;
                            expander.category = playlist.category;
                            expander.metadata = playlist.metadata;
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // This catches a cancel that came in while expand was running on this thread.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order is: set the status, notify AudioService, replace currentPlaylist,
                    // broadcast, and then save if asked. The save sets the status again and sends
                    // its own saved or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the service that the current playlist has been expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Communicate the result of the expansion
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
            }

            // Having got here something has gone wrong - notify that the expansion was
            // unsuccessful
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // This saves currentPlaylist as it is now, which is null if nothing was loaded, set or
            // expanded. In that case the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
    }

    /**
     * The check uses the persisted status, so a LOADING or EXPANDING value written before the
     * process ended stays in place until the next setStatus.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first, and then the value is written synchronously with commit, so
     * readStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * The current status is attached, so callers must set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(UNEXPECTED_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * The playlist is returned only when it is FRESH, and AudioService is told before
     * onHandleIntent checks for cancellation. For example, with maxAgeMillis 86,400,000 and a
     * timestamp 90,000,000 ms before now, the age is over the limit, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        // now is read before load, so the time the load takes is not counted in age.
        long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, from a timestamp in the future, is treated as stale unless
                    // the age check is turned off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null)
            setStatus(newStatus);

        return playlist;
    }

    /**
     * It returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus constant
     * name, because Enum.valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getPrefsKeyPrefix() {
        return PREFS_PREFIX + ".";
    }

    /**
     * This lets other code supply the playlist that later expand and save requests will use,
     * without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or an empty filename gives ERROR_SAVING at once. Otherwise the result is
     * SAVED and a saved broadcast, or, on IOException, ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so that onStartCommand can reach the saving loader,
            // while onDestroy skips it as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag work that is already running on the worker
        // thread. The cancel intent is still passed to super and queued, but no branch in
        // onHandleIntent matches it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
