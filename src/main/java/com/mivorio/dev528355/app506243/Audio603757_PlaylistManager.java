/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading, expanding and
 * saving. It reports each outcome through local broadcasts and records progress as a
 * PlaylistStatus kept both in a field and in private SharedPreferences. A load reads a stored
 * playlist with Playlist.PlaylistLoader and accepts it only when its timestamp is within a maximum
 * age, then makes it the process-wide current playlist. An expand builds a new playlist from that
 * current playlist plus four string-array resources and can save the result, while a save writes
 * the current playlist to a file. Cancel intents are handled in onStartCommand on the main thread,
 * ahead of the queue, by flagging the loader or expander the worker is using. Other components
 * check progress through readStatus and its helpers, which read the persisted status rather than
 * the service instance.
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
 * Intents are handled in order, so the instance fields describe only the request in progress; they
 * let main-thread callbacks (onStartCommand, onDestroy) reach the loader or expander the worker is
 * using.
 */
public class Audio603757_PlaylistManager extends IntentService
{
	// ================================================================================
	// constants
	// ================================================================================
	// ----- actions
	private static final String ACTION_LOAD								= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.action.LOAD";
	/**
	 * The action strings are private, so only code in this class can build intents for them;
	 * createLoadIntent is the builder for loads.
	 */
	private static final String ACTION_EXPAND							= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE								= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL							= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.action.CANCEL";
	
	// ----- parameters
	static final String EXTRA_FILENAME									= "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	/**
	 * Private and set only by createLoadIntent, which passes 0; loadPlaylist treats zero or below
	 * as no age limit, while a missing extra falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID								= "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID								= "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID						= "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID						= "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see the saveAfterExpanding
	 * computation in onHandleIntent.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING						= "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() of the service's status at the moment a not-loaded or error
	 * broadcast is sent.
	 */
	static final String EXTRA_STATUS									= "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID								= "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	
	// ----- broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED				= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED				= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED			= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED				= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * One error action serves load, expand and save failures as well as cancels; receivers tell
	 * them apart by EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR				= "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager.broadcast.ERROR";
	
	// ----- persisted status keys
	private static final String STATUS									= "STATUS";
	
	// ================================================================================
	// static members
	// ================================================================================
	private static volatile Playlist currentPlaylist;
	
	// ================================================================================
	// members
	// ================================================================================
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Like storage, replaced by each request on the worker thread and read from the main thread by
	 * onStartCommand and onDestroy, so volatile keeps the latest reference visible across threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status given to setStatus; it starts as UNKNOWN and is what
	 * broadcasts report and onDestroy checks.
	 */
	private volatile PlaylistStatus status						= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	// ================================================================================
	// static methods
	// ================================================================================
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Shared across the process; broadcastPlaylistLoaded and broadcastPlaylistExpanded also
		// replace it before their broadcasts go out.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * Builds an explicit intent to this service with a max age of 0, which turns off the freshness
     * check in loadPlaylist so any successfully read file is accepted.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audio603757_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                        filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        ((long) 0));
        
        return intent;
    }
    
    /**
     * Reads the status that saveStatus persisted, so it works from any component with a context
     * and not just the running service; it returns UNKNOWN when nothing is stored. The stored
     * string must be a PlaylistStatus name, because valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// This file name must match the one in saveStatus.
    	final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603757.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    /**
     * Each helper reads the persisted status once and compares it; a stored EXPANDING, for
     * example, makes all three return true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
	
    public Audio603757_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio603757_PlaylistManager");
    }
	
    @Override public void onCreate()
    {
    	super.onCreate();
    	
    	// Local broadcasts stay inside this process, so only in-app receivers get the results.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy()
    {
    	// don't cancel while saving
    	if ((status != PlaylistStatus.SAVING) && (storage != null))
    	{
    		// A loader is marked cancelled only while it is still pending or running, and the
    		// expander is cancelled whatever the status is.
    		if (storage.isPending() || storage.isRunning())
    			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * Each branch first records its in-progress status through setStatus, so readStatus callers
     * see it before the work starts.
     */
    @Override protected void onHandleIntent(final Intent workIntent)
    {
        if (workIntent != null)
        {
        	final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
                final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An absent or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if ((filename == null) || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	
            	// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and only its
            	// FRESH path returns a playlist.
            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// A cancel from any source wins over the load result, even when a playlist was
            	// read; otherwise a null result goes out as a not-loaded broadcast carrying the
            	// status loadPlaylist left, such as STALE or NOT_FOUND.
            	if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            	else if (loadedPlaylist != null)
            	{
            		if (loadedPlaylist != null)
            			broadcastPlaylistLoaded(loadedPlaylist, filename);
            	}
            	else
            		broadcastPlaylistNotLoaded(filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the process-wide current playlist, so a load or
            	// setCurrentPlaylist must set it first; otherwise the final else reports
            	// ERROR_EXPANDING with no id.
            	final Playlist basePlaylist = Audio603757_PlaylistManager.currentPlaylist;
            	if (basePlaylist != null)
            	{
            		// Kept so later error broadcasts can name the base playlist.
            		String basePlaylistId = basePlaylist.id;

            		// A missing resource ID extra stays 0, and getStringArray throws
            		// Resources.NotFoundException for an ID that names no array, so callers must
            		// pass all four.
            		final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                	// True only when the flag extra is true and the filename is not the empty
                	// string. For example, flag true with "" gives false, while flag true with a
                	// null filename gives true and savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !("".equals(filename) || !workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
                	Playlist expandedPlaylist = null;

                	// A cancel that arrived before this point skips building altogether.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, basePlaylist.id);
                	}
                	else if (basePlaylist != null)
                	{
                		final Resources resources = getResources();
                    	if (resources != null)
                    	{
                			// The expander starts from the base playlist's id and title and lives
                			// in the field, so a cancel can reach it while expand runs.
                			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    		if (expander != null)
                    		{
                        		final String[] postArray = resources.getStringArray(filesResId);
                        		final String[] titleArray = resources.getStringArray(titlesResId);
                        		final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                        		final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                        		
                        		// The expanded playlist keeps the base playlist's metadata,
                        		// settings, options and flags.
                        		expander.metadata = basePlaylist.metadata;
                        		expander.settings = basePlaylist.settings;
                        		expander.options = basePlaylist.options;
                        		expander.flags = basePlaylist.flags;
                        		
                            	expandedPlaylist = expander.expand(postArray, titleArray, descriptionArray, trackTypeArray).build();
                    		}
                    	}
                	}
                	
                	// A cancel found before expanding has already been reported above.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING)
                	{
                	}
                	else if ((expander != null) && expander.isCancelled())
                	{
                		// A cancel that landed while expand ran is reported with the saved base
                		// id.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, basePlaylistId);
                	}
                	else if (expandedPlaylist != null)
                	{
                		// The status is EXPANDED before AudioService and receivers hear of the
                		// result, and it moves on to SAVING and then SAVED or ERROR_SAVING when a
                		// save follows.
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// AudioService gets the expanded playlist. broadcastPlaylistExpanded then
                		// replaces the current playlist with the expanded one.
                		AudioService.onPlaylistExpanded(expandedPlaylist);

                		if (expandedPlaylist != null)
	            			broadcastPlaylistExpanded(expandedPlaylist);
                		
                		if (saveAfterExpanding)
                			savePlaylist(expandedPlaylist, filename);
                	}
                	else
                	{
                		// Reached when no expanded playlist was produced and no cancel was seen.
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, basePlaylistId);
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
            	// savePlaylist sets SAVING again and turns a null current playlist or filename
            	// into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(Audio603757_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still inside onHandleIntent.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	
        	if (storage != null)
        		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        	if (expander != null)
        		expander.cancel();

        	// stopSelf asks the system to stop the service, which leads to onDestroy cancelling
        	// anything still pending or running.
        	this.stopSelf();
        }
        
      // The cancel intent is still queued by the superclass, and onHandleIntent does nothing with
      // it.
      return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the SharedPreferences file name used for the status, followed by a dot.
     */
    public static String getKeyPrefix()
    {
    	return "com.mivorio.dev528355.app506243.Audio603757.PlaylistManager" + ".";
    }
    
    /**
     * Updates the field and the persisted copy together, so broadcasts and readStatus report the
     * same value.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(STATUS, newStatus);
    }
    
    private void saveStatus(final String key,
    						final PlaylistStatus newStatus)
	{
		// Must use the same file name as readStatus, or readers see UNKNOWN.
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603757.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				
				// commit writes synchronously, so the status is stored before the request's next
				// step runs.
				editor.commit();
			}
		}
	}
    
    private Playlist loadPlaylist(final String filename,
    							  final long maxAgeMillisecs)
    {
        // Each load makes a new loader and keeps it in the field so a cancel can mark it.
        storage = new Playlist.PlaylistLoader();
        
        Playlist loadedPlaylist = null;

        if (storage != null)
        {
        	try
        	{
        		// Taken before the read, so the age is measured from when loading began.
        		final long now = System.currentTimeMillis();
            	storage.load(this, filename);
            	if (storage.isCancelled() || storage.hasFailed())
            	{
            		// a cancel is reported by onHandleIntent
            		if (storage.hasFailed())
            			setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	else
            	{
	            	// Example: with a one-day limit (86,400,000 ms) and a timestamp two hours old,
	            	// age is 7,200,000 and the playlist is FRESH. A timestamp in the future gives
	            	// a negative age and is STALE unless the limit is zero or less.
	            	final long age = now - storage.timestamp;
	            	if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
	            	{
	            		loadedPlaylist = storage.readPlaylist(this);
	            		
	            		setStatus(PlaylistStatus.FRESH);
	            		
	        			// AudioService hears of the playlist here, before broadcastPlaylistLoaded
	        			// makes it the current playlist.
	        			AudioService.onPlaylistLoaded(loadedPlaylist);
	            	}
	            	else
	            		setStatus(PlaylistStatus.STALE);
            	}
        	}
        	catch (final FileNotFoundException x)
        	{
        		// FileNotFoundException is a subclass of IOException, so this handler must stay
        		// first to yield NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (final IOException x)
        	{
        		x.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist,
    						  final String filename)
    {
    	// No loader is created when there is nothing to save or no name to save under.
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
		
		// The loader wraps the playlist to write and replaces the field, and the SAVING status
		// keeps onDestroy from cancelling it.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null)
		{
        	try
        	{
        		storage.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		
        		broadcastPlaylistSaved(filename);
        	}
        	catch (final IOException x)
        	{
        		x.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        	}
		}
    }
    
    private void broadcastPlaylistLoaded(final Playlist playlist,
								   		 final String filename)
    {
    	if (playlist != null)
    	{
    		final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // currentPlaylist is updated before sending, so a receiver calling getCurrentPlaylist
	        // sees the loaded playlist.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcaster.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why nothing was loaded, for example STALE or NOT_FOUND, from this
        // status.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(final String filename,
    							final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id are each added only when known; expand errors always pass a null
        // filename.
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
    	if (playlist != null)
    	{
    		final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // As with loads, the expanded playlist becomes current before receivers are told.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcaster.sendBroadcast(intent);
    	}
    }
}
