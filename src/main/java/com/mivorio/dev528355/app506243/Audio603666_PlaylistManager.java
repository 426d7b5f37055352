/*
 * Loads a playlist from a file, expands the loaded playlist into a full track list from four
 * string-array resources, and saves the loaded playlist to a file. Each job is requested by an
 * intent action and run one at a time on the IntentService worker thread. Each step stores a
 * PlaylistStatus in the instance field and in private SharedPreferences, so the static getStatus,
 * isLoading and isSaving helpers can read progress from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and successful loads and
 * expansions are also passed to AudioService and kept in the static loadedPlaylist, which EXPAND
 * and SAVE then read. A CANCEL intent takes effect in onStartCommand on the main thread, and its
 * queued copy does nothing in onHandleIntent.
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

public class Audio603666_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions for results: LOADED carries filename and playlist id, EXPANDED the
     * id, SAVED the filename, and NOT_LOADED and ERROR the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras name string-array resources that supply URLs, titles, descriptions
     * and track types during expansion.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preferences file and key hold the name of the last status, which lets the static
     * getStatus read progress without a service instance.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREF_NAME = "com.mivorio.dev528355.app506243.Audio603666.PlaylistManager";

    /**
     * Shared across instances: set after a successful load or expansion, or through
     * setLoadedPlaylist, and read as the input to EXPAND and SAVE.
     */
    private static volatile Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * The current loader or expander is kept here so onStartCommand and onDestroy can cancel work
     * running on the worker thread; the same loader field is also used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio603666_PlaylistManager() { super("Audio603666_PlaylistManager"); }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check so any
     * readable file is accepted. A LOAD intent without EXTRA_MAX_AGE gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio603666_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. If the loader reports
     * cancel without throwing, status is left as the caller set it; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return null;
        }

        PlaylistStatus mgrStatus = null;
        try {
            // The clock is read before load runs, and age is measured from the loader's timestamp
            // to this moment.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if(!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with a timestamp of 1,000 ms, now at 90,000,000 ms and a max age of
                // 86,400,000 ms, age is 89,999,000, so the playlist is STALE. A timestamp later
                // than now gives a negative age, which is also stale unless maxAge is 0 or less.
                final long age = now - loader.timestamp;
                // a max age of zero or less disables the staleness check
                if((maxAge <= 0 || (age >= 0 && age <= maxAge))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The playlist goes to AudioService here, before onHandleIntent checks for a
                    // cancel, so a cancel noticed later can still report CANCELLED_LOADING for a
                    // playlist already delivered.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if(loader.hasFailed()) {
                mgrStatus = PlaylistStatus.ERROR_LOADING;
            }
        } catch(final FileNotFoundException fne) {
            mgrStatus = PlaylistStatus.NOT_FOUND;
        } catch(final IOException ioex) {
            ioex.printStackTrace();
            mgrStatus = PlaylistStatus.ERROR_LOADING;
        }

        // The failure status is set once here, so the failure-flag path and both exception paths
        // share the same write.
        if(mgrStatus != null) {
            setStatus(mgrStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            final String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPreferencesName() {
        return PREF_NAME + ".";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts SAVED with the filename on
     * success. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an ERROR broadcast, which includes the filename only when it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(final IOException ioex) {
                ioex.printStackTrace();
            }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and writes it with commit, which is synchronous, so getStatus
     * sees each change before the next step runs. If prefs or the editor is null, the write is
     * skipped.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate so the broadcast helpers have it when onHandleIntent runs on the
        // worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, an unfinished load is marked cancelled unless a save is in progress,
        // because saving uses the same loader field.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see activity
                // right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result, even a playlist already read and passed
                    // to AudioService. The expander check uses whatever expander an earlier EXPAND
                    // left in the field.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers that call
                            // getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by the last load or expansion; if there
                // is none, it fails at once with ERROR_EXPANDING.
                Playlist nonTemplate = loadedPlaylist;
                if(nonTemplate == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String nonTemplateID = nonTemplate.id;
                    // A missing resource-id extra defaults to 0.
                    final int expandFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandDescResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra to be set. An empty filename
                    // turns it off, while a null filename still passes here and is then rejected
                    // by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonTemplate.id);
                        return;
                    } else if(nonTemplate != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The expander is given the source playlist's id and title, and its
                            // category, metadata, genre and options are copied from the source
                            // before expand runs.
                            expander = new Playlist.PlaylistExpander(nonTemplate.id, nonTemplate.title);
                            if(expander != null) {
                                final String[] urls = res.getStringArray(expandFilesResID);
                                final String[] titles = res.getStringArray(expandTitlesResID);
                                final String[] desc = res.getStringArray(expandDescResID);
                                final String[] types = res.getStringArray(expandTypesResID);
                                expander.category = nonTemplate.category;
                                expander.metadata = nonTemplate.metadata;
                                expander.genre = nonTemplate.genre;
                                expander.options = nonTemplate.options;

                                playlist = expander.expand(urls, titles, desc, types).build();
                            }
                        }
                    }

                    // Checked before the null-playlist case, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonTemplateID);
                        return;
                    }

                    if(playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, nonTemplateID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist, so a later SAVE or EXPAND works on the
                            // expanded one.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // savePlaylist moves status on to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast after EXPANDED.
                        if(saveAfterExpansion) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // This runs on the main thread as each intent arrives, so a CANCEL reaches the running
        // loader or expander without waiting behind queued work. The intent is still passed to
        // super, which queues it for onHandleIntent, where CANCEL does nothing.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }
}
