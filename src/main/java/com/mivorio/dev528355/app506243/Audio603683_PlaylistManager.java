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
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 * This service communicates the results of background operations to its clients via broadcast
 * events ({@link LocalBroadcastManager}).
 */

public class Audio603683_PlaylistManager extends IntentService {

    /**
     * The name of the intent action indicating a playlist is to be loaded.
     * <p>Intents of this type must also include the file name of the playlist
     * as a string extra with key {@link #EXTRA_FILENAME} and may include the maximum allowed age of the
     * playlist as a long extra with key {@link #EXTRA_MAX_AGE_MILLISECS}</p>
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.LOAD";

    /**
     * The name of the intent action indicating the current playlist is to have its content
     * expanded from string array resources.
     * <p>The resource ids of the string arrays are given as int extras
     * with keys {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.</p>
     * <p>When the expansion is complete, a {@link #ACTION_PLAYLIST_EXPANDED}
     * broadcast will be made. Then, if {@link #EXTRA_SAVE_AFTER_EXPANDING} is true,
     * the playlist is saved using the file name in {@link #EXTRA_FILENAME}.</p>
     * <p>To cancel the process, call startService with a {@link #ACTION_CANCEL} intent.</p>
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.EXPAND";

    /**
     * The name of the intent action indicating the current playlist is to be saved.
     * The file name is specified via the intent extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.SAVE";

    /**
     * The name of the intent action indicating a currently-running loading/expanding/saving
     * operation is to be cancelled.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.CANCEL";

    /**
     * The name of an intent string extra with the file name of the playlist.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

    /**
     * The name of an intent long extra with the playlist's max age (in milliseconds). A value
     * of zero or less indicates there is not a maximum age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of an intent boolean extra that indicates whether or not the {@link #ACTION_EXPAND}
     * should save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Contains the current playlist status (see {@link PlaylistStatus}).
     * This extra is attached to error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

    /**
     * The name of an intent int extra that specifies the resource id of a string array of files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The name of an intent int extra that specifies the resource id of a string array of titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The name of an intent int extra that specifies the resource id of a string array of
     * descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The name of an intent int extra that specifies the resource id of a string array of
     * track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of an intent string extra that gives the ID of the playlist concerned by a broadcast.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast action that indicates that a Playlist has been loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that indicates that a Playlist was not loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that indicates that a Playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action that indicates that a Playlist has been expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that indicates an error occurred during a service operation, indicated by
     * {@link #EXTRA_STATUS}.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences in which the status is persisted.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager";

    /**
     * Written by the worker thread and read on the main thread in onDestroy, so it is volatile. It
     * is also persisted; see setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
     * is never cleared, so after a cancel every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker. It holds the
     * loader of the most recent read or write.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Static, so the playlist outlives this service instance and callers of getCurrentPlaylist can
     * reach it without binding.
     */
    private static volatile Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio603683_PlaylistManager() {
        super("Audio603683_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action ACTION_LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603683_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status is persisted as well as kept in memory. This lets the static isLoading, isSaving
     * and isExpanding checks read it from any context, even when no service instance exists.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Saves the given playlist to the given file.
     * @param playlist the playlist to save
     * @param fileName the file name; if null or blank an error is broadcast
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            // The status must be set before broadcastError, which copies the current status into
            // the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;
        try {
            playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Loads the specified playlist file.
     * @param filePath the file name of the playlist
     * @param maxAgeMS the maximum allowed age; zero or less for no limit
     * @return the Playlist object loaded or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMS) {
        Playlist results = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return results;
        try {
            // The time is taken before reading, so the read itself does not count toward the age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filePath);
            // A read that failed or was cancelled without throwing sets ERROR_LOADING and
            // returns null.
            if (!playlistFile.isCancelled() &&
                !playlistFile.hasFailed()) {
                // Playlists older than the maximum age are reported as stale
                long loaderLastModified = playlistFile.timestamp;
                long ageMS = now - loaderLastModified;
                // With a limit set, a file dated in the future (negative age) is also stale.
                // Example: a max age of 86400000 (one day) and a file modified 25 hours ago give
                // an age of 90000000, so the status is STALE and null is returned.
                if (maxAgeMS > 0 &&
                        (ageMS < 0 ||
                        ageMS > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    results = null;
                } else {
                    results = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(results);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // told apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return results;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is read from the field at call time, so callers set it first.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the last loaded/expanded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a value indicating if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a value indicating if a playlist is currently being loaded/expanded.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a value indicating if a playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING is included because an expand can finish with a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
            if (sp.contains("STATUS")) {
                String sStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // A missing key yields UNKNOWN. A stored name that matches no constant makes
                // valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(sStatus);
            }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor, because the service context is not
        // attached until onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop background work that is still running
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isRunning() ||
                        playlistFile.isPending())) {
            // When the status is SAVING the loader is never marked cancelled here; only loaders in
            // other states are.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on a worker thread.
     *
     * @param intent
     * @see PlaylistStatus
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra a one-day limit applies. createLoadIntent always puts 0, which
            // disables the limit.
            final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filePath == null ||
                    "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }
            Playlist playlist = loadPlaylist(filePath, maxAgeMS);
            // Report cancellation if it was requested while loading
            if (cancelled ||
                    (playlistFile != null &&
                            playlistFile.isCancelled())) {
                // A cancel takes precedence over any result, so a playlist read before the cancel
                // was noticed is dropped.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }
            // An expander cancelled earlier in this instance also makes this load report
            // cancellation.
            if (playlistExpander != null &&
                    playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }
            // Broadcast the result
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers that call getCurrentPlaylist see
                    // this playlist.
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra(EXTRA_FILENAME, filePath);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistIntent);
                }
            } else {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                playlistIntent.putExtra(EXTRA_STATUS, status.name());
                playlistIntent.putExtra(EXTRA_FILENAME, filePath);
                broadcaster.sendBroadcast(playlistIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion, so cancel and error broadcasts name the source playlist.
            String playlistId = playlist.id;
            // Each missing id extra defaults to 0, which is not a valid resource id, so
            // getStringArray cannot resolve it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name disables saving. A null one does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfter = ("".equals(filePath)
                    ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expanded = null;
            // A cancel request that arrived before expanding started
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.settings = playlist.settings;
                        playlistExpander.options = playlist.options;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.metadata = playlist.metadata;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel during expansion discards the result.
            if (playlistExpander != null &&
                playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This call receives the expanded playlist, which becomes current below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before broadcasting, as for loads.
                    setCurrentPlaylist(expanded);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(playlistIntent);
                }
                // Saving runs after the expanded broadcast, so clients see EXPANDED before SAVING
                // or SAVED.
                if (saveAfter)
                    savePlaylist(expanded, filePath);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist rejects a null current playlist or a blank name with ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When onStartCommand is called intent can be null, e.g.
        // if the system restarts this app after forcing it to stop.
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because IntentService runs queued
            // intents one at a time on its worker. Handled in onHandleIntent, it would arrive only
            // after the operation it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
