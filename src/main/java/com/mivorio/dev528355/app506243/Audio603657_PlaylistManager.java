/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time in arrival order. Each step sets a PlaylistStatus in the volatile field and
 * also commits it to a private SharedPreferences file, so the static helpers can report progress
 * from any context. Results go out as local broadcasts. A loaded or expanded playlist is also kept
 * in the static currentPlaylist, which a later EXPAND or SAVE takes as its input. CANCEL intents
 * are acted on in onStartCommand on the main thread, which flags whatever loader or expander the
 * worker is using.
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

public class Audio603657_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.mivorio.dev528355.app506243.Audio603657.PlaylistManager.";
  private static final String PREFS_FILE = "com.mivorio.dev528355.app506243.Audio603657.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  /**
   * Extra keys use a different stem from PREFIX, so receivers must use these constants rather than
   * build keys from getPrefix().
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  /**
   * storage and expander are replaced by each load, save or expand on the worker thread, and are
   * read from the main thread by onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, by a CANCEL intent, so every later request handled by this instance
   * sees it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance between intents; setCurrentPlaylist and
   * getCurrentPlaylist share it.
   */
  private static volatile Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * commit() writes synchronously, so a readStatus call made after setStatus returns sees the new
   * value.
   */
  private void saveStatusPref(String name, PlaylistStatus status) {
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Falls back to UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException
   * if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPrefs =
        context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF)) {
      final String statusStr = sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }

    return status;
  }

  /**
   * Keeps the in-memory copy, which broadcastError sends, and the persisted copy, which the static
   * helpers read, in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    saveStatusPref(STATUS_PREF, status);
  }

  /**
   * Reads the persisted status rather than the instance field, so callers outside the service can
   * query it.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  public static String getPrefix() {
    return PREFIX;
  }

  public Audio603657_PlaylistManager() {
    super("Audio603657_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio603657_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which only applies to a
    // positive limit; without this extra, onHandleIntent would default to one day.
    intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancelled
   * loads leave the status as the caller set it.
   */
  private Playlist loadPlaylist(final String filename, final long max_playlist_age_milliseconds) {
    Playlist resp = null;

    storage = new Playlist.PlaylistLoader();
    if (null != storage) {
      try {
        // Taken before the load, so the time spent reading does not count toward the playlist's
        // age.
        final long currentTime = System.currentTimeMillis();
        storage.load(this, filename);

        if (!storage.isCancelled() && !storage.hasFailed()) {
          final long playlistAgeMillis = currentTime-storage.timestamp;

          // With a limit of 86400000 (one day) and a playlist saved 90000000 ms before
          // currentTime, the age exceeds the limit and the result is STALE. A negative age, from a
          // timestamp later than currentTime, is also stale.
          if (0 < max_playlist_age_milliseconds && 
              (0 > playlistAgeMillis || playlistAgeMillis > max_playlist_age_milliseconds)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // This is the only branch that returns a playlist; AudioService hears about it before
            // onHandleIntent broadcasts it.
            resp = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(resp);
          }
        }
        else if (!storage.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e) {
        // no such file, return null
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return resp;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean success = false;

    // A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
    // with an error broadcast; IOException details are only printed.
    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared storage field so onDestroy can see it; onDestroy does not cancel it
      // while the status is SAVING.
      storage = new Playlist.PlaylistLoader(playlist);
      if (null != storage) {
        try {
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          success = true;
          broadcastPlaylistSaved(filename);
        }
        catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // The IntentService calls this method from the default worker thread with
  // the intent that started the service. When this method returns, IntentService
  // stops the service, as appropriate.
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename check, so isLoadingOrExpanding is true for the whole
        // request, even one that fails validation.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to 24 hours
        final long max_playlist_age_milliseconds =
            intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);

        if (null != filename && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, max_playlist_age_milliseconds);

          // Any cancel flag overrides the result, even if a playlist was read. The expander
          // checked here is whatever the last EXPAND left in the field.
          if (cancelled || (null != storage && storage.isCancelled()) ||
              (null != expander && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (null != playlist) {
            if (null != playlist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored only after a successful load, so a later EXPAND or SAVE works on this
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // status still holds what loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
            // and goes out in EXTRA_STATUS so receivers can tell why nothing loaded.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Read once, so a setCurrentPlaylist call during the expand cannot swap the input partway
        // through.
        final Playlist inputPlaylist = currentPlaylist;
        String playlistId = null;
        String filename = null;
        boolean save_after_expanding = false;
        if (null != inputPlaylist) {
          playlistId = inputPlaylist.id;
          final Resources res = getResources();
          // A missing extra gives resource id 0, which Resources.getStringArray rejects with
          // NotFoundException.
          final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so saving can be requested with no filename;
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save_after_expanding = true;
          }
          // Checked before any expanding work, so a cancel that arrived earlier skips the resource
          // reads.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          }
          else if (null != inputPlaylist && null != res) {
            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
            if (null != expander) {
              final String[] files = res.getStringArray(fileResId),
                  titles = res.getStringArray(titleResId),
                  descriptions = res.getStringArray(descResId),
                  track_types = res.getStringArray(trackTypeResId);
              // always inherit these fields from the input playlist
              expander.description = inputPlaylist.description;
              expander.author = inputPlaylist.author;
              expander.artwork = inputPlaylist.artwork;

              expander.options = inputPlaylist.options;

              playlist = expander.expand(files, titles,
                  descriptions, track_types).build();
            }
          }
        }
        else {
          // Without a current playlist there is nothing to expand; run a LOAD first or call
          // setCurrentPlaylist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // expander.cancel() from onStartCommand or onDestroy can land during expand/build.
        if (null != expander && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (null != playlist) {
          // Order on success: AudioService first, then the EXPANDED broadcast, then the optional
          // save, which moves the status on to SAVING and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);

          if (null != playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if (save_after_expanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // currentPlaylist may be null here, and savePlaylist reports that as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (null != intent) {
      final String action = intent.getAction();
      // Runs on the main thread when the intent arrives, while the worker may still be busy, so
      // these flags reach a load or expand that is in progress. stopSelf() asks the service to
      // stop without waiting for the queue.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (null != storage) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent still goes to the queue through super, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends the current status field, so callers set the status first; a null filename or id is left
   * out of the extras.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so it exists before the worker thread sends any broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy, but a pending or running load is; a pending
    // or running expander is always cancelled.
    if (PlaylistStatus.SAVING != status) {
      if (null != storage &&
          (storage.isPending() || storage.isRunning())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (null != expander &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Lets other code supply the input for EXPAND and SAVE without a LOAD.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
