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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step records progress in the status field and in shared preferences, and each outcome is
 * reported as a local intent. ACTION_CANCEL is acted on in onStartCommand on the main thread, so
 * it can reach work that is already running.
 */
public class Audio603647_PlaylistManager extends IntentService
{

    private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by ACTION_CANCEL. Once set, every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/** Holder for the current playlist. */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Creates the service.
	 */
	public Audio603647_PlaylistManager()
	{
		// The name IntentService gives its worker thread.
		super("Audio603647_PlaylistManager");
	}
	
    /**
     * Creates an intent used to load a playlist file.
     *
     * @param context
     *            The context which creates the intent.
     * @param playlistFilename
     *            The name of the playlist file to load.
     * @return An intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(Audio603647_PlaylistManager.ACTION_LOAD, null, context, Audio603647_PlaylistManager.class);

        intent.putExtra(Audio603647_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is read
        // whatever its age. Without this extra, onHandleIntent defaults to one day.
        intent.putExtra(Audio603647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
	
	/**
	 * Returns the read playlist, or null when the file is missing, unreadable or too old. The
	 * status says which. If the loader reports cancelled after open, null is returned and the
	 * status stays LOADING; if it reports failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
	    Playlist result = null;
	    
	    // Initialise the new loader.
	    loader = new Playlist.PlaylistLoader();
	    
	    if (loader != null)
	    {
	        try
	        {
	            // Load the playlist.
	            long now = System.currentTimeMillis();
	            // now is taken before open, so the age below does not include the time open takes.
	            loader.load(this, filename);
	            
	            // Check if the loader was cancelled or stopped.
	            if (loader.isCancelled() || loader.hasFailed())
	            {
	                // Nothing is read. A cancel is reported by onHandleIntent.
	                if (loader.hasFailed())
	                {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            }
	            else
	            {
	                // Age relative to the loader's timestamp.
                    long loaderAgeMillisecs = now - loader.timestamp;
	                
	                // The check only applies when maxAge > 0. Example: maxAge 86400000 (one day)
	                // and a timestamp 90000000 ms old gives age 90000000 > 86400000, so the result
	                // is STALE and null. A negative age, meaning the timestamp is ahead of now,
	                // also counts as stale.
	                if ((maxAgeMillisecs > 0)
	                        && ((loaderAgeMillisecs < 0)
	                                || (loaderAgeMillisecs > maxAgeMillisecs)))
                    {
	                    // The playlist is too old, so discard it.
	                    setStatus(PlaylistStatus.STALE);
                    }
	                else
	                {
	                    // FRESH is set only after read returns. An IOException thrown by read
	                    // leads to ERROR_LOADING instead.
	                    result = loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
                        
                        // Notify the audio service that a playlist has been loaded.
                        AudioService.onPlaylistLoaded(result);
	                }
	            }
	        }
	        catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }
	    
	    return result;
	}

	/**
	 * Reads the status that storeStatus wrote, so other components can check progress without a
	 * service instance. Returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in storeStatus, or no stored status is seen.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603647.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(PREFS_STATUS))
        {
            // The status is stored as name(). Renaming an enum constant makes valueOf throw on
            // values stored earlier.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
	/**
	 * The ACTION_ and BROADCAST_ strings start with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix()
    {
        return "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.";
    }
	
	/**
	 * Intent actions.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand before queuing, not in onHandleIntent, so it does not wait behind
	 * running work.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.action.CANCEL";

	/** Preference key for storing the playlist manager's status. */
	static final String PREFS_STATUS = "STATUS";
	
	/** Generated action for broadcasting the playlist loaded event. */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /** Generated action for broadcasting the playlist not loaded event. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Generated action for broadcasting the playlist expanded event. */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Generated action for broadcasting the playlist saved event. */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Generated action for broadcasting an error event. */
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603647.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	/**
	 * String array resource ids. EXPAND reads all four with getStringArray and defaults a missing
	 * id to 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** The error status key extra. */
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    
    /**
     * The id of the playlist a broadcast refers to.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The age after which a stored playlist is considered stale. Set to 0 to
     * accept the stored playlist, whatever the age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * Returns whether the playlist is being expanded.
	 * @param context The context.
	 * @return true if the playlist is being expanded; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
    {
        // The status comes from preferences, so this shows the last state any instance recorded,
        // even after the service has stopped.
        return Audio603647_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Returns whether the playlist is being loaded.
	 * @param context The context.
	 * @return true if the playlist is being loaded; false otherwise.
	 */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio603647_PlaylistManager.readStatus(context);
        
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Returns whether the playlist is being saved.
	 * @param context The context.
	 * @return true if the playlist is being saved; false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
	    PlaylistStatus status = Audio603647_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    
	    // onCreate runs before any intent is handled, so every broadcast below finds this set.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // Cancel the playlist loader if it's running.
	    if (status != PlaylistStatus.SAVING
	            && loader != null
	            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		// Cancel the playlist expander if it's running.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null intents are ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			// LOAD outcomes: PLAYLIST_LOADED with the filename and id, PLAYLIST_NOT_LOADED with
			// the status name, or an ERROR broadcast.
			if (ACTION_LOAD.equals(action))
			{
				// Update the status.
                setStatus(PlaylistStatus.LOADING);
                
                // Load the playlist based on the information provided.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when absent.
                // createLoadIntent sends 0, which accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(Audio603647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty name gives ERROR_LOADING. For null, the error carries no
                // filename.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns. A cancel that arrives mid-load makes the
                    // result be dropped even if the read finished.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Notify that the playlist has been loaded.
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Set the current playlist.
                                setCurrentPlaylist(playlist);
                                
                                // currentPlaylist is already replaced before this intent is filled
                                // in and passed on.
                                broadcastIntent.putExtra(Audio603647_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(Audio603647_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio603647_PlaylistManager.EXTRA_FILENAME, filename);
    
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Notify that the loading has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load is reported as an ERROR broadcast with status
                        // CANCELLED_LOADING.
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // No file name was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Update the status.
				setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist in the static field currentPlaylist.
				// Use the resource arrays named in the intent.
				Playlist playlist = null;
				// EXPAND builds a new playlist from currentPlaylist plus four resource arrays. On
				// success it replaces currentPlaylist, broadcasts PLAYLIST_EXPANDED and, if asked,
				// saves the result.
				Playlist expandedPlaylist = null;
				Resources resources = null;
				
				playlist = currentPlaylist;
				if (playlist != null)
				{
					// Kept so the error paths below can name the playlist.
					String playlistId = playlist.id;
					
					String[] files = null;
		            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					String[] titles = null;
	                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

		            String[] descriptions = null;
	                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                
	                String[] trackTypes = null;
	                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                
	                // An empty filename gives false. A null filename with the flag set gives true,
	                // and savePlaylist then ends with ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                if (cancelled)
	                {
	                    // Don't expand the playlist.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // A cancel that arrived earlier stops the expand before any resources are
	                    // read.
	                    broadcastError(null, playlist.id);
	                    return;
	                }
					else if (playlist != null && (resources = getResources()) != null)
					{
						// Keeps the id and title of the current playlist. The fields below are
						// copied across, and the tracks come only from the resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
						    // Read the resource arrays.
		                    files = resources.getStringArray(filesId);
		                    titles = resources.getStringArray(titlesId);
		                    descriptions = resources.getStringArray(descriptionsId);
	                        trackTypes = resources.getStringArray(trackTypesId);
	                        
	                        // Set properties from the non-expanded playlist.
	                        expander.description = playlist.description;
	                        expander.artwork = playlist.artwork;
	                        expander.author = playlist.author;
	                        expander.link = playlist.link;
	                        
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Checked after build, so a cancel from onStartCommand during the build wins
					// over a built result.
					if (expander != null
	                        && expander.isCancelled())
	                {
	                    // Notify that the expansion has been cancelled.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null)
	                {
	                    // savePlaylist below may then replace EXPANDED with SAVING, then SAVED or
	                    // ERROR_SAVING.
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // Notify the audio service that the playlist has been expanded.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    
	                    // Notify that the playlist has been expanded.
	                    if (expandedPlaylist != null)
	                    {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // Set the current playlist.
	                        setCurrentPlaylist(expandedPlaylist);
	                        
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    
	                    // Save the expanded playlist if required.
	                    if (saveAfterExpanding)
	                    {
	                        savePlaylist(expandedPlaylist, filename);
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
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// This error carries neither a filename nor a playlist id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save the playlists.
				Playlist playlist = null;
				
				// Update the status.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Saves the playlist to the given file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
        // save returns early and skips that tail.
        if (playlist != null
                && filename != null
                && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Stored in the field, so onDestroy sees it. The SAVING status keeps onDestroy from
            // marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // Write the playlist to the file.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastSaved(filename);
                    
                    return;
                }
                catch (IOException e)
                {
                    // Any write failure falls through to ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }
        
        // File couldn't be saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
   /**
    * Updates the field read by broadcastError and also the stored copy read by readStatus.
    */
   private void setStatus(PlaylistStatus status)
   {
	   this.status = status;
	   storeStatus(Audio603647_PlaylistManager.PREFS_STATUS, status);
   }
   
   private void broadcastSaved(String filename)
   {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       
       broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastError(String filename, String playlistId)
   {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(BROADCAST_ERROR);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Takes the status at call time, so callers set the status first.
       broadcastIntent.putExtra(EXTRA_STATUS, status.name());
       
       if (filename != null)
       {
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       }
       
       if (playlistId != null)
       {
           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       }
       
       broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   private void storeStatus(String key, PlaylistStatus status)
   {
       SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603647.PlaylistManager", Context.MODE_PRIVATE);
       if (sharedPreferences != null)
       {
           SharedPreferences.Editor editor = sharedPreferences.edit();
           if (editor != null)
           {
               editor.putString(key, status.name());
               // commit writes synchronously on the worker thread, so readStatus sees the new
               // value as soon as setStatus returns.
               editor.commit();
           }
       }
   }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null
                && Audio603647_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread before queuing, so it reaches the load or expand running on
            // the worker thread.
            cancelled = true;

            // Cancel the playlist loader if it's running.
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // Cancel the playlist expander if it's running.
            if (expander != null)
            {
                expander.cancel();
            }
            
            // Stops the service once the running work is marked cancelled. onDestroy then runs its
            // own cancel checks.
            stopSelf();
        }

        // The cancel intent is still passed to super and queued. In onHandleIntent, ACTION_CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
