/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file under an
 * age limit, expands the current playlist from four string-array resources, and saves a playlist
 * back to a file. Each step records a PlaylistStatus in the status field and also in private
 * SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding helpers can
 * answer from any ContextWrapper even when no service instance is running. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in the static currentPlaylist. A cancel
 * intent is caught in onStartCommand on the main thread, where it flags the loader and expander
 * that the worker thread is using.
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

public class Audio603734_PlaylistManager extends IntentService {
    // Actions, broadcasts and extras
    private static final String PREFIX =
            "com.mivorio.dev528355.app506243.Audio603734.PlaylistManager.";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand so that it takes effect while an earlier intent is still running
     * in onHandleIntent; its own onHandleIntent branch does nothing.
     */
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS with the status name and, when known, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Zero or less accepts a saved playlist of any age; when a LOAD intent omits this extra, the
     * limit is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

    /**
     * Read on an EXPAND intent together with EXTRA_FILENAME; when true, the expanded playlist is
     * saved to that file after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS =
            "STATUS";

    /**
     * Static so that the last loaded or expanded playlist outlives a service instance, which an
     * IntentService stops once its queue is empty; volatile because the worker thread writes it
     * and other threads read it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the NOT_LOADED response
     * read this field, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio603734_PlaylistManager() {
        super("Audio603734_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from the given file name, with
     * no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string equals ACTION_LOAD, so onHandleIntent takes the load branch.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603734.PlaylistManager.action.LOAD",
                null,
                context,
                Audio603734_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // An explicit 0 turns off the age check in loadPlaylist; leaving the extra out would apply
        // the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread assigned last.
     */
    private volatile    Playlist.PlaylistLoader loader;
    private volatile    Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile                    boolean cancelled;


    /** On failure the playlist status will be updated accordingly. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final Playlist result = null;

        // Each call creates a new loader and stores it in the field, so a cancel reaches only the
        // load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before the load starts, so the saved timestamp is compared
                // against the moment of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, and a failed one sets
                // ERROR_LOADING. The caller checks for cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With a one-day limit (86,400,000 ms) and a timestamp 6,000 ms before now,
                    // age is 6,000 and the playlist is read as FRESH; with a limit of 5,000 it
                    // becomes STALE and null is returned. A timestamp later than now gives a
                    // negative age, which is STALE unless the limit is zero or less.
                    if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
                        final Playlist p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told first; the caller then stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that saveStatusPref wrote to the same preferences file, and returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev528355.app506243.Audio603734.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(KEY_STATUS)) {
        		result = PlaylistStatus.valueOf(
        				prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return result;
    }


    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and
        // BROADCAST_ERROR.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing and replaces the field; while status
            // is SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING is set before it.
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance, and the persisted copy lets the static helpers see the same
     * state from other components.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatusPref(KEY_STATUS, s);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio603734_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus s) {
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev528355.app506243.Audio603734.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        // An expansion also counts as loading here.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is in progress, while a
        // running or pending expansion is cancelled regardless of status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so isLoading reports true for the whole time
                // this intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio603734_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(Audio603734_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null for a cancelled, stale, missing or failed load
                    // alike, so the cancel flag and both workers are checked first to tell
                    // cancellation apart.
                    final Playlist p = loadPlaylist(filename, maxAge);
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) { // succeeded
                        if (p != null) {
                            final Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(response);
                        }
                    } else { // failed
                        final Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(response);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the playlist cannot change partway through the expansion
                // if setCurrentPlaylist runs.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    // A cancel that arrived before expansion starts ends the intent at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                // The expander gets the source playlist's id and title at creation
                                // and its description, author, image and link here; expand then
                                // takes the four arrays in files, titles, descriptions, types
                                // order.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = playlist.description;
                                currentExpander.author = playlist.author;
                                currentExpander.image = playlist.image;
                                currentExpander.link = playlist.link;
                                expanded = currentExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during expand takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) { // succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            response.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(response);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // BROADCAST_PLAYLIST_EXPANDED first and then BROADCAST_PLAYLIST_SAVED or
                        // BROADCAST_ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else { // failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and gets currentPlaylist, which stays null until
                // a load or expand succeeds or setCurrentPlaylist runs; with null the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach work that is already running in onHandleIntent.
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
        // super queues every intent for onHandleIntent, a cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }
}
