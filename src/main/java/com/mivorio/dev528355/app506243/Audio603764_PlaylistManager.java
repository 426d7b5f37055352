/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time. A cancel intent is caught earlier, in onStartCommand on the calling thread, so
 * it can stop the request that is running. Every step goes through setStatus, which keeps the
 * status in a field for outgoing broadcasts and in shared preferences, so the static getStatus and
 * is... helpers can read it from any ContextWrapper. The static currentPlaylist links the
 * requests: a load sets it, an expand reads it and replaces it with the expanded result, and a
 * save writes it out. Outcomes go out as local broadcasts carrying a status name, a filename or a
 * playlist id.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 * Intents are queued and only one request is processed at a time. Running requests can be cancelled.
 */
public class Audio603764_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; they share the prefix returned by
     * getActionPrefix, and ACTION_CANCEL is acted on in onStartCommand rather than on the worker
     * thread.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.EXPAND";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them; each
     * one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * These keys lack the Audio603764 segment, so getActionPrefix does not match them;
     * EXTRA_STATUS holds a PlaylistStatus name as a String, not the enum.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus stores the status name, so the static getStatus can
     * read it without a service instance.
     */
    private static final String PREFS = "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Replaced by each load or save request; the cancel path in onStartCommand and onDestroy
     * reaches whichever loader or expander is stored here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate and used by every broadcast, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load the given playlist file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service; a max age of 0 makes loadPlaylist accept
        // the file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audio603764_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio603764_PlaylistManager");
    }

    /**
     * Load the playlist from the given file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only on the FRESH path; every other path returns null and leaves
        // STALE, NOT_FOUND or ERROR_LOADING in status (or LOADING if cancelled) for onHandleIntent
        // to report.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured against the moment the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio603764_PlaylistManager.this, filename);

                // A cancelled load returns null and leaves the status at LOADING as set by
                // onHandleIntent. A failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000 (one day) and a timestamp two hours old, age is
                    // 7,200,000, which passes and gives FRESH; at 25 hours old, or with a
                    // timestamp later than now (negative age), the result is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.readPlaylist(Audio603764_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Without a stored key the result is UNKNOWN; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Get the action prefix for intents.
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
        return "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While status is SAVING, onDestroy leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the field, so a cancel request now targets
            // this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Audio603764_PlaylistManager.this, filename);
                // The success path returns here and skips the shared error tail below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename is left out of the error broadcast.
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain singleton instance of the LocalBroadcastManager.
        // While this is not a class derived from Context, a Context can be provided
        // to the call as the LocalBroadcastManager uses the Context solely
        // to get at the current application, which is accessible via the
        // method getApplicationContext().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled by setting its state directly, the expander through cancel().
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if it's running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel the expander if it's running.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time on its worker thread; a null intent does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {			// Load playlist from the given file.
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day.
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation turns the request into CANCELLED_LOADING, even when a
                    // playlist was read; playlistExpander is whatever expander the last expand
                    // request left in the field.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no current playlist to expand.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist during this request does not change
                // the playlist being expanded.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Resource IDs of string arrays, passed to expand in this order; the
                    // DESCRIPTIONS extra is read into mediaAlbums and becomes the third array.
                    int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int mediaTitlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int mediaAlbumsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked once before any work; the error broadcast carries the
                    // playlist id and no filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;

                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand runs, so onStartCommand and
                                // onDestroy can cancel it mid-expansion; id and title come through
                                // the constructor, the other metadata through the fields set
                                // below.
                                playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] mediaFiles = res.getStringArray(mediaFilesResId);
                                    String[] mediaTitles = res.getStringArray(mediaTitlesResId);
                                    String[] mediaAlbums = res.getStringArray(mediaAlbumsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.author = unexpandedPlaylist.author;
                                    expander.artwork = unexpandedPlaylist.artwork;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.category = unexpandedPlaylist.category;
                                    expandedPlaylist = expander.expand(mediaFiles, mediaTitles, mediaAlbums, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked after expand and wins over any result it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before broadcasting, so receivers read
                            // the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, so the stored status no longer reads
                        // EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) { // Save playlist to the given file.
                // savePlaylist sets SAVING again; a null currentPlaylist or filename ends there in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {	// Cancel the current operation, then clean up and stop this service.
                // See onStartCommand() for logic.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with the request ahead of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only allow cancellation request to run concurrently with another request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is set first, so the worker sees the cancel even when no loader or expander
            // has been created yet.
            cancelled = true;

            // Cancel the loader if it's running.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expander if it's running.
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // Passing every intent to super queues it, including the cancel intent, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the status of the playlist manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences, so a broadcast sent right after setStatus
        // carries the new status.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Carries only the filename; the status is already SAVED when this is sent.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the status of the playlist manager.
     */
    private void putStatus(String setting, PlaylistStatus status) {
        // Stores the enum name, which getStatus turns back with valueOf; commit writes
        // synchronously, so the new value can be read once setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(setting, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers must call setStatus before this; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so any ContextWrapper can query them without holding
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // After a finished load the status is FRESH, STALE or an error, so this returns false.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
