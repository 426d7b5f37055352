/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a stored playlist through a
 * PlaylistLoader, can reject it by age, and keeps the result in the static lastPlaylist. EXPAND
 * builds a new playlist from that one plus four string-array resources and may then save it, while
 * SAVE writes lastPlaylist to a named file. Each state change is recorded as a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers such as isExpanding can
 * answer from any context without reaching the service. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the active loader or expander before queued intents reach
 * onHandleIntent.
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

public class Audio603676_PlaylistManager extends IntentService {
    /**
     * Intent actions sent to this service and broadcast actions sent back through
     * LocalBroadcastManager; the service compares actions with equals, so senders must use these
     * exact strings.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.CANCEL";

    /**
     * Extra keys read from incoming intents and written onto outgoing broadcasts; EXTRA_FILENAME
     * serves both as the file to load and as the file to save to.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    /**
     * Name of the private SharedPreferences file that holds the latest status under PREF_STATUS,
     * which readStatus reads back.
     */
    private static final String PREFS = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * onStartCommand and onDestroy read these fields on the main thread while onHandleIntent
     * writes them on the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static volatile Playlist lastPlaylist;

    public Audio603676_PlaylistManager() {
        super("Audio603676_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist,
     * so any stored playlist is accepted however old.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio603676_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading fails, is cancelled, the file is missing
     * or the data is too old; each null path except cancellation records its reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // The time before loading, not after, is what gets compared with the stored timestamp.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            // a stored playlist older than the allowed age is not used
            long age = start - loader.timestamp;
            // A negative age means a timestamp in the future and is also rejected. Example: maxAge
            // 86,400,000 (24 hours) and a timestamp 90,000,000 ms before start give age
            // 90,000,000, which is above the limit, so status becomes STALE and null is returned.
            // A maxAge of 0 skips this block.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status last written by any instance of this service, returning UNKNOWN when none
     * is stored. The stored text must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs == null)
            return status;

        if (!prefs.contains(PREF_STATUS))
            return status;

        String state = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(state);

        return status;
    }

    public static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes the playlist to saveFileName through a PlaylistLoader wrapping it, then broadcasts
     * SAVED or an error. A null playlist or a null or empty name fails at once with ERROR_SAVING.
     * The new loader replaces the field, and onDestroy leaves it uncancelled while status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; state changes go through here so
     * readStatus sees them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String saveFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, saveFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller sends its
        // broadcast and a receiver calling readStatus sees the new value.
        editor.commit();
    }

    /**
     * Sends the current status name as the error cause, so callers call setStatus first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any checks so isLoadingOrExpanding reports true while the
            // request runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; loadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hrs
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading even when a playlist came back, so a cancel
            // that arrives mid-load suppresses the LOADED broadcast.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the collection that a following EXPAND works
                    // from.
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else {
                // The NOT_LOADED broadcast carries the status set in loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from lastPlaylist; the intent supplies no source playlist.
            Playlist collection = lastPlaylist;
            if (collection == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String collectionId = collection.id;

            // Each id defaults to 0 when absent; Resources.getStringArray throws NotFoundException
            // for an id that names no string array, so all four must be supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than the empty string. A null filename
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, collection.id);
                return;
            } else if (collection != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes id and title from the collection, and the next four
                    // assignments copy the collection's link, options, settings and category onto
                    // it.
                    expander = new Playlist.PlaylistExpander(collection.id, collection.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.link = collection.link;
                        expander.options = collection.options;
                        expander.settings = collection.settings;
                        expander.category = collection.category;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }

                }
            }

            // onStartCommand may cancel the expander while expand runs, so its flag is checked
            // before the result is used.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, collectionId);
                return;
            }

            if (playlist != null) {
                // Status becomes EXPANDED and AudioService is notified before the broadcast, and
                // lastPlaylist is replaced so a later SAVE writes the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // When saving follows, the final status is SAVED or ERROR_SAVING rather than
                // EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFileName);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, collectionId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // SAVING is set here and again in savePlaylist; a missing lastPlaylist or filename
            // ends in ERROR_SAVING with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, saveFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled; otherwise a pending or running loader
        // is, and a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the active loader or expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any context even when the service is
     * not running, and they report whatever status a stopped instance left behind.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
