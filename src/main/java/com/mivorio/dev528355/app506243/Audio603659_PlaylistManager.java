/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a file through a PlaylistLoader and
 * accepts it only if its timestamp is within a maximum age. A loaded or expanded playlist is kept
 * in the static sharedPlaylist, which expand and save then read, so a load or setSharedPlaylist
 * must come first. Each stage is recorded as a PlaylistStatus, both in a field and in shared
 * preferences, so the static helpers can query progress from any ContextWrapper. A cancel intent
 * is caught in onStartCommand on the main thread, which sets the volatile fields the worker
 * checks.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio603659_PlaylistManager extends IntentService {

  /**
   * Prefix for every action and broadcast name below; the extras use a different, fixed prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev528355.app506243.Audio603659.PlaylistManager.";
  }

  // Actions
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  // Extras
  private static final String FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
  private static final String MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
  private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast Actions
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Set in onCreate, so no broadcast can be sent before the service is created.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this extra
   * the worker would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio603659_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Mirrors the last status written to shared preferences; the broadcasts read this copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * once set it stays true for this instance, so every later load or expand reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so cancellation and onDestroy can reach the object in use from another thread;
   * savePlaylist also replaces loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * These read the persisted status, not the field, so they work without a service instance and
   * show the last stage reached.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Hand-off between stages: set by successful load and expand broadcasts and by
   * setSharedPlaylist, read by expand and save.
   */
  private static volatile Playlist sharedPlaylist;
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  public Audio603659_PlaylistManager() {
    super("Audio603659_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME);
        // A missing extra means a one-day limit; createLoadIntent always sends 0, meaning no
        // limit.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // An empty or missing name fails at once with ERROR_LOADING; a null name is left out of
        // the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation wins over a result: a playlist loaded just before a cancel is discarded and
        // not broadcast.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // Reached for stale, not-found and failed loads; the STATUS extra tells receivers which.
          broadcastPlaylistNotLoaded(filename);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpanded = sharedPlaylist;
        if (unexpanded == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist playlist = null;
        String playlistId = unexpanded.id;

        // All four ids must name string-array resources; 0, the default when an extra is absent,
        // is not a valid resource id.
        final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(FILENAME);
        // A null filename still passes this test; savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpanded.id);
          return;
        } else if (unexpanded != null) {
          Resources res = getResources();

          if (res != null) {
            // Stored in the field before use so a cancel arriving during expansion can reach it.
            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

            if (expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);

              // Carries the source playlist's header fields over to the expander before its tracks
              // are built.
              expander.title = unexpanded.title;
              expander.imageUrl = unexpanded.imageUrl;
              expander.description = unexpanded.description;
              expander.category = unexpanded.category;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after expansion, so a cancel during expand gives CANCELLED_EXPANDING even if a
        // playlist was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first; the broadcast then replaces sharedPlaylist with the
          // expanded playlist.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);

          if (saveAfterExpanding) {
            // Runs on this same worker thread, moving status from EXPANDED through SAVING to SAVED
            // or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(FILENAME);

        final Playlist playlist;
        // Saves whatever sharedPlaylist holds; a null one ends in ERROR_SAVING.
        playlist = sharedPlaylist;
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService queues intents for the worker, so handling cancel here on the main thread lets
    // it act while a load or expand is still running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf() without a start id asks to stop regardless of other pending start requests;
      // onDestroy then cancels a running loader or expander.
      stopSelf();
    }
    // Still handed to the superclass, which queues it for onHandleIntent, where ACTION_CANCEL does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader in use for saving is not marked cancelled when the service is destroyed.
    boolean saving = status == PlaylistStatus.SAVING;
    if (!saving && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;

    PlaylistStatus updatedStatus = null;
    try {
      // Captured before load, so age is measured from the start of this call; a timestamp later
      // than now gives a negative age, which counts as stale.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long age = now - loader.timestamp;
        // Example: with maxAgeMillis 86,400,000 (one day), a file stamped two hours earlier has
        // age 7,200,000 and is read as FRESH; at 25 hours it is STALE and null is returned.
        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist before broadcastPlaylistLoaded stores it as
          // sharedPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (loader.hasFailed()) {
        updatedStatus = PlaylistStatus.ERROR_LOADING;
      }
    } catch (FileNotFoundException e) {
      updatedStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      updatedStatus = PlaylistStatus.ERROR_LOADING;
    }

    // Status changes here only after an exception or a failed loader; a stopped loader leaves
    // it at LOADING.
    if (updatedStatus != null) {
      setStatus(updatedStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Needed because the expand path calls this directly while status is EXPANDED.
    setStatus(PlaylistStatus.SAVING);

    // Replaces the loader field, so cancel and onDestroy see this saving loader.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Stored under the key STATUS that readStatus looks up; commit() writes synchronously, so the
    // value is stored before the next stage begins.
    writeStatus("STATUS", status);
  }

  private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603659.PlaylistManager";

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // The stored value is a PlaylistStatus name written by writeStatus and is turned back with
        // valueOf.
        String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(value);
      }
    }
    return status;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent playlistIntent = new Intent();
      playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before sending so receivers can call getSharedPlaylist straight away; only the id
      // goes in the intent.
      sharedPlaylist = playlist;
      playlistIntent.putExtra(FILENAME, filename);
      playlistIntent.putExtra(PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(playlistIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through this extra.
    intent.putExtra(STATUS, this.status.name());
    intent.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent playlistIntent = new Intent();
      playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
      sharedPlaylist = playlist;
      playlistIntent.putExtra(PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(playlistIntent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent playlistIntent = new Intent();
    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistIntent.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(playlistIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status names the failure, such as CANCELLED_LOADING or ERROR_SAVING; filename
    // and id are added only when non-null.
    errorIntent.putExtra(STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
