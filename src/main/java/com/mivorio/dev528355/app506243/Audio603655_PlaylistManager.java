/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * each started by an action intent such as the one createLoadIntent builds. Each request sets a
 * PlaylistStatus that is kept both in the status field and in private SharedPreferences, so the
 * static status queries work without a running service, and ends with a local broadcast of the
 * outcome. A successful load or expand stores its playlist in the static currentPlaylist, which a
 * later save or expand reads. A cancel action is handled at once in onStartCommand, which marks
 * the current loader and expander cancelled before the queued work checks them.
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

public class Audio603655_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used for every broadcast, so the results reach only receivers registered
     * in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getKeyPrefix()
    {
        return "com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.";
    }

    /**
     * The action strings share the key prefix, and onHandleIntent ignores any intent whose action
     * matches none of the four.
     */
    private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and can be read and replaced through the static
     * accessors; a load or expand replaces it only on success.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel sets it, it stays true for this instance, so any later load handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status. broadcastError and the not-loaded broadcast read this
     * field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603655_PlaylistManager()
    {
        super("Audio603655_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio603655_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws IOException.
     * Only on success is the status set to FRESH. After a cancel the status stays as it was,
     * normally LOADING; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus errorStatus;

            try
            {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                long playlistAge = 0;

                loader.load(this, filename);
                if (loader.isCancelled()) return result;
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: with maxAgeMillis set to one day (86,400,000) and a file stamped two
                // days ago, the age is 172,800,000 and the playlist is STALE; a timestamp in the
                // future gives a negative age and is also STALE.
                playlistAge = currentTime - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                {
                    errorStatus = PlaylistStatus.STALE;
                }
                else
                {
                    // AudioService is notified here, before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            }
            catch (FileNotFoundException ex)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart through EXTRA_STATUS.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return result;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component with a Context
     * even when no service instance exists; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf needs the stored text to be an exact constant name, in the form setStatus
            // writes.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Each of these checks rereads SharedPreferences, so a status written by the worker thread
     * shows here once its commit has returned.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
                this.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows the setStatus call.
                ed.commit();
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, it ends in ERROR_SAVING and an error broadcast with the filename, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel from onStartCommand marks this loader as
            // well.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both copies of the status; apart from the field's initial UNKNOWN, every status
     * change goes through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // Also stored in SharedPreferences so that the status can be read
        // while the service is not running.
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio603655_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included, but the filename and playlist id only when non-null, so
        // receivers must allow either to be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish; only a load or expand is stopped
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled even while a save runs, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, so load, save and expand requests never overlap; only
        // onStartCommand and onDestroy touch the shared fields at the same time.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so even a rejected request goes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent sends 0 to accept any age.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a load cancelled after loadPlaylist
                    // returned a playlist is still reported as CANCELLED_LOADING, replacing the
                    // FRESH status, and currentPlaylist is not updated.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds at this moment; a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFile =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off here. A missing extra gives null,
                    // which passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(playlistFile))
                    {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                       false);
                    }

                    // A cancel received before expansion starts ends the request here, with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources r = getResources();

                        if (r != null)
                        {
                            // The new expander replaces the field, so a cancel from onStartCommand
                            // or onDestroy reaches it while expand runs.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                                                  playlist.title);
                            if (expander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles =
                                        r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descsResId);
                                String[] trackTypes =
                                        r.getStringArray(trackTypesResId);

                                // The expanded playlist inherits these settings from the current
                                // one, while its files, titles, descriptions and track types come
                                // from the four string arrays.
                                expander.expandMode = playlist.mode;
                                expander.flags = playlist.flags;
                                expander.settings = playlist.settings;
                                expander.options = playlist.options;
                                expander.ownerClassName = playlist.ownerClassName;
                                newPlaylist =
                                        expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over the result, so a playlist built before
                    // the cancel was noticed is dropped and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after EXPANDED has been stored, so the final persisted
                        // status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, playlistFile);
                        }
                    }
                }
                else
                {
                    // With no current playlist to expand, the request is reported as
                    // ERROR_EXPANDING with a null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the cancel arrives, instead of waiting behind the
        // request that onHandleIntent is processing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Prevent further load/expand processing happening
            cancelled = true;

            // Only flags are set here; onHandleIntent checks them, together with the cancelled
            // field, after the load or expand call returns.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf ends the service, and onDestroy repeats the cancellation for a loader or
            // expander that is still running or pending.
            stopSelf();
        }

        // The cancel intent is still passed on, so it is queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
