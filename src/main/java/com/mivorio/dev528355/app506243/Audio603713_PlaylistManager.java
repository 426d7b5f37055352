/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The playlist in use sits in a static field that
 * outlives any one service instance, so an expand or save works on whatever an earlier load or
 * expand left there. Each status change is written both to a field and to SharedPreferences, which
 * lets the static status helpers answer from other components. Cancel requests are acted on in
 * onStartCommand on the main thread, so they reach a loader or expander that is already working on
 * an earlier intent.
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

public class Audio603713_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

  /**
   * Every broadcast below adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
   * category or it will not match.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status is kept under this key in the PREF_NAME preferences file; getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREF_NAME = "com.mivorio.dev528355.app506243.Audio603713.PlaylistManager";

  // set once a cancel request has arrived
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread creates these while onStartCommand and onDestroy cancel
   * them from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last status; broadcasts report its name, and onDestroy checks it for
   * SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so that an expand or save handled by a later service instance still finds the playlist
   * a previous load produced.
   */
  private static volatile Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio603713_PlaylistManager() {
    super("Audio603713_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only when
   * maxAgeMillis > 0; an intent without this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio603713_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. A loader
   * that is cancelled during open also yields null, and no status is set here for that case; one
   * that fails gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) try {

      // The time is taken before loading, so the age is measured from when the request started.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);

      if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

        // Example with a one-day limit of 86400000 ms: a timestamp two days old gives an age of
        // 172800000, which is over the limit, so the status is STALE and null is returned. A
        // timestamp in the future gives a negative age and is also STALE.
        long ageMillis = now - playlistLoader.timestamp;
        if ( (maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          // The playlist is read only once it is judged fresh, and AudioService is told about it
          // before onHandleIntent sends the loaded broadcast.
          playlist = playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }


      } else if (playlistLoader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string is not an enum name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast helper can rely on this
    // field.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is the one writing the file and is left running; a pending or
    // running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the save and goes straight to
    // ERROR_SAVING, with a broadcast that may carry no filename.
    boolean valid = playlist != null && filename != null && !"".equals(filename);

    if (valid) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) try {
        // SAVED is set and broadcast only after save returns without an IOException; an
        // IOException gives ERROR_SAVING instead.
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

      } catch (IOException e) {
        e.printStackTrace();
        valid = false;
      } else return;
    }

    if (!valid) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding is true while this load runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMillis = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        Playlist playlist = null;
        boolean valid = filename != null && !"".equals(filename);

        if (valid) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked three ways: the flag from onStartCommand, the loader's own
          // state, and an expander left from an earlier expand in this instance.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            // This carries the status loadPlaylist left, so receivers can tell STALE, NOT_FOUND
            // and ERROR_LOADING apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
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
        // Reads the shared field once, so the whole expand uses one playlist even if another
        // thread replaces it. The id is kept for error broadcasts and is null when there is no
        // playlist.
        final Playlist p = currentPlaylist;
        String playlistId = (p != null) ? p.id : null;

        if (p != null) {

          // A missing extra leaves 0, which getStringArray rejects with
          // Resources.NotFoundException, so all four resource-id extras are needed.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns off saving here; a null filename passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);

          } else if (p != null) {

            Resources r = getResources();
            if (r != null) {

              // The expander takes its id and title from the source playlist, and the lines below
              // copy over the artist, artwork, album and genre.
              playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);

              if (playlistExpander != null) {

                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);

                playlistExpander.artist = p.artist;
                playlistExpander.artwork = p.artwork;
                playlistExpander.album = p.album;
                playlistExpander.genre = p.genre;

                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // The status test stops a second error broadcast when the cancel was already reported
          // before expanding.
          if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
            if (status != PlaylistStatus.CANCELLED_EXPANDING) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first, then the shared playlist is replaced and broadcast,
              // and only then is it saved, so a saved broadcast follows the expanded one.
              AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {

              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(Audio603713_PlaylistManager.EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
          } else {
            // Reached when no expanded playlist was built, for example when getResources returned
            // null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if none is set, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {

      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The status name is always included; the filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatusPref(String prefName, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, status.name());
        // commit writes synchronously, so once setStatus returns, getStatus on any thread sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Updates the field and the persisted copy together so that broadcasts and the static helpers
   * agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPref(PREF_STATUS, newStatus);
  }

}
