/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step
 * updates a status that is kept both in a field and in shared preferences, so static helpers can
 * read it from any context. Each request ends with a local broadcast that carries the status, file
 * name or playlist ID. A loaded or expanded playlist becomes the static current playlist, which a
 * later expand or save works on. The loader, expander, cancelled flag and status are shared
 * between the two threads, which is why they are volatile.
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

public class Audio603729_PlaylistManager extends IntentService {
  /**
   * Preferences file that holds the persisted status under the key "STATUS"; getPrefsPrefix
   * returns this name with a trailing dot.
   */
  private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager";

  private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.action.LOAD";
  static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.action.SAVE";

  private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.action.CANCEL";

  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

  static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603729.PlaylistManager.broadcast.ERROR";

  private LocalBroadcastManager broadcastManager;

  /**
   * Replaced by each load, save and expand; onStartCommand and onDestroy change its state from the
   * main thread to stop work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives this service instance and is shared with other components through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static volatile Playlist currentPlaylist;

  /**
   * Set by a cancel request and never cleared in this class, so it also affects later load and
   * expand requests handled by the same instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio603729_PlaylistManager() {
    super("Audio603729_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the freshness check in loadPlaylist, so the file is read however
   * old it is.
   */
  static Intent createLoadIntent(Context context, String playlistPath) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio603729_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistPath);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here rather than in onHandleIntent because this runs at once on the main thread,
      // while the worker thread may still be busy with an earlier request.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
        
        stopSelf();
      }
    }
    // The superclass still queues the cancel intent; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the write can finish; otherwise a pending or
    // running load is cancelled. An expansion is cancelled in either case.
    if (status == PlaylistStatus.SAVING) {
      // Complete saving before destroying.
    }
    else {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a playlist older than one day (86400 × 1000 = 86,400,000 ms) counts
        // as stale.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);
        // setStatus must come before each broadcastError, because the broadcast copies the current
        // status into its extras.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null /* playlistId */);
        }
        else {
          // Returns null for a stale, missing or failed file, which leaves STATUS as STALE,
          // NOT_FOUND or ERROR_LOADING for the not-loaded broadcast.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel may arrive while loadPlaylist runs, so this check comes after it returns;
          // such a cancel gives CANCELLED_LOADING even when a playlist was read.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null /* playlistId */);
          }
          else if (playlist != null)
            broadcastPlaylistLoaded(filename, playlist);
          else
            broadcastPlaylistNotLoaded(filename);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static playlist is read once into this local, so changes made to it by other threads
        // don't affect this run; the expander reuses its ID and title.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null /* filename */, null /* playlistId */);
          return;
        }
        String playlistId = currentPlaylist.id;
        Playlist playlist = null;
        
        // All four IDs must name existing string arrays; getStringArray throws
        // Resources.NotFoundException for any other ID, including the default 0.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename is excluded here; a null one reaches savePlaylist, which rejects
        // it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&  // Filename has to exist for saving to ever happen.
                                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        // Checked before any resources are read, so an earlier cancel skips the expansion
        // entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null /* filename */, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);            
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              // Carry these settings over from the current playlist.
              expander.artwork = currentPlaylist.artwork;
              expander.metadata = currentPlaylist.metadata;
              expander.link = currentPlaylist.link;
              expander.settings = currentPlaylist.settings;
              
              // The expander's cancel flag can be set from the main thread, so it is checked below
              // before the built playlist is used.
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null /* filename */, playlistId);
        }
        else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, and broadcastPlaylistExpanded sets the static current
            // playlist before sending, so receivers calling getCurrentPlaylist get the expanded
            // one.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            // Saving runs after the expanded broadcast on the same worker thread, so the status
            // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null /* filename */, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static current playlist is at this moment; a null playlist ends as
        // ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load, so age is measured from the start of loading. With maxAgeMillis
        // 86,400,000 and a timestamp 90,000,000 ms earlier, the age is over the limit and the
        // status becomes STALE. A later timestamp gives a negative age, which is also stale unless
        // maxAgeMillis is 0 or less.
        long loadingTime = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null without changing the status here; a failed one sets
        // ERROR_LOADING.
        boolean loaded = !loader.isCancelled() && !loader.hasFailed();
        if (loaded) {
          long playlistFileAgeMillis = loadingTime - loader.timestamp;
          if (maxAgeMillis <= 0 ||
              (playlistFileAgeMillis >= 0 &&
               playlistFileAgeMillis <= maxAgeMillis)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
          	// AudioService is told only about a fresh playlist; the static current playlist is set
          	// later, in broadcastPlaylistLoaded.
          	AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to yield
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        e.printStackTrace();
      }
    }
    return playlist;
  }  

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, so a cancel request now sets the state of this save
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null /* playlistId */);
          ioe.printStackTrace();
        }
      }
    }
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so these helpers work from any component without a reference to
   * the service; they see UNKNOWN until a status is first written.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failures apart only by this status name; the filename and ID are added only
    // when they are not null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes the shared current one before receivers are told, so they fetch it
      // with getCurrentPlaylist; only its ID travels in the intent.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus st) {
    status = st;
    // The field feeds the broadcasts and the preference feeds the static readers; commit blocks
    // the worker thread until the write finishes.
    writeStatusPref("STATUS", status);
  }
  
  /**
   * Returns UNKNOWN when nothing has yet been written under "STATUS".
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS"))
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void writeStatusPref(String name, PlaylistStatus status) {
    SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  public static String getPrefsPrefix() {
    return PREFS_NAME + ".";
  }
}
