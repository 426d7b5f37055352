/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as readStatus let other components check progress from outside the service. The loaded or
 * expanded playlist lives in a static field shared with callers; EXPAND and SAVE both read that
 * field, so a LOAD or setCurrentPlaylist must fill it first. CANCEL is caught in onStartCommand on
 * the main thread, before the intent is queued, and flags the running loader or expander.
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

public class Audio603725_PlaylistManager extends IntentService
{
    /**
     * Used only when a load intent has no max-age extra;
     * createLoadIntent always passes 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
    /**
     * Preferences file that mirrors the status so it outlives this service instance and can be
     * read through readStatus from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager";
    /**
     * Key under which saveStatus stores the enum name of the current status.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action names that pick the branch in onHandleIntent; CANCEL is also acted on in
     * onStartCommand before it reaches the queue.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is both an input (file to load, or file to save to) and a field of outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field, not a local, so a CANCEL or onDestroy on the main thread can mark the
     * running load or save as cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL and not cleared anywhere in this class, so it affects every later LOAD
     * and EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives the IntentService stopping itself once its queue is empty.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;


    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent (ACTION_LOAD, null, context, Audio603725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise converts the stored name back
     * with valueOf, since saveStatus writes status.name().
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static boolean isExpanding (ContextWrapper context)
    {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding because an EXPAND can run savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Shared prefix of the action and broadcast names, e.g. ACTION_LOAD is this prefix plus
     * "action.LOAD"; the extra keys use a shorter prefix and do not share it.
     */
    public static String getNamePrefix ()
    {
        return "com.mivorio.dev528355.app506243.Audio603725.PlaylistManager.";
    }

    public Audio603725_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super("Audio603725_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Set here because every broadcast is sent from onHandleIntent, which only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as an intent arrives, while queued
        // intents wait behind the running one, so only here can a CANCEL reach a load or expand
        // that is already in progress.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load or an expansion is cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING && store!=null && (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    private void savePlaylist (Playlist playlist, String saveFilename)
    {
        // A missing playlist or a null or empty filename writes nothing and reports ERROR_SAVING
        // with whatever filename was given.
        if (playlist == null || saveFilename == null || "".equals(saveFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader wrapping the playlist; storing it in the field keeps
            // onDestroy from cancelling it, because status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null)
            {
                try
                {
                    store.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFilename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFilename, null);
                }
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, stale data, missing file or I/O error, with the
     * status set for each case except cancel. Example with the one-day default: maxAge 86,400,000
     * ms and a file stamped two days ago gives age 172,800,000, so STALE; a timestamp in the
     * future gives a negative age, also STALE; maxAge 0 skips the check.
     */
    private Playlist loadPlaylist (String filename, long maxAgeInMillis)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            PlaylistStatus status;
            try
            {
                // Taken before the load so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancel returns without setting a status and is reported by onHandleIntent as
                // CANCELLED_LOADING; a loader error sets ERROR_LOADING.
                if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (store.isCancelled() || store.hasFailed())
                    return null;
                long age = now - store.timestamp;
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the cancel, failure and age checks pass;
                // AudioService is told only after the status becomes FRESH.
                playlist = store.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Field and preference are updated together; broadcastError and the not-loaded broadcast read
     * the field, so callers set the status before broadcasting.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus (String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus on another
                // thread sees the new value once setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller calls setStatus just before this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        // broadcast the error via an intent
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before validation so isLoadingOrExpanding is true for the
                // whole attempt, even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra uses the one-day default.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked before the result because a cancelled load returns null and would
                    // otherwise be reported as NOT_LOADED; an expander left cancelled from an
                    // earlier EXPAND also counts.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // broadcast the loaded playlist via an intent
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // broadcast the failure via an intent
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored first so isLoadingOrExpanding and isSavingOrExpanding report
                // true from the start.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a setCurrentPlaylist from another thread cannot swap
                // the source during expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    // Captured once so the branch below and the result check after it see the same
                    // value even if a CANCEL arrives in between.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Kept in the field so a CANCEL or onDestroy can stop it while
                                // expand runs.
                                expander = new Playlist.PlaylistExpander (sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null)
                                {
                                    // Each extra names a string array resource and defaults to 0
                                    // when absent; the four arrays go to expand in the order
                                    // files, titles, descriptions, track types.
                                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                    String[] allItemIds = res.getStringArray(filesResId);
                                    String[] allTitles = res.getStringArray(titlesResId);
                                    String[] allDescriptions = res.getStringArray(descriptionsResId);
                                    String[] allLoaderIds = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the source's title, author,
                                    // description and image.
                                    expander.title = sourcePlaylist.title;
                                    expander.author = sourcePlaylist.author;
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    playlist = expander.expand(allItemIds, allTitles, allDescriptions, allLoaderIds).build();
                                }
                            }
                        }
                    }
                    // Checked first, so a cancel during expansion wins over any result. A cancel
                    // seen before expanding has already been reported above.
                    if (cancelledBeforeExpanding)
                    {
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist switches to
                        // it only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            // broadcast intent that the playlist was expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Same ordering as for a load: the field changes before receivers are
                            // told.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker thread right after the broadcast;
                        // savePlaylist then sets SAVING and SAVED or ERROR_SAVING, replacing
                        // EXPANDED.
                        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                        if (!"".equals(saveFilename) && saveAfterExpanding)
                            savePlaylist(playlist, saveFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here even when savePlaylist then rejects the input and sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sent only after store.save returns without an IOException and the status is SAVED.
     */
    private void broadcastPlaylistSaved (String saveFilename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
