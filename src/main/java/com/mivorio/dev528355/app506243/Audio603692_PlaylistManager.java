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

// This class manages a playlist, by loading it from a file, and then optionally expanding it.
public class Audio603692_PlaylistManager extends IntentService
{
    /**
     * Fields shared across threads are volatile: onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader    playlistLoader;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Static, so the loaded playlist outlives each service instance; IntentService stops itself
     * once its queue is empty, and the next intent gets a new instance.
     */
    private static volatile Playlist            currentPlaylist;
    private volatile PlaylistStatus             status      = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager               broadcastManager; 
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later intent this instance handles
     * sees it as cancelled. A new instance starts with false.
     */
    private volatile boolean                    cancelled;

    public Audio603692_PlaylistManager()
    {
        super("Audio603692_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist specified in the given filename.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes the intent reach this service only.
        Intent result = new Intent(Audio603692_PlaylistManager.ACTION_LOAD, null, context, Audio603692_PlaylistManager.class);
        result.putExtra(Audio603692_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist. A load intent without this extra
        // gets the one-day default in onHandleIntent instead.
        result.putExtra(Audio603692_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. Status is set
     * for all but a cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Age is measured from before the load began. For example, a max age of
                    // 86400000 and a timestamp two days older than startTime give an age of
                    // 172800000, which is STALE. A future timestamp gives a negative age, which is
                    // also STALE unless maxAgeMillis <= 0.
                    long age    = startTime - playlistLoader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Get here if the playlist file doesn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // FileNotFoundException extends IOException, so its catch has to stay above this
                // one to keep NOT_FOUND distinct.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static public final String              ACTION_PREFIX               = "com.mivorio.dev528355.app506243.Audio603692.PlaylistManager.";

    /** Common prefix of the EXTRA_* constants. */
    static private final String             EXTRA_PREFIX                = "com.mivorio.dev528355.app506243.PlaylistManager.";

    /**
     * Action for beginning loading of a playlist specified in the given filename.
     * Filename is given by {@link #EXTRA_FILENAME} extra.
     * If older than maxAge millisecs, it is not loaded, and status is set to {@link PlaylistStatus#STALE}.
     * Use the helper {@link Audio603692_PlaylistManager#createLoadIntent(Context, String)} for creating load intents.
     */
    static public final String              ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    /** Action for beginning expanding of the currently loaded playlist, using the resources given by the extras:
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set and the {@link #EXTRA_FILENAME} extra is not empty, then after expanding,
     * the playlist is saved to the given file.
     */
    static public final String              ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND"; 

    /** Action for beginning saving of the currently loaded/expanded playlist under a new name, specified in the
     * given filename extra (key = {@link #EXTRA_FILENAME}).
     */
    static public final String              ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";

    /** Action for canceling any loading/expanding operation in progress.
     */
    static public final String              ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";

    /** Action broadcast when playlist is loaded OK. */  
    static public final String              BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Action broadcast when playlist is expanded OK. */  
    static public final String              BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Action broadcast when playlist is saved OK. */  
    static public final String              BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Action broadcast when playlist is not loaded (e.g. file was not found). */  
    static public final String              BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Action broadcast in case of failure. */  
    static public final String              BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";


    /** Extra for filename (for ACTION_EXPAND, an empty filename means no saving. For ACTION_LOAD and ACTION_SAVE, a null or empty filename is an error). */ 
    static public final String              EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    /** Extra indicating what the current status (PlaylistStatus) is - sent with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED. */ 
    static public final String              EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    /** Extra indicating what the current playlist ID is. */ 
    static public final String              EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** Extra indicating what the maximum age for a playlist (in milliseconds). */ 
    static public final String              EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Extra specifying after a successful expansion of a playlist, that it should be saved automatically to the
     * filename specified in EXTRA_FILENAME.
     */
    static public final String              EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Extra for resource id used when expanding previously loaded playlist. */ 
    static public final String              EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Extra for resource id used when expanding previously loaded playlist. */ 
    static public final String              EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Extra for resource id used when expanding previously loaded playlist. */ 
    static public final String              EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Extra for resource id used when expanding previously loaded playlist. */ 
    static public final String              EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * See if there is an instance of this class in progress, and whether it is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read only the last persisted status, not whether a service is running. A
        // status such as LOADING stays stored if the process dies mid-operation.
        boolean result          = false;
        PlaylistStatus status   = readStatus(context);
        result                  = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * See if there is an instance of this class in progress, and whether it is loading/expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result          = false;
        PlaylistStatus status   = readStatus(context);
        result                  = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * See if there is an instance of this class in progress, and whether it is saving/expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result          = false;
        PlaylistStatus status   = readStatus(context);
        result                  = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Read the last known status of this playlist manager from the app's prefs. 
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus  result  = PlaylistStatus.UNKNOWN;
        // This prefs file name and the "STATUS" key must match saveStatusPref and setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603692.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String name= prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored values are enum names. valueOf throws IllegalArgumentException if a stored
            // name no longer matches a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager        = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save, playlistLoader holds the saving loader (see savePlaylist), so it is not
        // marked cancelled then. The expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String    action  = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so even bad input shows
                // LOADING until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
                String  filename    = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long    maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist    playlist    = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the flag set in onStartCommand or from the loader
                    // or expander state.
                    if ((!cancelled) &&
                        ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                        ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent  result  = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before broadcasting so receivers calling
                                // getCurrentPlaylist see the new one.
                                Audio603692_PlaylistManager.currentPlaylist  = playlist;
                                result.putExtra(EXTRA_FILENAME,     filename);
                                result.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else
                        {
                            // EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent  result  = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS,       status.name());
                            result.putExtra(EXTRA_FILENAME,     filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Each id must name an existing string-array resource. getStringArray throws
                // Resources.NotFoundException otherwise, and nothing here catches it.
                int             filesResId          = 0;
                int             titlesResId         = 0;
                int             descriptionsResId   = 0;
                int             trackTypesResId     = 0;
                Playlist        result              = null;

                setStatus(PlaylistStatus.EXPANDING);
                Playlist    playlist    = Audio603692_PlaylistManager.currentPlaylist;
                if (playlist != null)
                {
                    String  playlistId  = playlist.id;
                    filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    String  filename    = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the save flag set, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean doSave      = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Every break leaves result null, which ends as ERROR_EXPANDING unless the
                    // expander reports it was cancelled.
                    do  // Break out of here on error.
                    {
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        if (playlist == null)
                        {
                            break;
                        }
                        Resources   res = getResources();
                        if (res == null)
                        {
                            break;
                        }
                        playlistExpander    = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander == null)
                        {
                            break;
                        }
                        String[]    files           = res.getStringArray(filesResId);
                        String[]    titles          = res.getStringArray(titlesResId);
                        String[]    descriptions    = res.getStringArray(descriptionsResId);
                        String[]    trackTypes      = res.getStringArray(trackTypesResId);

                        // Copied before expanding so the built playlist keeps the loaded
                        // playlist's metadata, options, flags and settings.
                        playlistExpander.metadata   = playlist.metadata;
                        playlistExpander.options    = playlist.options;
                        playlistExpander.flags     = playlist.flags;
                        playlistExpander.settings   = playlist.settings;

                        result  = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } while(false);

                    // If cancelled, only playlistExpander can provide status.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null)
                        {
                            Intent  broadcastResult  = new Intent();
                            broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one for later EXPAND and
                            // SAVE intents.
                            Audio603692_PlaylistManager.currentPlaylist  = result;
                            broadcastResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastResult);
                        }
                        if (doSave)
                        {
                            // Saving runs after the EXPANDED broadcast and moves the stored status
                            // on to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String  filename    = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio603692_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // The onStartCommand() takes care of matters.
            }
        }
    }

    /**
     * @return the common prefix of the constants ACTION_* and BROADCAST_*.
     */
    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist     = playlist;
    }

    /**
     * Save the given playlist with the given filename. In case of successful save,
     * broadcastPlaylistSaved() is called; if the save fails, broadcastError() is called.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The do/while(false) lets an IOException fall through to the shared error report below; a
        // successful save returns early.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            do  // Break out of here on error.
            {
                setStatus(PlaylistStatus.SAVING);
                // playlistLoader is reused for saving, which is why onDestroy checks for SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null)
                {
                    return;
                }
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            } while(false);
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // broadcastError reads this field, so setStatus must run before broadcastError for the
        // broadcast to carry the right status.
        this.status         = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Save the given status under the given key in the shared preferences file.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status)
    {
        SharedPreferences   prefs   = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603692.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor    editor  = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Notifies listeners that the playlist was saved with the given filename.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent  result  = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME,     filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Notifies listeners that there was an error. Typically, if playlistId is null, it means this error
     * was before loading/expanding a playlist. If playlistId non-null, it usually means the error was
     * during expansion.
     * @param filename can be null if there is no file involved.
     * @param playlistId can be null if there is no playlist involved yet.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent  result  = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name; receivers decode it with PlaylistStatus.valueOf.
        result.putExtra(EXTRA_STATUS,   status.name());
        if (filename != null)
        {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so cancel takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled   = true;
            if (playlistLoader != null)
            {
                playlistLoader.state    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
