package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev528355.app506243.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists on its worker thread.
 * <p>
 * To load a playlist send it an intent with action LOAD and set the filename extra to the filename of the playlist to load. The full list of
 * supported parameters is: <br>
 * <b>{@value #EXTRA_FILENAME}</b> The filename of the playlist to load. <br>
 * <b>{@value #EXTRA_MAX_AGE_MILLISECS}</b> Optional parameter specifying the maximum age in milliseconds that a playlist is considered
 * fresh. <br>
 * <p>
 * If the playlist is successfully loaded then a broadcast will be sent with action {@value #BROADCAST_PLAYLIST_LOADED}.<br>
 * The filename of the playlist loaded will be provided in the {@value #EXTRA_FILENAME} parameter of the resulting intent. <br>
 * The id of the playlist loaded will be provided in the {@value #EXTRA_PLAYLIST_ID} parameter of the resulting intent. <br>
 * If the playlist could not be loaded a broadcast will be sent with action {@value #BROADCAST_PLAYLIST_NOT_LOADED}.<br>
 * The filename of the playlist attempted to load will be provided in the {@value #EXTRA_FILENAME} parameter of the resulting intent. <br>
 * <p>
 * Once the playlist has been loaded, it will remain set as the current playlist and can be obtained using
 * {@link #getCurrentPlaylist()}. <br>
 * <p>
 * A new playlist can be set as the current playlist by using the {@link #setCurrentPlaylist(Playlist)} method.
 * <p>
 * To optionally expand a playlist once it has loaded, send this service an intent with action EXPAND. The full list of parameters is:<br>
 * <b>{@value #EXTRA_FILES_RES_ID}</b> The resource id of a list of items whose order represents files to use for each track. <br>
 * <b>{@value #EXTRA_TITLES_RES_ID}</b> The resource id of a list of items whose order represents titles to use for each track. <br>
 * <b>{@value #EXTRA_DESCRIPTIONS_RES_ID}</b> The resource id of a list of items whose order represents descriptions to use for each track. <br>
 * <b>{@value #EXTRA_TRACK_TYPES_RES_ID}</b> The resource id of a list of items whose order represents track types to use for each track. <br>
 * <b>{@value #EXTRA_FILENAME}</b> The filename of the playlist to save after successful expansion. <br>
 * <b>{@value #EXTRA_SAVE_AFTER_EXPANDING}</b> Indicates if the expanded playlist should be saved in addition to staying expanded in memory. <br>
 * <p>
 * When the expansion is successfully completed, the expanded playlist will become the current playlist.<br>
 * If the expanded playlist is to be saved then it will be saved as specified by {@value #EXTRA_FILENAME} <br>
 * 
 * Once the expanded playlist has been set as current, a broadcast will be sent with action {@value #BROADCAST_PLAYLIST_EXPANDED}.<br>
 * The id of the expanded playlist will be provided in the {@value #EXTRA_PLAYLIST_ID} parameter of the resulting intent. <br>
 * If the playlist was saved successfully a broadcast will be sent with action {@value #BROADCAST_PLAYLIST_SAVED} and the filename of the
 * playlist will be provided in the {@value #EXTRA_FILENAME} parameter of the resulting intent.<br>
 * If an error occurs before the playlist is expanded, a broadcast will be sent with action {@value #BROADCAST_ERROR} indicating where the
 * error occurred. If an error occurs after expansion the playlist will still remain as the current playlist even though it was not saved.
 */
public class Audio603782_PlaylistManager extends IntentService {
    /**
     * Every ACTION_* string is built on this prefix, so changing it changes the action strings
     * that senders must use.
     */
    public static final String BASE_ACTION = "com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.action";

    /**
     * Action to cancel any current loading or expanding.
     */
    public static final String
            ACTION_CANCEL = BASE_ACTION + ".CANCEL";

    /**
     * Action to expand the currently loaded playlist.
     */
    public static final String
            ACTION_EXPAND = BASE_ACTION + ".EXPAND";

    /**
     * Action to load a playlist.
     */

    public static final String ACTION_LOAD = BASE_ACTION + ".LOAD";

    /**
     * Action to save the current playlist.
     */
    public static final String
            ACTION_SAVE = BASE_ACTION + ".SAVE";
    /**
     * Broadcasts go through LocalBroadcastManager, so receivers in the same process must register
     * for these exact strings.
     */
    private static final String BASE_BROADCAST = "com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast";

    /**
     * Broadcast sent when an error occurs.
     */

    public static final String
            BROADCAST_ERROR = BASE_BROADCAST + ".ERROR";

    /**
     * Broadcast sent when a playlist has been successfully expanded.
     */
    public static final String
            BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST + ".PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist has been successfully loaded.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST + ".PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist could not be loaded.
     */
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST + ".PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST + ".PLAYLIST_SAVED";

    // Name of the shared preferences that hold the status.
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603782.PlaylistManager";
    /**
     * Exposed through getPrefix(). It is the preferences name plus a trailing dot.
     */
    private static final String PREFIX = PREFS_NAME + ".";
    /**
     * The extras prefix has no Audio603782 segment, unlike the action and preference names, so
     * senders must use these constants rather than rebuild keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The key of an optional parameter of type long to an intent sent to this service with action {@value #ACTION_LOAD} indicating the
     * maximum age in milliseconds that a playlist is considered fresh. If the playlist being loaded is older than this age then a broadcast
     * will be sent with action {@value #BROADCAST_PLAYLIST_NOT_LOADED} and the filename of the playlist attempted to load will be provided
     * in the {@value #EXTRA_FILENAME} parameter of the resulting intent. <br>
     * Set to an age of 0 or less to ignore this parameter.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name(). readStatus parses it back with valueOf, so renaming an enum
     * constant makes a stored value throw IllegalArgumentException.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, because IntentService stops itself once its
     * queue drains. Callers read it through getCurrentPlaylist() without a running service.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist of any age
     * loads. Without the extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;

    private volatile PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset on this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value setStatus stored in preferences. Other components read the stored
     * copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603782_PlaylistManager() {
        super("Audio603782_PlaylistManager");
    }

    /**
     * Returns null when the loader is cancelled or failed after load(), when the playlist is
     * stale, or on an I/O error. Status is set in every case except cancelled after load().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader for each call, kept in the field so a cancel from the main thread can reach
        // it.
        playlistStore = new PlaylistLoader();

        if (playlistStore == null) {
            return playlist;
        }

        PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;
        try {
            boolean fresh = true;
            long currentTimeMillis = System.currentTimeMillis();

            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                // Example: with a max age of 86400000 and a timestamp 90000000 ms old, age exceeds
                // the limit and the playlist is stale. A negative age, from a timestamp in the
                // future, is also stale.
                long age = currentTimeMillis - playlistStore.timestamp;
                if (maxAgeMillis > 0) {
                    fresh = !(age < 0 || age > maxAgeMillis);
                }

                if (fresh) {
                    // Passed our freshness tests. Load the
                    // playlist.
                    playlist = playlistStore.readPlaylist(this);
                    // Reached only if readPlaylist() did not throw. An IOException from
                    // readPlaylist() leads to ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // NOT_FOUND lets callers tell a missing file from a read error. Both cases return
            // null.
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(failureStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * EXPAND and SAVE act on whatever is set here when their intent is handled.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before anything is written. SAVED is set and broadcast only after save() returns without
     * throwing.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onStartCommand can reach the writer. onDestroy leaves it alone
        // while status is SAVING.
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(saveFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * Writes both the field and preferences. The field feeds broadcast extras; the preference
     * feeds the static isLoading, isSaving and isExpanding queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String saveFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void putStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit() writes synchronously, so a readStatus call right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers must set the failure status before
     * calling. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently loading or expanding.
     * 
     * @param cw the context used to read the stored status.
     * @return true while loading or expanding.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving, since an EXPAND with save-after-expanding can end in
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are in the middle of saving we don't ever want to kill the
        // saving unless explicitly via an ACTION_CANCEL.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age defaults to 24 hours.
            // createLoadIntent passes 0 to turn the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // The do/while(false) lets each failure branch break out after sending exactly one
            // broadcast.
            do {
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result. Even a loaded playlist is dropped, and
                // CANCELLED_LOADING is broadcast as an error.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break;
                }

                if (playlist == null) {
                    // Playlist could not be loaded. Notify of failure.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    break;
                }

                /*
                 * Loaded ok.
                 */
                do {
                    if (playlist == null) {
                        break;
                    }

                    // Notify that we finished loading.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers that call getCurrentPlaylist() see the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);

                } while (false);
            } while (false);
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            /*
             * Expansion always works on the current Playlist.
             */
            Playlist playlist = currentPlaylist;
            // Nothing loaded or set yet, so this fails with ERROR_EXPANDING and sends neither
            // filename nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;

            // The four arrays are matched by position, so index i of each describes the same
            // track.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the boolean extra and a filename other than "". savePlaylist still
            // rejects a null filename with ERROR_SAVING.
            boolean saveAfterExpanding = false;
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            do {
                // Only a cancel that arrived before this point is caught here. Later cancels are
                // seen through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (playlist == null) {
                    break;
                }
                Resources res = getResources();
                if (res == null) {
                    break;
                }

                // We have a playlist so create an expander.
                this.playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                if (this.playlistExpander == null) {
                    break;
                }
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                // Metadata is copied from the current playlist. Only the tracks come from the
                // resource arrays.
                playlistExpander.title = playlist.title;
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);

                expandedPlaylist = expander.build();
            } while (false);

            // Expander cancellation is checked before the null result, so a cancelled expand
            // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            do {
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    break;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                    break;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist
                // switches to the expanded one only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                do {
                    if (expandedPlaylist == null) {
                        break;
                    }

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, as in LOAD. It stays current even if the save
                    // below fails.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                } while (false);

                // A failed save sends BROADCAST_ERROR after BROADCAST_PLAYLIST_EXPANDED has
                // already gone out.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } while (false);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist replaces SAVING with ERROR_SAVING at once if the playlist or filename
            // is missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The CANCEL intent is still queued and
     * does nothing there. Unlike onDestroy, this cancels the loader even while saving.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
