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
 * {@link IntentService} subclass to handle all tasks involved in
 * loading/expanding/saving a playlist in the background.
 * To load a playlist use the {@code createLoadIntent()} static method to create
 * the {@code Intent} to pass to this service's {@code onStartCommand()}.
 */
public class Audio603670_PlaylistManager extends IntentService
{
    /** Whether the service has been cancelled. */
    private volatile boolean cancelled;
    /** Current playlist status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These two are written on the worker thread and read on the main thread by onStartCommand()
     * and onDestroy(). Being volatile, a cancel always reaches the job that is running now.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;
    /** Currently loaded & expanded playlist, or null if none. */
    private static volatile Playlist currentPlaylist;
    /** For broadcasting status messages. */
    private LocalBroadcastManager broadcastManager;

    /** Creates the service. */
    public Audio603670_PlaylistManager()
    {
        // Also the name of the worker thread on which IntentService runs onHandleIntent().
        super("Audio603670_PlaylistManager");
    }

    /**
     * Gets the prefix for custom intent actions.
     *
     * @return the prefix for custom intent actions
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.";
    }

    /**
     * Gets an {@code Intent} which can be passed to {@code onStartCommand()} to load
     * the playlist with the given file name.
     *
     * @param context the {@code Context}
     * @param fileName the file name of the playlist to load
     * @return the requested {@code Intent}
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent i = new Intent("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.LOAD", null, context,
                Audio603670_PlaylistManager.class);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", fileName);
        // This must be a long. getLongExtra() returns its default for an int extra, so a plain 0
        // would bring back the 24 h limit. A value of 0 turns the age check off.
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Loads the playlist with the given file name.
     *
     * @param fileName the name of the file to load
     * @param maxAgeMillisecs the maximum age permitted, or 0 for any age
     * @return if successful a {@code Playlist}, otherwise {@code null}
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        fileLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (fileLoader != null)
        {
            PlaylistStatus playlistStatus;
            try
            {
                // The time is taken before open(), so the age is measured from when the request
                // started.
                long begin = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // If open() was cancelled, null is returned without a status change, so the status
                // stays LOADING; if it failed, the status is ERROR_LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    // For example, with begin = 90,000,000 and timestamp = 1,000,000 the age is
                    // 89,000,000 ms. That is over a 86,400,000 ms limit, so the playlist is STALE.
                    long loadAge = begin - fileLoader.timestamp;
                    // A negative age means the timestamp lies after begin, and it also counts as
                    // stale. A limit of 0 or less skips the check.
                    if ((maxAgeMillisecs > 0) && ((loadAge < 0) || (loadAge > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        // Null is returned with status STALE, and the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying that status.
                        return playlist;
                    }
                    playlist = fileLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first. In the
                // other order this catch would be unreachable and would not compile.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only failures set the status here. The caller broadcasts it with the not-loaded
            // result.
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /**
     * Save playlist.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, or a null or empty name, goes straight to ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced, so a CANCEL from onStartCommand() targets this save rather
            // than an earlier load.
            fileLoader = new PlaylistLoader(playlist);
            if (fileLoader == null) return;

            try
            {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Status is set to SAVED before the broadcast, so receivers that read the stored
                // status see SAVED.
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Fall through to failed case
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError() reads the status field, so setStatus() must come first. A null fileName
        // just leaves out the extra.
        broadcastError(fileName, null); // Broadcast the last status
    }

    /**
     * Save status for playlist.
     *
     * @param status the status of the playlist
     */
    private void setStatus(PlaylistStatus status)
    {
        // The status is kept in the field and also stored in shared preferences. Other components
        // read the stored value through readStatus().
        this.status = status;
        saveStatus("STATUS", status);
    }

    /** Called when an intent is delivered to the service. */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null); // Broadcast the last status
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // A cancel wins over any result. The expander field may still hold an earlier
                // expand job, and its cancelled state is checked too.
                if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist == null)
                {
                    // The status name tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist() get this playlist. Only its ID is sent.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", fileName);
                        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String saveFileName = null;
                boolean save = false;
                Playlist playlist = null;

                // The static field is read once, so every later step uses the same playlist even
                // if setCurrentPlaylist() runs meanwhile.
                final Playlist toExpand = currentPlaylist;
                if (toExpand != null)
                {
                    playlistId = toExpand.id;
                    // All four IDs default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so every one of these extras is required.
                    final int filesResId =
                            intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFileName =
                            intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty. A null name passes here,
                    // but savePlaylist() then reports ERROR_SAVING.
                    save =
                            !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This checks for a cancel that arrived before the expansion starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (toExpand != null)
                    {
                        final Resources r = this.getResources();
                        if (r != null)
                        {
                            expander =
                                    new PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.link = toExpand.link;
                                expander.metadata = toExpand.metadata;
                                expander.description = toExpand.description;
                                expander.category = toExpand.category;
                                // Runs on the worker thread and blocks it. A cancel arrives
                                // through expander.cancel() on the main thread, and a null result
                                // ends in ERROR_EXPANDING below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else
                {
                    // With no current playlist there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is replaced before the broadcast for the same reason as
                        // after a load.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast and writes the expanded playlist.
                    if (save) savePlaylist(playlist, saveFileName);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.SAVE".equals(action))
            {
                // The save uses whatever playlist is current. If none is set, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not interrupted. Otherwise a loader that is
        // loading or saving is marked cancelled.
        switch (status)
        {
            case SAVING:
                // A running save is not cancelled
                break;
            default:
                // Stop the file load/save running
                if (fileLoader != null)
                {
                    if (fileLoader.isPending() || fileLoader.isRunning()) fileLoader.state = LoaderState.CANCELLED;
                }
                break;
        }
        // Stop the expansion running
        if (expander != null)
        {
            // Only an expansion that is pending or running is cancelled.
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called in response to a request to start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread. onHandleIntent() takes intents one at a
            // time, so a queued CANCEL would only run after the job it means to stop.
            if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (fileLoader != null)
                {
                    fileLoader.state = LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() with no ID stops the service even while other intents are queued. The
                // queued ones are not handled.
                stopSelf(); // Stop the service
            }
        }
        // The CANCEL intent is still passed on to onHandleIntent(), where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an error message with the current status.
     *
     * @param fileName the file name, or null if none
     * @param playlistId the playlist ID, or null if none
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it before calling this method.
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the saved status.
     *
     * @param contextWrapper the context to read the preferences from
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        // The file name must match the one used in saveStatus().
        SharedPreferences p =
                contextWrapper.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (p != null)
        {
            if (p.contains("STATUS"))
            {
                String statusStr = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException for a string that is not a constant
                // name. Renaming a constant breaks reading an older stored value.
                rc = PlaylistStatus.valueOf(statusStr);
            }
        }

        return rc;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio603670_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @param contextWrapper the context to read the status from
     * @return whether the saved status is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These read the stored status, not the field, so no service instance is needed.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper the context to read the status from
     * @return whether the saved status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper the context to read the status from
     * @return whether the saved status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param fileName the name of the file being saved
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Saves the status under the given key.
     *
     * @param key the preference key
     * @param value the preference value
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences p =
                getSharedPreferences("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString(key, value.name());
                // commit() writes synchronously, so a readStatus() call right after this one sees
                // the new value.
                e.commit();
            }
        }
    }
}
