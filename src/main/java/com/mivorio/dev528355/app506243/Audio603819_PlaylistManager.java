/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with track arrays from string-array resources, and saving
 * it. Results go out as local broadcasts. Each status change is kept in a field and also written
 * to a private SharedPreferences file, so other components can poll it through the static
 * readStatus and isBusy helpers. The last loaded or expanded playlist sits in a static volatile
 * field that expand and save read. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread checks after each step.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio603819_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BCAST_LOAD_SUCCESS = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_LOAD_FAILED = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Replaced only after a successful load or expansion, so a failed or cancelled request keeps
     * the previous playlist. Expand and save always act on whatever this holds when they start.
     */
    private static volatile Playlist currentPlaylist;

    private static final String KEY_PREFIX = "com.mivorio.dev528355.app506243.Audio603819.";
    /**
     * Name of the SharedPreferences file used by readStatus and writeStatus. The status is stored
     * there under the STATUS key as the enum constant's name.
     */
    private static final String PLAYLIST_STATE_KEY_PREFIX = KEY_PREFIX + "PlaylistManager";
    private static final String PLAYLIST_STATE_KEY_STATUS = "STATUS";

    private static final String BCAST_SAVED = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BCAST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.action.SAVE";

    private static final String BCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager.action.CANCEL";

    /**
     * Mirrors the last value passed to setStatus. The broadcast helpers read it, so each broadcast
     * reports the status set just before it was sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Always points at the latest loader, whether it is used for reading or writing, so
     * onStartCommand and onDestroy on the main thread can mark it cancelled. Volatile so the
     * worker thread sees that change.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Once a cancel intent arrives, later loads and expansions handled by
     * this same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio603819_PlaylistManager() {
        super("Audio603819_PlaylistManager");
    }


    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no instance of this service exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as busy for loading and for saving, because an expansion replaces the
     * current playlist and may end with a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the system restarts it without redelivering
        // the original.
        if (intent == null) {
            return;
        }


        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra is
            // absent. createLoadIntent passes 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

            // Fails before any file access; the error broadcast carries ERROR_LOADING.
            if (filename == null ||  "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null when the file is stale, missing, unreadable or cancelled, and leaves
            // the matching status behind. After a cancel the status is still LOADING.
            final Playlist newPlaylist = loadPlaylist(filename, maxAge);

            // Checked after the read, so a playlist that finished loading before the cancel
            // arrived is thrown away. An expander left over from an earlier expansion also counts
            // if it was cancelled.
            if (cancelled || ((fileStore != null && fileStore.isCancelled())
                    || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    // loaded okay... tell UI
                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BCAST_LOAD_SUCCESS);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else {
                // failure... tell UI
                final Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BCAST_LOAD_FAILED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // At this point the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentBroadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Also sets the busy state that isBusyLoading and isBusySaving report.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // A missing extra gives id 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A missing filename is null rather than empty, so a requested save still runs.
            // savePlaylist then reports ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename) && saveRequested;
            final Playlist newPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Stored in the field before the arrays are read and expanded, so a cancel
                    // arriving during the expansion can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] trackFiles = r.getStringArray(filesResId);
                        final String[] trackTitles = r.getStringArray(titlesResId);
                        final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the current playlist's id, title and
                        // metadata; only the tracks come from the resource arrays.
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        newPlaylist = expander
                                .expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                .build();
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

            } else {
                newPlaylist = null;
            }

            // A cancel that lands during expand() throws away its result, and the current playlist
            // stays unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before currentPlaylist is replaced
                // and the EXPANDED broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BCAST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(intentBroadcast);
                }

                // Runs after the EXPANDED broadcast, moving the status on to SAVING and then SAVED
                // or ERROR_SAVING, each with its own broadcast.
                if (shouldSave) {
                    savePlaylist(newPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {

        }
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        final long now;
        // A fresh loader for each load, published in the field so a cancel can flag it during the
        // read.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Captured before the read starts, so the file's age is measured from the moment
                // loading began.
                now = System.currentTimeMillis();
                fileStore.load(this, filename);

                // A cancelled read leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // Check if the playlist file is too old or not
                    long dataAge = now - fileStore.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, dataAge
                    // is greater than maxAge, so the result is STALE. A timestamp in the future
                    // gives a negative age and is also stale. A maxAge of 0 or less skips this
                    // check.
                    if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }

                    // The playlist is built only after the freshness check passes, then handed to
                    // AudioService.
                    newPlaylist = fileStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Gives "com.mivorio.dev528355.app506243.Audio603819.PlaylistManager." with a trailing dot,
     * which differs from the SharedPreferences file name used for the status.
     */
    public static String getKeyPrefix() { return KEY_PREFIX + "PlaylistManager."; }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load-time loader with one wrapping the playlist to write, so onDestroy
            // sees the save as the current file operation.
            fileStore = new Playlist.PlaylistLoader(newPlaylist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, so it flags the loader and
            // expander directly instead of waiting in the queue. The intent is still passed to
            // super, where it reaches the empty cancel branch of onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels a loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the persisted copy together, so the broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PLAYLIST_STATE_KEY_STATUS, newStatus);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_STATE_KEY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATE_KEY_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                s = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATE_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_STATE_KEY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is
                // readable by readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast sent by this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish its write, while a running or pending load is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastSaved(String filename) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BCAST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so receivers can tell ERROR_* from CANCELLED_* outcomes and
        // know which operation failed.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the
     * given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603819_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so any existing file
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
