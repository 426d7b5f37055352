/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every status change is
 * written both to the instance field and to a private preferences file, so the static helpers can
 * query progress from any component without a live service instance. The static currentPlaylist
 * carries results between intents: LOAD and EXPAND set it, and EXPAND and SAVE read it, so they
 * need a successful LOAD or a setCurrentPlaylist call first. CANCEL is handled on the main thread
 * in onStartCommand, which marks the running loader or expander as cancelled while the worker
 * thread checks those flags.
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

public class Audio603744_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions, but ACTION_CANCEL takes effect in onStartCommand
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, written by broadcastError and the not-loaded broadcast.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

    /**
     * The preferences file holds the single STATUS key, and both putStatus and readStatus use it.
     */
    private static final String MANAGER_PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist outlives the service instance, which stops
     * once its queue is empty. Volatile because the worker thread writes it and other threads read
     * it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Mirrors the last value setStatus persisted, and broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL, and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which Android runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio603744_PlaylistManager() {
        super("Audio603744_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603744_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. A cancelled loader
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        PlaylistStatus savedStatus = null;
        // Stored in the field so that a CANCEL or onDestroy arriving during load can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the load.
                // Example: timestamp 1000, now 5000 and maxAgeMillis 3600 give age 4000, which is
                // over the limit, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) ) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is persisted before AudioService is notified, so readStatus
                        // already reports it during that callback.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        savedStatus = PlaylistStatus.STALE;
                    }
                } else if (!loader.isCancelled()) {
                    savedStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                savedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                savedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The outcome is collected in savedStatus and written once here, so each failure path
            // makes a single setStatus call.
            if (savedStatus != null) {
                setStatus(savedStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers do not need the
     * running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The stored value must be a PlaylistStatus name, because
        // valueOf throws for any other string.
        SharedPreferences settings = context.getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev528355.app506243.Audio603744.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    @SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when there is a playlist and a non-empty filename. Any other input, or an
     * IOException, ends in ERROR_SAVING and an error broadcast. Example: a null filename skips the
     * save, and broadcastError then omits the filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with a saving loader. onDestroy leaves it uncancelled
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers that call readStatus see
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences file in step. Broadcasts read the field, and the static
     * helpers read the file.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name so that readStatus can parse it with valueOf. commit writes
     * synchronously on the worker thread, so the value is on disk before any broadcast that
     * follows.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast so receivers can tell a cancellation from a
     * failure. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load or expand has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they return what the last setStatus wrote even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save in progress runs to
        // completion. A loader or expander that is running or pending is marked cancelled, and the
        // worker checks for that.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread for one intent at a time, so LOAD, EXPAND
        // and SAVE never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // returns true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 hours.
                // createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A cancelled load returns null,
                    // and without this check it would be reported as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before loadPlaylist is ever called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String baseId = null;
                if (playlist != null) {
                    baseId = playlist.id;

                    // The default of 0 is not a valid resource id, so getStringArray throws unless
                    // the caller supplies all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancelled before expansion starts. Setting playlist to null and the status
                    // check below keep this from being reported twice.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL can stop it mid-expansion. It starts
                            // from the current playlist's id, title, link, metadata, genre and
                            // category, and the four arrays are appended by build to form a new
                            // playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.link = playlist.link;
                                expander.metadata = playlist.metadata;
                                expander.genre = playlist.genre;
                                expander.category = playlist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // The outcome is chosen in this order: cancelled before expanding, expander
                    // cancelled during expansion, success, then failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        // EXPANDED is persisted and AudioService is notified before the broadcast.
                        // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio603744_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                         }
                        // The save runs after the expanded broadcast, moving the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist rejects its input and moves straight
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. Cancellation must act here because
     * the worker thread stays busy with the current intent until it finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are marked, so an EXPAND that has
                // not yet begun sees it and does not start.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
