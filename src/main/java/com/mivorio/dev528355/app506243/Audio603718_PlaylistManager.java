/*
 * Loads a saved playlist, expands the current playlist with tracks from string-array resources, or
 * saves it, handling one queued intent at a time on the IntentService worker thread. Results go
 * out as local broadcasts. A loaded or expanded playlist is kept in a static field, so a later
 * expand or save acts on whatever the last load or expand produced. Each status change is written
 * to shared preferences, so the static status checks can read it without a service instance. A
 * cancel intent is caught on the main thread in onStartCommand, which flags the running loader or
 * expander through volatile fields.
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

public class Audio603718_PlaylistManager extends IntentService {

    /**
     * Each ACTION_ string begins with the prefix getActionPrefix returns. The EXTRA_ keys and
     * PREFS_NAME use other prefixes, so they can't be built from it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager";
    /**
     * Used when a load intent carries no max-age extra, so a saved playlist older than one day
     * counts as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * These volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy, so each side sees the other's latest
     * value.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand writes this, setting it to true. onHandleIntent reads it to report loads
     * and expands in this instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so it is set before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance. A successful load or expand replaces it;
     * expand, save and getCurrentPlaylist read it.
     */
    private static volatile Playlist currentPlaylist;

    public Audio603718_PlaylistManager() {
        super("Audio603718_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Cancel a running load or expansion, unless the playlist is being saved
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader field holds the wrapper built by savePlaylist, so skipping
            // it keeps a save in progress from being marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including while saving.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel loader if the cancel action is received
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand that the worker thread is still running.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf is called without a start id. The cancel intent is still passed to super
            // and queued, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load action
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day. A value of zero or below turns the
                // staleness check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename is left out of the error broadcast, while an empty one is sent
                // as an empty extra.
                if (filename == null || "".equals(filename)) {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check if cancelled or the cancel action has been triggered
                    boolean isCancelled = cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled());
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than the not-loaded broadcast.
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Playlist hasn't been loaded
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                    } else {
                        // Broadcast that the playlist has been loaded
                        String playlistId = playlist != null ? playlist.id : null;
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared current playlist before the
                            // broadcast is sent, so a receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        // Status stays FRESH, as set in loadPlaylist.
                        return;
                    }
                }

            // Expand playlist action
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist can't swap it partway
                // through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Resources resources;
                    // Kept for the error broadcasts below.
                    String origPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of these ids must name a string-array resource. The default of 0 does
                    // not resolve, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: null with the flag true gives true, and
                    // savePlaylist then reports ERROR_SAVING. An empty filename always turns
                    // saving off.
                    boolean savePlaylist = !"".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Tested before the expander is built, so nothing is expanded after a cancel
                    // has already arrived.
                    if (cancelled) {
                        // Cancelled before expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null || (resources = getResources()) == null) {
                        expandedPlaylist = null;
                    } else {
                        // Stored in the field so that onStartCommand and onDestroy, on the main
                        // thread, can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] urls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The source playlist's description, author, artwork and category are
                            // handed to the expander before expand and build run.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;

                            expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Checked before the null test, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled during expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist == null) {
                        // Error occurred whilst expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        // Expansion done. Broadcast that the playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        // Saving runs only after the expanded broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                        return;
                    }
                    // If we get here it has either been cancelled or an error has occurred
                }

            // Save playlist action
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load or expand left in currentPlaylist. If there is
                // none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            // Cancel action
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist with status FRESH only when the loader succeeds and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * status at LOADING when the loader was cancelled, so that the caller reports the cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces the loader field, so a cancel arriving during load marks this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // With maxAgeMillis at one day (86,400,000) and a timestamp 25 hours old,
                    // ageMillis is 90,000,000, giving STALE and a null result. A future timestamp
                    // gives a negative age and is stale too. A maxAgeMillis of 0 skips both tests.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the loaded playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the IOException handler because FileNotFoundException is its
                // subclass. That order decides between NOT_FOUND and ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a playlist and a non-empty filename. On success it sets SAVED and sends
     * PLAYLIST_SAVED. On missing input or an IOException it sets ERROR_SAVING and sends an error
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            // No current playlist, or no filename to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // With status SAVING while this wrapper sits in the loader field, onDestroy leaves it
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Saving has failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Every status change goes through here, so the volatile field read by broadcastError and the
     * stored copy read by readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        onStatusChange("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * The status extra is the status at call time, so callers set the error status first. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Reads the same static field that the service updates after a load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ string above, including the broadcast actions that
     * receivers filter on.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603718.PlaylistManager.";
    }

    /**
     * Reads the stored status rather than a service instance, so it works from any context and
     * reflects the last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        switch (readStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (readStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved playlist loads however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603718_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * setStatus always passes the key STATUS. Storing name() lets readStatus rebuild the enum with
     * valueOf.
     */
    private void onStatusChange(String key, PlaylistStatus playlistStatus) {
        // commit() writes synchronously, so the worker thread waits for the disk write.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
