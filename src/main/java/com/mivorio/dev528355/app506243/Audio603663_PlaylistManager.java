/*
 * A background IntentService that loads a playlist file, expands the current playlist with tracks
 * taken from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. Requests arrive as LOAD, EXPAND, SAVE or CANCEL intents and are handled one at a
 * time in onHandleIntent on the worker thread. onStartCommand intercepts CANCEL on the main thread
 * and flags the running loader or expander. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so static helpers such as readStatus can check progress
 * from outside the service. The static currentPlaylist carries the result of a load or an
 * expansion into later EXPAND and SAVE requests.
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

public class Audio603663_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from getActionPrefix in static initializers so they
     * share one prefix, while the extra keys below are written out in full.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String PREF_FILE_NAME = "com.mivorio.dev528355.app506243.Audio603663.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which is computed in int without overflow and then widened
     * to long; it applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * The volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, so a cancel sees the latest loader and expander.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A CANCEL intent sets this and nothing in this class clears it, so a LOAD or EXPAND that this
     * instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last status written by setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * and later EXPAND and SAVE requests read it.
     */
    private static volatile Playlist currentPlaylist = null;

    public Audio603663_PlaylistManager() {
        super("Audio603663_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio603663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so the file is loaded
        // however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action Load Playlist in the provided background thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the time spent loading does not count
                // toward the file's age.
                final long currentTimeMillies = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without setting a status, and a failed one sets
                // ERROR_LOADING; onHandleIntent decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing is loaded
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with the default limit: a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, which is above 86,400,000, so the status becomes STALE and
                    // null is returned. A negative age means a timestamp later than now, and it is
                    // treated as stale too.
                    final long ageMilliSecs = currentTimeMillies - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (
                            ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // the file is too old: report it as stale without loading it
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // Only a fresh file is read. The result goes to AudioService before
                    // onHandleIntent stores it in currentPlaylist and broadcasts it.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass. A missing
                // file therefore gets NOT_FOUND rather than ERROR_LOADING, and onHandleIntent
                // passes that on in the NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Handle action Expand Playlist in the provided background thread.
     */
    private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;

        if (p != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // The expander keeps the source playlist's id and title, and its artist, image
                // URL, album and genre are copied below; only the track lists come from the
                // resources.
                expander = new Playlist.PlaylistExpander(p.id, p.title);
                if (expander != null) {
                    // Each ID must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0 that
                    // onHandleIntent uses when an extra is missing.
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.artist = p.artist;
                    expander.imageUrl = p.imageUrl;
                    expander.album = p.album;
                    expander.genre = p.genre;

                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored text must be a
     * PlaylistStatus name, as putStatus writes it, because valueOf throws IllegalArgumentException
     * for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING report below.
        boolean errorSaving = p == null || filename == null || "".equals(filename);
        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Success broadcasts PLAYLIST_SAVED with the filename. An IOException instead
                    // sets errorSaving, so the error branch below reports it.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here and updates both the field used in broadcasts and the
     * stored value read by the static helpers.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(PREF_STATUS, value);
    }

    /**
     * broadcast playlist saved from the provided background thread.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so a readStatus made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * broadcast an error from the provided background thread.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that was set just before this call, so receivers can tell a cancel
        // apart from a loading, expanding or saving error.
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

    /**
     * These helpers read the stored status rather than the field, so they work from any
     * ContextWrapper without a reference to the running service. The stored value stays in place
     * after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast method depends on it. Local
        // broadcasts reach only receivers inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is left alone while a save is in progress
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit falls back to 24 hours; createLoadIntent
                // sends 0 to skip the check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                boolean errorLoading = filename == null || "".equals(filename);
                boolean cancelledLoading = false;
                Playlist p = null;
                if (!errorLoading) {
                    p = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel test runs after loadPlaylist returns, so a cancel during loading
                    // replaces whatever result or status the load produced with CANCELLED_LOADING.
                    cancelledLoading = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (cancelledLoading) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                if (errorLoading) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (!cancelledLoading) {
                    if (p != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        // A null result without a cancel ends here, for example a stale, missing
                        // or unreadable file; the status name tells receivers which case it was.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist left by an earlier LOAD or EXPAND. When there is
                // none, it reports ERROR_EXPANDING with no id.
                Playlist playlistParam = currentPlaylist;
                if (playlistParam != null) {
                    final String id = playlistParam.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a filename other than the empty string. A null
                    // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist p = null;
                    // This local shadows the field and takes a snapshot of the flag before any
                    // expansion work starts.
                    boolean cancelled = this.cancelled;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistParam.id);
                    } else {
                        p = expandPlaylist(playlistParam, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A second check catches a cancel that arrived while expanding. A cancel
                    // already reported above is not reported again.
                    if (cancelled) {
                        // the cancel was already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // The save runs within this same request, after the EXPANDED broadcast, so
                        // receivers see EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the arguments are checked; savePlaylist then replaces it
                // with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
