/*
 * IntentService that loads a playlist file, expands it from string-array resources and saves it,
 * running each queued intent on its worker thread and keeping the result in the static
 * currentPlaylist. Each step records its state through setStatus, which also commits the enum name
 * to private shared preferences so the static getStatus helpers can read it from any component.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name.
 * Expanding and saving act on currentPlaylist, so a load or a setCurrentPlaylist call has to come
 * first. CANCEL is caught in onStartCommand on the main thread, which flags the loader and
 * expander the worker is using.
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

public class Audio603772_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names in this class begin with this string, but the extra keys leave
     * out its Audio603772 segment, so they do not share it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by CANCEL and never cleared in this class, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status has been committed yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the last status saved to the shared preferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev528355.app506243.Audio603772.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus
                    .UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without this
     * extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.LOAD", null,
                context, Audio603772_PlaylistManager.class);
        result.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding; all three helpers read the
     * persisted value, so they report the last committed status even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by every service instance and by callers through the static accessors; replaced after
     * a successful load and after each successful expansion.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio603772_PlaylistManager() {
        super("Audio603772_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which the framework sets up here before any
        // intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the save loader, so it is not marked cancelled;
        // only a pending or running load is stopped here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (
                this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.LOAD".equals(action)) {
                // The status is committed before the file is read, so isLoadingOrExpanding returns
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day (86,400,000 ms); createLoadIntent sends
                // 0, which means no limit.
                long maxAgeMSecs = intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (!(filename == null || "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Any of three cancellation signals turns the result into CANCELLED_LOADING;
                    // the expander field keeps its value from an earlier EXPAND intent, so a
                    // cancelled expansion also counts here.
                    if (!this.cancelled && (
                            this.loader == null || !this.loader.isCancelled()) && (
                            this.expander == null || !this.expander.isCancelled())) {
                        // A null result carries its reason in this.status, for example STALE for a
                        // file older than the limit or NOT_FOUND for a missing file, and the
                        // not-loaded broadcast passes that name on.
                        if (playlist != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers of PLAYLIST_LOADED can fetch it
                            // with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                                    filename);
                            loadedBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(loadedBroadcast);
                            return;
                        }
                        Intent notFoundBroadcast = new Intent();
                        notFoundBroadcast.setAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notFoundBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", this.status
                                .name());
                        notFoundBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notFoundBroadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on currentPlaylist, so without an earlier load the intent ends
                // as ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    expand(intent, playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING when nothing has been loaded or the filename
                // extra is missing or empty.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist from four parallel string arrays whose resource ids arrive as extras,
     * copying artist, artwork, album and genre from the source playlist. An id left at the default
     * 0 makes getStringArray throw Resources.NotFoundException, so all four must be supplied.
     */
    private void expand(Intent intent, Playlist playlist) {
        Playlist expandedPlaylist = null;
        String loadingPlaylistId = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                0);
        String saveFilename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
        // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING set still turns
        // the save on, and savePlaylist then reports it as ERROR_SAVING.
        if (!"".equals(saveFilename)
                && intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false)) {
            saveAfterExpanding = true;
        }
        // Checked before any resource is read, so a cancel that arrived earlier stops the
        // expansion before any arrays are loaded.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Stored in the field before expand() runs so onStartCommand can cancel it
                // mid-expansion; the local copy below keeps using the same object.
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (this.expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander expander = this.expander;
                    expander.artist = playlist.artist;
                    expander.artwork = playlist.artwork;
                    expander.album = playlist.album;
                    expander.genre = playlist.genre;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // Cancellation is checked first, so a cancelled expander wins even if build() returned a
        // playlist.
        if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadingPlaylistId);
        } else if (expandedPlaylist != null) {
            // EXPANDED is committed first; when a save follows, the status moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which currentPlaylist also takes
            // below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                Intent expandedBroadcast = new Intent();
                expandedBroadcast.setAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means later SAVE intents write the expanded version
                // instead of the loaded one.
                currentPlaylist = expandedPlaylist;
                expandedBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedBroadcast);
            }
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveFilename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadingPlaylistId);
        }
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * its timestamp lies within maxAgeMSecs of the time taken before loading; otherwise it returns
     * null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {

        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader that has not failed sets no status here, leaving LOADING for
                // the cancellation check in onHandleIntent to replace.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // With maxAgeMSecs of one day and a timestamp two days old, age is 172,800,000
                    // > 86,400,000 and the result is STALE; a timestamp later than now gives a
                    // negative age and is also STALE, while maxAgeMSecs <= 0 accepts any age.
                    if (maxAgeMSecs <= 0
                            || !(age < 0 || age > maxAgeMSecs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Once the service stops, onDestroy repeats its own cancellation checks on the loader
            // and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also reached from expand; wraps the playlist in a new loader that replaces the loader field,
     * so a CANCEL arriving during the save marks this save loader as cancelled.
     */
    private void savePlaylist(Playlist expandedPlaylist, String saveFilename) {
        if (expandedPlaylist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(expandedPlaylist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, saveFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(saveFilename);
    }

    /**
     * Every status change is committed synchronously, so getStatus in another component sees it as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedBroadcast);
    }

    /**
     * Reads this.status, so each caller sets the error status first; the filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = getSharedPreferences(
    			"com.mivorio.dev528355.app506243.Audio603772.PlaylistManager", MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
}
