/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports their outcomes through local broadcasts. A load reads a playlist file, checks
 * its age and stores it as the shared current playlist. An expand builds a fuller playlist from
 * the current one plus four string-array resources, and may then save it. A save writes the
 * current playlist to a file. Each job records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers can query progress from any context and broadcasts can
 * carry it. A cancel intent is acted on in onStartCommand, which flags the service, loader and
 * expander so it can reach a job already running.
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

import com.mivorio.dev528355.app506243.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603813_PlaylistManager extends IntentService {
    /**
     * Every action string shares the prefix from getActionPrefix, and onStartCommand and
     * onHandleIntent match an incoming action against these with equals.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static so it outlives each service instance: a load or expand stores its result here, and
     * the next expand or save reads from it; volatile makes a write on one thread visible to
     * readers on others.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private shared-preferences file that holds the status under the key STATUS;
     * putStatus writes it and getStatus reads it.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev528355.app506243.Audio603813.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String FILENAME_EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit in milliseconds for a load; when the extra is absent onHandleIntent uses one day,
     * and a value of zero or less turns the age check off.
     */
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Kept in fields rather than locals so that onStartCommand on the main thread, and onDestroy,
     * can cancel the job the worker thread is running.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and checked by load and expand on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.";
    }

    public Audio603813_PlaylistManager() {
        super("Audio603813_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, so any ContextWrapper can use them without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Create an intent to load the playlist from the specified file
     * @param context The context to use
     * @param filename The name of the file
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service even though the action is a
        // custom string.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio603813_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
        // default used when the extra is missing.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into a constant with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper serviceContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = serviceContext.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(STATUS)) {
                final String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so when setStatus returns, a getStatus call from
                // another component already sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio603813_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        //  A running save is left alone; a running load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // IntentService hands intents to its worker one at a time, so a cancel queued there
            // would only run after the current job ended; handling it here on the main thread lets
            // it reach the loader and expander while they run.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy; the intent still goes to
                // super below, like every other intent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the passed intent.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // The status is set before any check, so getStatus reports LOADING for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename ends the load at once with ERROR_LOADING and an error
                // broadcast.
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of three cancel signals wins over the result: the service flag, a cancelled
                // loader or a cancelled expander. The load then ends as CANCELLED_LOADING even if
                // a playlist was read.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if(playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the shared current playlist only when the
                        // load was not cancelled, so a later expand or save works on it.
                        Audio603813_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status left by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // Expansion takes its input from the shared current playlist, so a load must have
                // stored one first; with none, it ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpanded = currentPlaylist;
                String unexpandedPlaylistId = null;
                Playlist expanded = null;
                boolean save = false;
                String expandedFilename = null;
                if(unexpanded != null) {
                    unexpandedPlaylistId = unexpanded.id;
                    final Resources resources;
                    // A missing resource-id extra defaults to 0, and that value is passed to
                    // getStringArray as it stands.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    expandedFilename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the save flag and a filename that is not the empty string; a
                    // null filename still passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    save = !"".equals(expandedFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the job here, before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if(unexpanded != null && (resources = this.getResources()) != null) {
                        playlistExpander = new PlaylistExpander(unexpanded.id, unexpanded.title);
                        if(playlistExpander != null) {
                            // The four arrays are read up front and handed to expand in the order
                            // files, titles, descriptions, track types.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final PlaylistExpander expander = playlistExpander;
                            // The new playlist inherits metadata, title, description and genre
                            // from the unexpanded one.
                            expander.metadata = unexpanded.metadata;
                            expander.title = unexpanded.title;
                            expander.description = unexpanded.description;
                            expander.genre = unexpanded.genre;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The expander is checked again after expanding, because a cancel can arrive while
                // expand runs; a cancelled result is neither broadcast nor saved.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                else if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    //  Broadcast intent
                    if(expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the current playlist here means a later save intent writes the
                        // expanded version.
                        Audio603813_PlaylistManager.currentPlaylist = expanded;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread right after the broadcast, so the
                    // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if(save) {
                        savePlaylist(expanded, expandedFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Saving writes whatever is the current playlist at this moment; the intent
                // supplies only the filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist expanded = currentPlaylist;
                final String expandedFilename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(expanded, expandedFilename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                //  Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it is read and fresh. Otherwise it returns null and leaves
     * NOT_FOUND, STALE or ERROR_LOADING in status, or leaves LOADING when the loader was
     * cancelled, which the caller then reports as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of this
                // call.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled()) {
                    if(!playlistLoader.hasFailed()) {
                        //  Check max play list age
                        final long loadedAt = playlistLoader.timestamp;
                        long age = now - loadedAt;
                        // Example: with the one-day default of 86,400,000 ms, a file stamped
                        // 90,000,000 ms before now is over the limit and is STALE. A timestamp
                        // later than now gives a negative age and is STALE too. A max of 0 skips
                        // the test.
                        if(maxPlaylistAgeMillisecs <= 0 || age >= 0 && age <= maxPlaylistAgeMillisecs) {
                            loadedPlaylist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService learns of the playlist before onHandleIntent stores it
                            // as current and broadcasts it.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                            loadedPlaylist = null;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Broadcast an error intent with the current status.
     * @param filename The filename, if any (may be null)
     * @param playlistId The playlist ID of the unexpanded playlist, if any (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the in-memory status, so every caller calls setStatus before this
        // method.
        intent.putExtra(STATUS_EXTRA, (String) status.name());
        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING before anything is
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The new loader replaces any loader left from an earlier load, and onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new PlaylistLoader(playlist);
        if(playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step: the field feeds the broadcasts, and the
     * preferences feed the static helpers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
