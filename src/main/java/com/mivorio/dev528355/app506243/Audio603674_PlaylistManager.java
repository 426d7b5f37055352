/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Progress
 * is held in the volatile status field and also written by setStatus to private SharedPreferences,
 * so the static helpers such as isLoading can read it without a service instance. A successful
 * load or expand replaces the static currentPlaylist and notifies AudioService. An expand takes
 * currentPlaylist as its source, and a save writes it out, so both need an earlier load or
 * setCurrentPlaylist. A cancel request is handled in onStartCommand on the main thread, where it
 * flags the running loader or expander; onHandleIntent checks those flags after each load and each
 * expand.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving playlists.
 */
public class Audio603674_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast this service sends goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by the action and broadcast names below, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app506243.Audio603674.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * The extra keys use their own prefix without the Audio603674 segment, so they do not start
     * with ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603674.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * The expander and loader fields are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Set by a cancel intent and never reset in this class.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError reads this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603674_PlaylistManager() {
        super("Audio603674_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio603674_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. On cancel the status stays LOADING; on fail it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String loadFile, long maxAge) {
        Playlist playlistFromFile = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                fileStore.load(this, loadFile);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlistFromFile;
                }
                // Example: with maxAge set to one day (86,400,000 ms) and a file timestamp two
                // days old, age is 172,800,000, which exceeds maxAge, so the status becomes STALE
                // and null is returned.
                long age = now - fileStore.timestamp;
                // A timestamp later than now gives a negative age, which also counts as stale.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlistFromFile;
                }
                playlistFromFile = fileStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlistFromFile);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistFromFile;
    }

    /**
     * Returns UNKNOWN if the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio603674_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the try body and ends in ERROR_SAVING
     * with an error broadcast, as an IOException from save does; only a full save broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String saveFile) {
        try {
            boolean canSave = (playlist != null) && (saveFile != null)
                    && !"".equals(saveFile);
            if (canSave) {
                setStatus(PlaylistStatus.SAVING);
                fileStore = new Playlist.PlaylistLoader(playlist);
                if (fileStore == null) {
                    return;
                }
                fileStore.save(this, saveFile);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(saveFile);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFile, null);
    }

    /**
     * Keeps the field and the preference in step so the static readers and this instance agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String saveFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread and returns only once the value
                // is stored.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and it also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Get the LocalBroadcastManager instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel the loader and the expander if they are still working.
     */
    @Override
    public void onDestroy() {
        // Stop the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // Cancels by setting the loader state directly.
            if ((fileStore != null)
                    && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop the expander.
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the file name is checked, so a bad request moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String loadFile = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if ((loadFile == null) || "".equals(loadFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFile, null);
                return;
            }

            final Playlist playlist = loadPlaylist(loadFile, maxAge);

            // Any cancel seen after loading wins over the result, so no playlist is stored or
            // broadcast.
            if (cancelled
                    || ((fileStore != null) && fileStore.isCancelled())
                    || ((expander != null) && expander
                            .isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(loadFile, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, loadFile);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, loadFile);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            // The expand source is the current playlist; with none, the request fails with no
            // playlist id in the error broadcast.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist oldPlaylist = Audio603674_PlaylistManager.currentPlaylist;
            String failPlaylistId = null;
            if (oldPlaylist != null) {
                failPlaylistId = oldPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, failPlaylistId);
                return;
            }
            Playlist newPlaylist = null;
            // Get the parameters for how to expand
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns off the save; a null name passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfter = !"".equals(saveFile)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // If cancelled, don't expand.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                newPlaylist = null;
                return;
            } else {
                // Expand the playlist from the given resource arrays.
                if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the old playlist's id and title, and its
                        // artist, artwork, album and description are copied over before expanding.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = res
                                    .getStringArray(filesResId);
                            String[] titles = res
                                    .getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            expander.artist = oldPlaylist.artist;
                            expander.artwork = oldPlaylist.artwork;
                            expander.album = oldPlaylist.album;
                            expander.description = oldPlaylist.description;
                            newPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel from onStartCommand during expand is caught here, before any success status
            // is set.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, failPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist; currentPlaylist is replaced only below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(newPlaylist, saveFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, failPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again when the input is valid and overwrites it with
            // ERROR_SAVING when not.
            setStatus(PlaylistStatus.SAVING);

            final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, saveFile);

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a queued
     * job is still running; the cancel intent still goes to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Abort any background worker tasks begun by intent(s).
                final Playlist.PlaylistLoader localLoader = fileStore;
                if (localLoader != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                final Playlist.PlaylistExpander localExpander = expander;
                if (localExpander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once the flags are set, which also triggers the
                // onDestroy cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
