/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static is* helpers can
 * read it from other components without binding to the service. A LOAD fills the static
 * currentPlaylist. An EXPAND uses that playlist as a template, builds a larger playlist from four
 * string-array resources, replaces currentPlaylist and can then save it. A SAVE writes
 * currentPlaylist to a file, and a CANCEL intent is acted on in onStartCommand before it is
 * queued.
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

public class Audio603746_PlaylistManager extends IntentService {
    /**
     * Loader of the current job, replaced by each load and each save. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Expander of the current EXPAND job, created anew for each expansion and read from the main
     * thread for cancelling.
     */
    private volatile Playlist.PlaylistExpander expansionBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast send its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
     * instance. Any LOAD or EXPAND handled afterwards by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The action and broadcast-action constants all start with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix without the Audio603746 segment, so getActionPrefix does not
     * cover them.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance. Other classes read and write it through
     * getCurrentPlaylist and setCurrentPlaylist, and EXPAND uses it as its template.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. A load intent
     * without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603746_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.";
    }

    public Audio603746_PlaylistManager() {
        super("Audio603746_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus committed under key STATUS, returning UNKNOWN when nothing
     * has been stored yet. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because the loader is marked cancelled only when
        // the service is not saving. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expansionBuilder != null && (expansionBuilder.isPending() || expansionBuilder.isRunning())) {
            expansionBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so the LOAD, EXPAND and SAVE
        // branches never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale; loadPlaylist
                // treats 0 or less as no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and takes precedence over a loaded
                    // playlist, so a cancelled load never replaces currentPlaylist.
                    if (cancelled ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (expansionBuilder != null && expansionBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist keeps the status loadPlaylist chose, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and the broadcast passes it on in
                        // EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the template stays the same even if
                // currentPlaylist is replaced during expansion.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    Playlist playlist = null;
                    String playlistId = playlistTemplate.id;
                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an id that names no string array, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // The save flag is read only when the filename is not the empty string. A
                    // missing filename gives null, still reads the flag, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(targetFilename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                saveAfterExpand);
                    }

                    // A cancel that arrived before expansion starts ends here with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    } else if (playlistTemplate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the template's id and title; the other base
                            // fields are copied onto it below.
                            expansionBuilder = new Playlist.PlaylistExpander(playlistTemplate.id,
                                    playlistTemplate.title);
                            if (expansionBuilder != null) {
                                String[] filenamesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] groupsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The base fields must be copied from the template before
                                // expand runs.
                                Playlist.PlaylistExpander expander = expansionBuilder;
                                expander.link = playlistTemplate.link;
                                expander.artist = playlistTemplate.artist;
                                expander.description = playlistTemplate.description;
                                expander.album = playlistTemplate.album;
                                playlist = expander.expand(
                                        filenamesArray, titlesArray, groupsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // The expander may have been cancelled during expand or build, and that
                    // takes precedence over a built playlist.
                    if (expansionBuilder != null && expansionBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId was taken from the template before expansion, so the error
                        // broadcast still names the playlist.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving after the broadcast moves the status on from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, targetFilename);
                        }
                    } else {
                        // Reached when resources was null or expansion produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No template has been loaded or set, so the error carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches the
        // loader and expander of the job already running rather than waiting behind it. The CANCEL
        // intent is still queued and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expansionBuilder != null) {
                expansionBuilder.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a pending or running expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored preference in step; the preference is what the static
     * getStatus helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new status as soon as
                // setStatus returns on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded without cancellation or failure and is fresh
     * enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // This is where the actual work is done. Populate the playlist data structures from
        // the playlist file
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is taken before load, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    // A maxAge of 0 or less accepts any age. With maxAge of one day (86,400,000
                    // ms), a file 2 hours old gives age 7,200,000 and is FRESH, one 2 days old
                    // gives 172,800,000 and is STALE, and a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent assigns
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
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
     * SAVING is set first so that onDestroy leaves the save running. The save succeeds only with a
     * non-null playlist and a non-empty filename.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistStorage is replaced with a loader wrapping this playlist, so a cancel from
            // onStartCommand marks this save's loader.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, targetFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(targetFilename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFilename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        // The Intent contains the custom broadcast action for "saved file"
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so callers set the failing status first. The filename and
     * playlist id extras are added only when non-null, so receivers must allow for either to be
     * absent.
     */
    private void broadcastError(String targetFilename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (targetFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, targetFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
