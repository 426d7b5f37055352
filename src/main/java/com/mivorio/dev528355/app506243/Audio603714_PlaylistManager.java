/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The latest playlist lives in a static field that every instance shares. Each step's status is
 * kept both in a field and in private shared preferences, so static helpers such as isLoading can
 * read it without the service. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved or error), and loaded or expanded playlists are also handed to AudioService. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the instance and cancels any
 * running loader or expander so the worker sees it when its current step returns.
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

public class Audio603714_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and threads; a successful load or expansion replaces it, and EXPAND
     * and SAVE read it as their source.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread after loading and
     * before expanding, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio603714_PlaylistManager() {
        super("Audio603714_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since only positive ages are
     * compared; intents without the extra get one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.LOAD", null, context, Audio603714_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on STALE, NOT_FOUND or ERROR_LOADING, each with its status set. It also returns
     * null if the loader is cancelled after the header, and then leaves the caller's LOADING status
     * in place; a loader that fails gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String path, long nMaxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, path);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // With a max age of one day, a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, above 86,400,000, so the playlist is STALE and its body is
                    // never read.
                    long nAge = now - this.loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if (nMaxAgeMillisecs > 0 && (nAge < 0 || nAge > nMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, and UNKNOWN
     * when nothing is stored; valueOf throws IllegalArgumentException if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            PlaylistStatus storedStatus = PlaylistStatus.valueOf(value);
            return storedStatus;
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String path) {
        // A null or empty path fails before any loader is built; with a null path the error
        // broadcast carries no FILENAME extra.
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(path);
        } catch (IOException e) {
            e.printStackTrace();
            // The status is set before broadcasting because broadcastError reads this.status for
            // its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Every status change goes through here so the field and the preference stay equal; commit
     * writes synchronously, so a following getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so callers see a busy state through both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and Android calls onCreate before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled here, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // LOADING is already stored, so a missing filename overwrites it with
                // ERROR_LOADING before the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a load stopped by CANCEL
                // reports CANCELLED_LOADING rather than not loaded.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                    notLoadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist of the last load or expansion; without one it
                // fails at once.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is kept here for the error broadcasts at the end.
                String id = sourcePlaylist.id;
                // All four ids default to 0, which is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it, so callers must supply every array.
                int filesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAfterExpansionFilename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                Playlist expandedPlaylist = null;
                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that isn't empty; a
                // null filename still passes this test and then ends in savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(saveAfterExpansionFilename) && intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = sourcePlaylist != null ? getResources() : null;
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titleArray = res.getStringArray(titlesResId);
                            String[] descriptionArray = res.getStringArray(descsResId);
                            String[] trackTypeArray = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's metadata, settings, flags and
                            // shuffle mode.
                            this.expander.metadata = sourcePlaylist.metadata;
                            this.expander.settings = sourcePlaylist.settings;
                            this.expander.flags = sourcePlaylist.flags;
                            this.expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expandedPlaylist = this.expander.expand(filesArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                // A null expander means expansion never started and leads to the ERROR_EXPANDING
                // path; a cancelled expander gives CANCELLED_EXPANDING even if a playlist was
                // built.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpansion) {
                            // The save runs on the expanded playlist, and its SAVING, SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            savePlaylist(expandedPlaylist, saveAfterExpansionFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            } else if ("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks the playlist and filename and turns a missing one into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME"));
                return;
            } else {
                "com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev528355.app506243.Audio603714.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
