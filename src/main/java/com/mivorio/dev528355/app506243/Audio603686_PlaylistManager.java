/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Progress is kept as a PlaylistStatus that
 * setStatus writes to SharedPreferences, which readStatus and the isLoading/isSaving/isExpanding
 * helpers read from any context. The static currentPlaylist links the actions: a successful LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding finishes.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603686_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance; null means EXPAND ends in ERROR_EXPANDING
   * and SAVE ends in ERROR_SAVING.
   */
  private static volatile Playlist currentPlaylist = null;
  private static final String BROADCAST_PREFIX = "com.mivorio.dev528355.app506243.Audio603686.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  /**
   * In-memory copy of the persisted status; broadcastError reads it for its STATUS extra, so it
   * must be set before that call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static final String ACTION_PREFIX = "com.mivorio.dev528355.app506243.Audio603686.PlaylistManager.action.";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  public static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while the
   * worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled = false; // Set once a cancel action has been received.

  public Audio603686_PlaylistManager() {
    super("Audio603686_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when the
   * limit is above zero.
   */
  static Intent loadIntent(Context context, final String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context,
            Audio603686_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(Audio603686_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns null when the loader is cancelled or failed, the file is stale, missing or unreadable.
   * After a cancel, status is left as the caller set it (LOADING); a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    Playlist playlist = null;
    // Kept in the field rather than a local so that a concurrent cancel or onDestroy can reach the
    // running loader.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before load so the age is measured against the moment loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed()) {
          playlist = null;
          if (loader.hasFailed()) {
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
          }
        } else {
          long age = now - loader.timestamp;
          // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE,
          // and a timestamp in the future (negative age) is STALE as well.
          if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
            status = PlaylistStatus.STALE;
            playlist = null;
            setStatus(status);
          } else {
            playlist = loader.readPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnf) {
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603686.PlaylistManager",
            Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusName);
      }
    }

    return result;
  }

  public static String getPrefix() {
    return "com.mivorio.dev528355.app506243.Audio603686.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps the
   * playlist in a new loader stored in the field, which onDestroy leaves running while the status
   * is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      status = PlaylistStatus.ERROR_SAVING;
      setStatus(status);
      broadcastError(filename, null);
    } else {
      status = PlaylistStatus.SAVING;
      setStatus(status);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          status = PlaylistStatus.SAVED;
          setStatus(status);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          status = PlaylistStatus.ERROR_SAVING;
          setStatus(status);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Writes through with commit, which is synchronous, so any component calling readStatus after
   * this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603686.PlaylistManager",
            Context.MODE_PRIVATE);

    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Filename and playlist id extras are added only when they are non-null; receivers must tolerate
   * their absence.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return Audio603686_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
   * save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus result = Audio603686_PlaylistManager.readStatus(context);
    return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus result = Audio603686_PlaylistManager.readStatus(context);
    return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, since every outcome path sends through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Abort a running loader, but not while a save is in progress.
    if (status != PlaylistStatus.SAVING) {
      // The loader is cancelled by setting its state field directly; the expander below uses its
      // cancel method.
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        status = PlaylistStatus.LOADING;
        setStatus(status);
        final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeInMilliseconds =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
        if (filename == null || "".equals(filename)) {
          status = PlaylistStatus.ERROR_LOADING;
          setStatus(status);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

          // Has this loading process been cancelled in the meantime?
          if (cancelled
                  || (loader != null && loader.isCancelled()) // Loading aborted
                  || (expander != null && expander.isCancelled())) {
            // Cancellation wins even when loadPlaylist already returned a playlist, marked it
            // FRESH and notified AudioService; the status is then overwritten with
            // CANCELLED_LOADING. A cancelled expander left over from an earlier EXPAND also lands
            // here.
            status = PlaylistStatus.CANCELLED_LOADING;
            setStatus(status);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before broadcasting so that receivers calling getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached with the status that loadPlaylist left behind, so the receiver learns why
            // nothing was loaded.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        status = PlaylistStatus.EXPANDING;
        setStatus(status);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          String playlistId = playlist.id;
          // Each missing resource-id extra defaults to 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the save; a null filename passes this test and savePlaylist
          // then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Has this expansion process been cancelled in the meantime?
          if (cancelled) {
            // Returns early, so no expander is created and no resources are read.
            status = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander gets the source playlist's id and title, then its category, settings,
              // options and metadata, so these carry over into the expanded playlist.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null) {
                // Begin expanding this playlist.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.category = playlist.category;
                expander.settings = playlist.settings;
                expander.options = playlist.options;
                expander.metadata = playlist.metadata;

                expandedPlaylist = expander.expand(files, titles,
                        descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked only after expand and build return; a cancel during expansion
          // is reported here as CANCELLED_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            status = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              status = PlaylistStatus.EXPANDED;
              setStatus(status);
              // AudioService is told before currentPlaylist is replaced and EXPANDED is broadcast,
              // and any save runs last, so SAVED follows EXPANDED.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              status = PlaylistStatus.ERROR_EXPANDING;
              setStatus(status);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // With no loaded playlist there is nothing to expand; a LOAD must succeed first.
          status = PlaylistStatus.ERROR_EXPANDING;
          setStatus(status);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist reports
        // ERROR_SAVING.
        status = PlaylistStatus.SAVING;
        setStatus(status);
        Playlist playlist = currentPlaylist;
        String filename =
                intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here. See onStartCommand for cancelling running tasks.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Runs on the main thread as soon as the cancel arrives, not when its turn comes in the
      // worker queue. The flags set here are what the worker checks after loading or expanding.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
