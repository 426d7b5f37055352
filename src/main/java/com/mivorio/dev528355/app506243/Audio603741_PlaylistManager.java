/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. Load
 * reads a file through PlaylistLoader, checks its age and stores the result in the static
 * loadedPlaylist; expand and save then work from that shared field rather than from intent data.
 * Every step records its PlaylistStatus both in the volatile status field and in shared
 * preferences, and the static readers query the preferences copy from any context. Cancel requests
 * skip the queue: onStartCommand sets a flag and cancels the current loader and expander, which
 * the worker checks after each step.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app506243.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background. The current status is kept in the shared preferences so it can
 * always be queried, and results are reported as broadcasts through a LocalBroadcastManager.
 */
public class Audio603741_PlaylistManager extends IntentService {

    /**
     * Static initializers run in order, so calling getActionPrefix() here is fine; ACTION_LOAD,
     * for example, is the prefix followed by "action.LOAD".
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * EXTRA_ERROR_STATUS carries the PlaylistStatus name that is current when an error or
     * not-loaded broadcast is sent.
     */
    public static final String EXTRA_ERROR_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras name string-array resources that the expand path reads as parallel lists;
     * a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * It is combined with EXTRA_FILENAME in the expand path, and an empty filename turns saving
     * off.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Only createLoadIntent sets this, to 0; an intent without it gets a one-day default in
     * onHandleIntent, and any value of 0 or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each result broadcast is sent through the local broadcast manager with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Set to true when the service is asked to cancel all pending tasks, so that pending requests in the queue aren't started. 
    private volatile boolean cancelled;
    /**
     * setStatus keeps this in step with the stored preference, and broadcastError reads it, so a
     * status must be set before its error broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This holds the most recent loader, replaced on each load or save. It is a field so
     * onStartCommand and onDestroy, which run on the main thread, can mark it cancelled while the
     * worker uses it.
     */
    private volatile PlaylistLoader fileStore;
    /**
     * The most recent expander, kept for the same cross-thread cancel as fileStore.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance. A successful load, a successful expand or
     * setLoadedPlaylist sets it, and the expand and save actions read it.
     */
    private static volatile Playlist loadedPlaylist;

    public Audio603741_PlaylistManager() {
        // The simple class name becomes the worker thread's name.
        super(Audio603741_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes the service load a playlist from a file, regardless of its age.
     * 
     * @param context the context to start the service from
     * @param filename the name of the playlist file
     * @return an Intent that can be passed directly to {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Allow indefinite age to be loaded instead of MAX_AGE_MILLISECS (default is one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed after load. A failed loader sets ERROR_LOADING; a cancelled one sets no
     * status here. A maxAgeMillis of zero or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        fileStore = new PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    boolean fresh = true;
                    if (maxAgeMillis > 0) {
                        long ageMillis = now - fileStore.timestamp;
                        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                        // before now, the age is over the limit and the file is STALE. A timestamp
                        // in the future gives a negative age and is also stale.
                        fresh = ageMillis >= 0 && ageMillis <= maxAgeMillis;
                    }
                    if (fresh) {
                        // FRESH is set and AudioService is told before onHandleIntent stores the
                        // playlist and broadcasts it.
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file is not read, so null is returned and the caller sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    // A cancelled loader leaves the status at LOADING here, and the caller sees
                    // the cancel through isCancelled().
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those used in putStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant; a missing key gives UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Public and static because the static action constants are built from it before any instance
     * exists.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.";
    }

    /**
     * Makes the provided playlist available to the service.
     * 
     * @see #createLoadIntent(Context, String)
     * @param playlist the playlist to pass to the service
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Call this before sending an expand or save intent, because those actions read this field
        // and not an intent extra.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching the
        // file store.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy leaves this loader running
            // and the write can finish.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The error broadcast carries ERROR_SAVING because it reads the status field
                    // set just above.
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves the broadcasts in this process, and the preference serves readStatus
     * callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the field, so each caller sets the matching error status first.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Answers true if the stored status says the service is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored preference, so the answer is whatever status was last committed,
        // even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both statuses mean a write may follow, since an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and all of them run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the SAVING status is left alone so the file write can finish; otherwise a
        // running or pending loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Incoming intents are queued and handled one at a time on the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The default is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, and
                // createLoadIntent sends 0 to turn the limit off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns: the service-wide cancel flag, a
                    // cancelled loader or a cancelled expander all turn the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared field is set before the broadcast is sent, so a
                                // receiver calling getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_ERROR_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename fails before any loader is made.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the other combined checks report
                // it during the whole expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesListRsrcId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesListRsrcId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsListRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesListRsrcId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with filename "list" and the flag true, the expanded playlist is
                    // saved; with filename "" nothing is saved, whatever the flag says.
                    boolean saveExpanded = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before an expander is made, so an expand still in
                    // the queue after a cancel stops at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request and kept in the field so a
                            // cancel request or onDestroy can reach it.
                            expander = new PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesListRsrcId);
                                String[] titles = res.getStringArray(titlesListRsrcId);
                                String[] descriptions = res.getStringArray(descriptionsListRsrcId);
                                String[] trackTypes = res.getStringArray(trackTypesListRsrcId);

                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.settings = playlist.settings;

                                // The four arrays are passed to the expander as parallel lists,
                                // and build() produces the new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later save
                            // action writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in the same request after the broadcast, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the shared field holds at this point, which may be a loaded
                // or an expanded playlist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already acted on in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is acted on here right away instead of waiting in the queue behind the request being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread and read by the worker, which is why the field is volatile.
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() ends the service, and its onDestroy also cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // The cancel intent still goes to the superclass, which queues it, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
