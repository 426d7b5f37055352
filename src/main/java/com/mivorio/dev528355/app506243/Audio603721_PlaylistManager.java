/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, and the static is... helpers read that preference
 * back from any component. Results go out as local broadcasts carrying status, filename and
 * playlist id extras. A loaded or expanded playlist is handed to AudioService and becomes the
 * static currentPlaylist. CANCEL is caught in onStartCommand on the main thread, before it is
 * queued, so it can flag the loader or expander the worker thread is using; the volatile fields
 * carry that state across the two threads.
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

public class Audio603721_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * volatile because the worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in a field so onStartCommand and onDestroy, running on the main thread, can cancel the
     * expansion the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Used for both reading and writing: loadPlaylist and savePlaylist each replace it, which is
     * why onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the preference that the static
     * helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * and EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Sends the current status name so receivers can tell which failure or cancellation happened;
     * the filename and playlist id extras are added only when non-null, so receivers must handle
     * their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save() returns without throwing and the status has been set to SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip its staleness check, so a file of any age is
     * read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.LOAD", null, context,
                Audio603721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * reports the last status written even after the service has stopped; with nothing stored yet
     * it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev528355.app506243.Audio603721.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS"))
                status = PlaylistStatus
                        .valueOf(settings.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Replaces the shared playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio603721_PlaylistManager() {
        super("Audio603721_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled in onHandleIntent; the loader is stopped by setting
     * its state directly and the expander through cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.CANCEL".equals(action)) {
                // Set cancelled flag
                cancelled = true;
                // Cancel the load task
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Cancel the expand task
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stop this service (results in onDestroy() being called)
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to IntentService so it is queued; the
        // CANCEL branch in onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers use it from onHandleIntent, which only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running because playlistFile then holds the playlist being
     * written; only a pending or running load is cancelled.
     */
    @Override
    public void onDestroy() {
        // If playlist is being loaded and is not currently saving, cancel
        // loading
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If playlist is being expanded, cancel expanding
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread; every LOAD, EXPAND and SAVE path sets a
     * status and sends at least one broadcast, while an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 24 hours count as stale.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // If filename not specified
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the final status for every outcome except cancellation,
                    // which is decided just below.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If cancelled flag set
                    if (cancelled
                            || (playlistFile != null && playlistFile
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        // Cancellation is checked after the read and wins over its result, so a
                        // playlist read just before a CANCEL is dropped and currentPlaylist is
                        // left unchanged; the expander left from an earlier EXPAND on this
                        // instance is checked as well.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null means not found, stale, read error or failed read, and the status
                        // extra says which.
                        if (playlist == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent
                                    .setAction("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // status is the value loadPlaylist left; for example, a file stamped
                            // 25 hours ago with the default one-day limit has fileAge 90,000,000
                            // ms, above 86,400,000 ms, so STATUS is STALE.
                            playlistNotLoadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else {
                            if (playlist != null) {
                                // Broadcast "playlist loaded" intent
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent
                                        .setAction("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(
                                        "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                                        filename);
                                playlistLoadedIntent
                                        .putExtra(
                                                "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcastManager
                                        .sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored even when there is no playlist to expand; that case ends
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    String playlistId = expandingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // defaults to 0.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a
                    // missing filename is not excluded here and reaches savePlaylist, which then
                    // reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // A CANCEL received before this point skips the expansion entirely; the status
                    // check further down keeps it from being reported twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs so a CANCEL arriving during
                            // expansion can reach it through onStartCommand.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandingPlaylist.id,
                                    expandingPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Set defaults
                                playlistExpander.artist = expandingPlaylist.artist;
                                playlistExpander.artwork = expandingPlaylist.artwork;
                                playlistExpander.album = expandingPlaylist.album;
                                playlistExpander.genre = expandingPlaylist.genre;

                                // expand() runs on this worker thread; whatever it builds is not
                                // used when the expander then reports itself cancelled.
                                expandedPlaylist = playlistExpander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If cancelled flag set
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before expanding
                    } else if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist; currentPlaylist is only
                        // replaced afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast "playlist expanded" intent
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load, so receivers read the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent
                                    .putExtra(
                                            "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the broadcast, so receivers see PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save error, and the final stored status
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, neither extra is sent, so receivers get only the
                    // ERROR_EXPANDING status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs; a null currentPlaylist
                // or an empty filename then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent
                        .getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only for a completed read of a fresh file. Sets status to FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING; a cancelled read returns null and leaves the status unchanged,
     * a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // now is taken before the read, so file age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If loading was neither cancelled nor failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, a timestamp 2 hours old gives fileAge 7,200,000 ms, within the
                    // one-day default, so the file is read; a timestamp later than now gives a
                    // negative age and counts as stale unless the limit is 0 or below.
                    long fileAge = (now - playlistFile.timestamp);
                    // If max age not specified or file is not stale
                    if (maxAgeMilliSecs <= 0
                            || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs))) {
                        playlist = playlistFile.readPlaylist(this);
                        // AudioService is notified only on this path, after the status is FRESH,
                        // so a stale or failed file never reaches it.
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the audio service that the playlist has been
                        // loaded
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error;
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist, which also becomes playlistFile so
     * onDestroy sees the save. Every path that does not return after a successful save falls
     * through to ERROR_SAVING and an error broadcast, including a null playlist, a null or empty
     * filename and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null) {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } // catch
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference is written on every change so components polling getStatus see the same
        // value as the field.
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev528355.app506243.Audio603721.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (settings != null)
            editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously; every setStatus call comes from onHandleIntent, so
            // this blocks only the worker thread.
            editor.commit();
        }
    }

    // Prefix shared by the actions and broadcasts of this service
    public static String getPrefsName() {
        // Action and broadcast names begin with this string, but the extra keys use a different
        // prefix and the preferences file name lacks the trailing dot.
        return "com.mivorio.dev528355.app506243.Audio603721.PlaylistManager.";
    }
}
