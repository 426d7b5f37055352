/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. It also records a PlaylistStatus both in a field and
 * in private shared preferences, so other components can poll it through the static readStatus
 * helpers. A load reads a file through a Playlist.PlaylistLoader, can reject it as stale, and
 * publishes the result as the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and may then save it. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the loader and expander that the
 * worker thread is using.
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

public class Audio603648_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save job; volatile so onStartCommand and onDestroy on the main
     * thread see the instance currently in use and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request in onStartCommand and not cleared anywhere in this class, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance, which IntentService destroys once its
     * queue is empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    public Audio603648_PlaylistManager() {
        super("Audio603648_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because of its maxAgeMillis <=
     * 0 test; an intent without this extra gets 24 hours instead, in onHandleIntent.
     */
    static Intent createLoadIntent(Context packageContext, String playlistFileName) {
        Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio603648_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale, or when it
     * could not be read. In the cancelled case the status is left as the caller set it; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the age is measured against the moment
                // loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed: nothing to load; onHandleIntent reports a cancel
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86,400,000 (24 h), a file stamped 90,000,000 ms
                    // before now is STALE; a timestamp later than now gives a negative age, which
                    // is also treated as STALE.
                    long playlistAge = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts the load.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads the persisted status rather than the field, so it works from any context even when no
     * service instance exists. It returns UNKNOWN when the key is absent. valueOf expects an enum
     * constant name, which is what saveStatusPref stores.
     */
    static PlaylistStatus readStatus(ContextWrapper packageContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = packageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PrefsConstants.STATUS)) {
                String sStatus = sharedPrefs.getString(PrefsConstants.STATUS, result.name());
                result = PlaylistStatus.valueOf(sStatus);
            }
        }
        return result;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.";
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keys used inside the PREFS_NAME preferences file.
     */
    private class PrefsConstants {
        private static final String STATUS = "STATUS";
    }

    /**
     * saveStatusPref and readStatus must use the same file name for the polled status to match the
     * written one.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.action.CANCEL";
    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603648.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING; the error broadcast
     * then omits the filename extra when the name is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in the field lets onDestroy find it; onDestroy leaves it
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step;
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PrefsConstants.STATUS, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // LocalBroadcastManager only delivers an intent whose categories are all listed in the
        // receiver's filter, so receivers must include CATEGORY_DEFAULT; the same holds for every
        // broadcast below.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the enum's name() so readStatus can turn it back with valueOf.
     */
    private void saveStatusPref(String keyName, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(keyName, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this, as
     * every caller here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME,  fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they report the last value written, not whether a
     * job is running right now.
     */
    static boolean isExpanding (ContextWrapper packageContext) {
        return (readStatus(packageContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcaster, so it must be set before any intent is handled;
        // onCreate runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly; this is skipped while status is
        // SAVING, so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so pollers see the job before the file is touched.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600 * 1000);	// 24 hours in milliseconds
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel takes priority over any result, so even a successfully read
                    // playlist is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without a cancel covers stale, missing and unreadable
                            // files; the status extra tells the receiver which one, using the
                            // value loadPlaylist last set.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs an existing currentPlaylist to copy from; without one it ends at
                // once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each id defaults to 0 when the extra is missing, and 0 names no resource, so
                    // callers must supply all four ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not ""; a null name passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The old id is kept for the error broadcasts below, which can run after
                    // currentPlaylist or the expander has changed.
                    final String oldPlaylistId = oldPlaylist.id;

                    // A cancel seen before any work skips the expansion and reports
                    // CANCELLED_EXPANDING straight away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Storing the expander in the field lets a cancel on the main
                                // thread reach it while expand runs; it inherits the old
                                // playlist's id, title, author, artwork, description and options.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] filesArray = resources.getStringArray(filesResId);
                                    final String[] titlesArray = resources.getStringArray(titlesResId);
                                    final String[] descsArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.artwork = oldPlaylist.artwork;
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.options = oldPlaylist.options;
                                    // The four arrays are passed as files, titles, descriptions
                                    // and track types; build produces the new playlist.
                                    playlist = playlistExpander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // This checks the expander's own cancel flag, which onStartCommand or
                    // onDestroy may have set while expand was running.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist, and is called before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with a load, currentPlaylist is replaced before the broadcast
                                // so receivers read the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs after the expanded broadcast, so status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            // A null playlist here means expansion did not run, for example
                            // because getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with no prior load, expand or
                // setCurrentPlaylist it is null and the save ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand, this is called in the main thread
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running job; super still enqueues the
        // CANCEL intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel for any loader or
            // expander still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
