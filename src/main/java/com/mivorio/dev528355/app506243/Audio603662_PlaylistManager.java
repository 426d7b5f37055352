/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read progress from other components. Outcomes are reported through local broadcasts. The
 * static sharedPlaylist passes playlists between requests: a successful load or expansion stores
 * its result there, and EXPAND and SAVE read their input from it, so a load normally comes first.
 * CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander before that intent reaches onHandleIntent.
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

public class Audio603662_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built by appending a suffix such as "action.LOAD" or
   * "broadcast.ERROR" to this prefix.
   */
  private static final String ACTION_PREFIX= "com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.";
  // Intent extras use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX= "com.mivorio.dev528355.app506243.PlaylistManager.";

  /**
   * Lets receivers build the broadcast action names they register for, e.g. getActionPrefix() +
   * "broadcast.PLAYLIST_LOADED".
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Puts a max age of 0 in the request, which loadPlaylist treats as no age limit, so the stored
   * playlist is read however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent= new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio603662_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);        
    return intent;
  }
  
  /**
   * Static so the playlist outlives each request and can be read by other components through
   * getSharedPlaylist; volatile because the worker thread writes it and other threads read it.
   */
  private static volatile Playlist sharedPlaylist= null;
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist= playlist;
  }
  
  
  public Audio603662_PlaylistManager()
  {    
    super("Audio603662_PlaylistManager");
  }

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

  
  /**
   * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
   * which use them to cancel running work.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and before
   * expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * Returns the playlist, or null when the load fails, is cancelled, the file is missing or the
   * data is older than maxAgeInMillis, setting a matching status in each case except cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis)
  {
    Playlist playlist= null;
    // Stored in the field before loading so onStartCommand and onDestroy can cancel it while load
    // runs.
    this.playlistLoader= new Playlist.PlaylistLoader();
    if (playlistLoader == null ) return null;    
    Playlist.PlaylistLoader loader= playlistLoader;
    try {
      long now= System.currentTimeMillis();
      loader.load(this, filename);
      // Returns null here; a failed load sets ERROR_LOADING, and a cancelled one leaves the status at LOADING.
      if ( loader.isCancelled() || loader.hasFailed() ) {
        if ( !loader.isCancelled() ) setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      long age= now - loader.timestamp;
      // A maxAgeInMillis of 0 or less disables the check. Example: with 86,400,000 (one day) and a
      // timestamp 90,000,000 ms before now, the age is over the limit, so the status becomes STALE
      // and null is returned. A negative age, meaning a timestamp later than now, also counts as
      // stale.
      if ( maxAgeInMillis <= 0 || ( age >= 0 && age <= maxAgeInMillis)) {
        playlist= loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService receives the playlist before onHandleIntent broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      } else {
        setStatus(PlaylistStatus.STALE);
        playlist= null;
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
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
   * otherwise a new loader wrapping the playlist writes it and PLAYLIST_SAVED is broadcast on
   * success.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);      
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field while saving; onDestroy leaves it alone because the status is then
      // SAVING.
      playlistLoader= new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);        
      }
    }
  }

  /**
   * The status name is persisted under "STATUS" so readStatus can see it from any context.
   */
  private void setStatus(PlaylistStatus status) 
  {
    this.status = status;
    writeStatus("STATUS", status);
  }
  
  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences= getSharedPreferences("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager", Context.MODE_PRIVATE);
    if ( preferences == null) return;    
    SharedPreferences.Editor editor= preferences.edit();
    if ( editor == null) return;    
    editor.putString(key, status.name());
    editor.commit();
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise converts the stored name back with
   * valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
  {
    PlaylistStatus status= PlaylistStatus.UNKNOWN;
    SharedPreferences preferences= contextWrapper.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager", Context.MODE_PRIVATE);
    if ( preferences != null && preferences.contains("STATUS")) {
      status= PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }      
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this); 
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a pending or running load is cancelled here,
    // while any pending or running expansion is cancelled regardless.
    if ( status != PlaylistStatus.SAVING ) {
      if ( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      if ( (ACTION_PREFIX + "action.LOAD").equals(action) ) 
      {
        // LOADING is set first so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always puts
        // 0.
        long maxAgeInMillis= intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24*60*60*1000);
        if ( filename == null || "".equals(filename) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);          
          broadcastError(filename, null);          
        }
        else 
        {
          Playlist playlist= loadPlaylist(filename, maxAgeInMillis);
          // Checked after loadPlaylist because a cancel can arrive while it runs; cancellation
          // wins over any result. The status is set before broadcastError, which copies it into
          // the broadcast.
          if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);          
            broadcastError(filename, null);
          } else if ( playlist != null ) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // Reached for STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that status.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } 
      else if ( (ACTION_PREFIX + "action.EXPAND").equals(action) ) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever an earlier load or expansion left in sharedPlaylist; with
        // nothing there it ends in ERROR_EXPANDING.
        Playlist playlist= sharedPlaylist;
        Playlist expandedPlaylist= null;
        String playlistId= null;        
        if ( playlist != null ) {
          playlistId= playlist.id;
          final int filesResId= intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
          final int titlesResId= intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
          final int descriptionsResId= intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId= intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
          // A null filename passes this test when SAVE_AFTER_EXPANDING is true; savePlaylist then
          // reports ERROR_SAVING.
          final boolean shouldSaveExpandedPlaylist= !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
          if ( cancelled ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);          
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            if ( playlist != null) {
              Resources resources = getResources();
              if ( resources != null) {
                // The expander keeps the source id and title, and author, image URL, description
                // and link are copied onto it before the four resource arrays are expanded.
                playlistExpander= new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                  final String[] files= resources.getStringArray(filesResId);
                  final String[] titles= resources.getStringArray(titlesResId);
                  final String[] descriptions= resources.getStringArray(descriptionsResId);
                  final String[] trackTypes= resources.getStringArray(trackTypesResId);
                  playlistExpander.author= playlist.author;
                  playlistExpander.imageUrl= playlist.imageUrl;
                  playlistExpander.description= playlist.description;
                  playlistExpander.link= playlist.link;
                  expandedPlaylist= playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          if ( playlistExpander != null && playlistExpander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);          
            broadcastError(null, playlistId);
          }
          else 
          {
            if ( expandedPlaylist != null ) 
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService, the broadcast and sharedPlaylist all receive the expanded playlist.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if ( expandedPlaylist != null ) {
                broadcastPlaylistExpanded(expandedPlaylist); 
              }
              // Saving runs after the EXPANDED broadcast, so listeners see the expansion before
              // the status moves to SAVING and then SAVED or ERROR_SAVING.
              if ( shouldSaveExpandedPlaylist ) {
                this.savePlaylist(expandedPlaylist, filename);
              }
            }         
            else 
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }            
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);          
          broadcastError(null, playlistId);
        }
      }
      else if ( (ACTION_PREFIX + "action.SAVE").equals(action) ) 
      {
        setStatus(PlaylistStatus.SAVING);
        // If sharedPlaylist is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist= sharedPlaylist;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ( (ACTION_PREFIX + "action.CANCEL").equals(action) ) 
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * These read the persisted status, so they work from outside the service; isLoading and isSaving
   * both also return true for EXPANDING.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status= readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status= readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status= readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // Runs on the main thread as soon as the intent arrives, ahead of the queued work, so flagging
    // the loader and expander reaches a request already in progress; the CANCEL intent is still
    // queued and onHandleIntent ignores it.
    if ( intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()) ) {
      cancelled= true;
      if ( playlistLoader != null ) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }      
      if ( playlistExpander != null ) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Stores the playlist in sharedPlaylist before sending, since only the id travels in the
   * broadcast and receivers fetch the playlist through getSharedPlaylist.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent i = new Intent();
    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    sharedPlaylist= playlist;
    i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
    i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent i = new Intent();
    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    sharedPlaylist= playlist;
    i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * A null filename or playlistId is left out of the extras; the current status is always
   * included, so callers set it first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_PREFIX + "broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    if ( filename != null ) i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    if ( playlistId != null ) i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(i);
  }
}
