/*
 * Loads, expands and saves a playlist in response to intents, and reports each outcome as a local
 * broadcast. Work intents are queued and handled one at a time on the IntentService worker thread
 * in onHandleIntent. A cancel intent is also caught earlier, in onStartCommand on the main thread,
 * which sets a flag, cancels the active loader or expander, and stops the service. A loaded or
 * expanded playlist becomes the static current playlist, which is the input for a later expand or
 * save, so one of those needs an earlier successful load. Every state change goes through
 * setStatus, which also writes the status name into shared preferences so readStatus and its
 * helpers can report progress from any context.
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

public class Audio603759_PlaylistManager extends IntentService
{
	// Broadcast action: Playlist loaded
	private static final String BR_PLAYLIST_LOADED;
	 
	// Broadcast action: Playlist failed to load
	private static final String BR_PLAYLIST_NOT_LOADED;
	
	// Broadcast action: Playlist saved
	private static final String BR_PLAYLIST_SAVED;
	
	// Broadcast action: Playlist expanded
	private static final String BR_PLAYLIST_EXPANDED;
	
	//Broadcast action: Error
	private static final String BR_ERROR;
	
	// Action: Load playlist
	private static final String ACTION_LOAD;
	
	// Action: Expand playlist
	private static final String ACTION_EXPAND;
	
	// Action: Save playlist
	private static final String ACTION_SAVE;
	
	// Action: Cancel - cancel any current activity
	private static final String ACTION_CANCEL;
	
	// Extra: Filename
	private static final String EXTRA_FILENAME;
	
	// Extra: Resource ID for top level tracks file array
	private static final String EXTRA_FILES_RES_ID;
	
	// Extra: Resource ID for top level titles array
	private static final String EXTRA_TITLES_RES_ID;
	
	// Extra: Resource ID for top level descriptions array
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	
	// Extra: Resource ID for top level types array
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	
	// Extra: Playlist ID
	private static final String EXTRA_PLAYLIST_ID;
	
	// Extra: Status
	private static final String EXTRA_STATUS;
	
	// Extra: Maximum age of playlist file in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS;
	
	// Extra: Flag indicating that the plylist should be saved after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	// Default maximum age of playlist: 1 day
	private static final long DEFAULT_MAX_AGE_MILLIISECS;
	
	// Shared prefs name
	private static final String PREFS_NAME;
	
	// Shared prefs key: status
	private static final String PREFS_KEY_STATUS;
	
	// Currently loaded playlist
	private static volatile Playlist currentPlaylist = null;
	
	// Current loader, if any
	private volatile Playlist.PlaylistLoader loader = null;
	
	// Current expander, if any
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Flag set when a cancel intent is received
	private volatile boolean cancelled = false;
	
	// Playlist manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	 
	/**
	 * IntentService uses this name for the worker thread that runs onHandleIntent.
	 */
	public Audio603759_PlaylistManager() 
	{
	     super("Audio603759_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as never stale, so
	 * a readable file is accepted whatever its timestamp; without this extra the one-day default
	 * would apply.
	 */
	static Intent createLoadIntent(Context context,
			String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio603759_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(result);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager must exist before any intent is handled, because the load, expand
		// and save branches each report through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		 // A loader still pending or running is marked cancelled only when no save is under way,
		 // so a loader created for a save is left untouched; a pending or running expander is
		 // always cancelled.
		 if (status != PlaylistStatus.SAVING && loader != null 
				 && (loader.isPending() || loader.isRunning()))
		 {
			 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 
		 if (expander != null && (expander.isPending() || expander.isRunning()))
		 {
			 expander.cancel();
		 }
		 super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
		// Handles one intent at a time, in arrival order. A cancel intent that reaches here was
		// already acted on in onStartCommand, so its branch does nothing.
		if (intent != null) 
	    {
		 	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) 
	        {
	        	// LOADING is persisted before the file is opened, so isLoading reports true for
	        	// the whole load.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The one-day default applies only when the extra is absent; createLoadIntent
	        	// always sets it to 0.
	        	long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIISECS);
	        	
	        	// A null or empty filename skips loading and reports ERROR_LOADING with an error
	        	// broadcast.
	        	if (filename != null && !"".equals(filename))
	        	{
	        		Playlist pl = loadPlaylist(filename, max_age);
		        	// The result is discarded if a cancel arrived by any route: the service-wide
		        	// flag, or the loader or expander reporting itself cancelled. In that case the
		        	// status becomes CANCELLED_LOADING, and the error broadcast carries the
		        	// filename.
		        	if (!cancelled 
		        			&& (
		        					loader == null || !loader.isCancelled()
		        					) 
		        					&& ( 
		        							expander == null || !expander.isCancelled()
		        							)
		        	)
		        	{		        		
		        		// The shared current playlist is replaced before broadcasting, so a
		        		// receiver that calls getCurrentPlaylist gets the new one.
		        		if (pl != null) 
		        		{
		                	if (pl != null)
			        		{
		                		Intent broadcastIntent = new Intent();
		                		broadcastIntent.setAction(BR_PLAYLIST_LOADED);
		                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	currentPlaylist = pl;
		                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		                    	broadcastManager.sendBroadcast(broadcastIntent);
			        		}
		        		}
		        		else
		        		{
		        			// A null result carries the status that loadPlaylist set, such as
		        			// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
		        			// was loaded.
		        			Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BR_PLAYLIST_NOT_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastManager.sendBroadcast(broadcastIntent);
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
	        		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist pl = null;
	        	Playlist to_expand = null;
	        	// Expansion works on whatever playlist the last load or expand stored. If there is
	        	// none, the status becomes ERROR_EXPANDING and the error broadcast carries neither
	        	// a filename nor an id.
	        	to_expand = currentPlaylist;
	        	if (to_expand != null)
	        	{
		        	String expanded_id = to_expand.id;
		        	
		        	// Each id selects a string array resource that is handed to the expander; a
		        	// missing extra gives 0.
		        	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Only the empty string is excluded here, so a null filename with the flag set
		        	// still gives save true; savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	boolean save = !"".equals(filename) 
		        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	
		        	// A cancel already received ends the expand before any resources are read,
		        	// reporting CANCELLED_EXPANDING with the current playlist's id.
		        	if (cancelled)
	
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, to_expand.id);
	                	pl = null;
	                	return;
		        	}
		        	else if (to_expand != null)
		        	{
		        		// Get resources
		        		Resources res = getResources();
		        		if (res != null)
			        	{
			        		// The expander is kept in the field so a cancel from onStartCommand or
			        		// onDestroy can reach it while expand runs on this thread.
			        		expander = new Playlist.PlaylistExpander(to_expand.id, to_expand.title);
			        		if (expander != null)
			        		{
			        			//Retrieve the playlist arrays
			        			String[] files = res.getStringArray(files_res_id);
			        			String[] titles = res.getStringArray(titles_res_id);
			        			String[] descriptions = res.getStringArray(desc_res_id);
			        			String[] types = res.getStringArray(type_res_id);
								
								// Expand the playlist
			        			expander.artist = to_expand.artist;
			        			expander.album = to_expand.album;
			        			expander.imageUrl = to_expand.imageUrl;
			        			expander.metadata = to_expand.metadata;
			        			
								// The artist, album, image URL and metadata copied just above come
								// from the playlist being expanded; build produces the new
								// playlist from the expander.
								pl = expander.expand(files, 
										titles,
										descriptions,
										types)
										.build();
	
			        		}
			        	}
		        	} 
		        	
		        	// A cancellation during expand takes priority over any result: even a non-null
		        	// playlist is discarded, and CANCELLED_EXPANDING is reported with the id
		        	// captured before expanding.
		        	if (expander != null && expander.isCancelled())
	
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, expanded_id);
		        	}
	
		        	else if (pl != null)
		        	{
	                	// The current playlist is set just before sendBroadcast, so by the time
	                	// the expanded broadcast is sent, AudioService and getCurrentPlaylist both
	                	// hold the new playlist.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
	                	// AudioService receives the new, expanded playlist.
	                	AudioService.onPlaylistExpanded(pl);
		            	
		        		if (pl != null)
		        		{
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BR_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	currentPlaylist = pl;
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		        		}
		            	
		            	// The save runs after the expanded broadcast, so the status moves from
		            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		            	if (save)
		            	{
		            		savePlaylist(pl, filename);
		            	}
		        	}
		        	else
		        	{
				            // A null result without cancellation, including when getResources
				            // returned null, is reported as ERROR_EXPANDING.
				            setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, expanded_id);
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
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever was last loaded or expanded; a null playlist or a null or empty
	        	// filename ends in ERROR_SAVING.
	        	Playlist pl = currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(pl, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// NOP
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	  if (intent != null) 
	  {
	   final String action = intent.getAction();
	   if (ACTION_CANCEL.equals(action)) 
	   {
	    // This runs on the main thread as soon as the intent arrives, while onHandleIntent would
	    // see it only after the queued work ahead of it. The flag and the two cancellations let a
	    // load or expand that is already running notice and stop.
	    cancelled = true;
	    
	    if (loader != null)
	    {
	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    
	    if (expander != null)
	    {
	    	expander.cancel();
	    }
	    stopSelf();
	   }
	  }
	  // The cancel intent is still passed on and queued, so it later reaches the empty cancel
	  // branch in onHandleIntent.
	  return super.onStartCommand(intent, flags, startId);
	 }

	
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BR_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name is always included. The filename and id are added only when non-null, so
    	// receivers must handle their absence.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (id != null)
    	{
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
      	// Requires a playlist and a non-empty filename; otherwise it reports ERROR_SAVING without
      	// writing any file.
      	if (pl != null && filename != null && !"".equals(filename))
      	{  	
        	// Write the playlist to the file
      		setStatus(PlaylistStatus.SAVING);
      		// The save loader replaces the loader field, which is why onDestroy checks for SAVING
      		// before cancelling it.
      		loader = new Playlist.PlaylistLoader(pl);
      		if (loader == null)
      		{
      			return;
      		}
      		// On success it returns early; an IOException falls through to ERROR_SAVING with the
      		// filename.
      		try { loader.save(this, filename);
      			setStatus(PlaylistStatus.SAVED);
      			broadcastPlaylistSaved(filename);
      			return;
      			}
      		catch (IOException e) { e.printStackTrace(); }
      		
      		setStatus(PlaylistStatus.ERROR_SAVING);
          	broadcastError(filename, null);
      	}
      	else
      	{
      		setStatus(PlaylistStatus.ERROR_SAVING);
      		broadcastError(filename, null);
      	}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BR_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename,
			long max_age)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Open the playlist file and compare its timestamp with the current time
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{   
					long loader_mod_time = loader.timestamp;
					// Example with the default of 86,400,000 ms: a file stamped 90,000,000 ms ago
					// is over the limit and becomes STALE. A timestamp in the future gives a
					// negative delta, which is also STALE unless max_age is 0 or less.
					long delta = now - loader_mod_time;
					// A maximum age of zero or less means the file never goes stale
					if (max_age <= 0 || ( delta >= 0 && delta <= max_age) )
					{
				
						// Only a fresh file is parsed and handed to AudioService; the caller sets
						// the current playlist and sends the broadcast.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
								
			        	AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					// A loader that is cancelled but has not failed leaves the status at LOADING;
					// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) 
			{ 
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(result);
	}
	
	private void setStatus(PlaylistStatus status_)
	{
		// The field and the stored preference are updated together, so the status extras in
		// broadcasts and readStatus from other components agree.
		status = status_;
		putStatus(PREFS_KEY_STATUS, status_);
	}
	
	private void putStatus(String key, PlaylistStatus status_)
	{
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefs_edit = prefs.edit();
			if (prefs_edit != null)
			{
				prefs_edit.putString(key, status_.name());
				// commit writes synchronously, so the value is stored before the handler moves to
				// its next step.
				prefs_edit.commit();
			}
		}
	}
	
	public static String getPrefsName()
	{
		return("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.");
	}
	
	static PlaylistStatus readStatus(
			ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string names no PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return(result);
	}
	
	static boolean isExpanding(
			ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(
			ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return(	status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				);
	}
	
	static boolean isSaving(
			ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return(	status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				);
	}
    
	/**
	 * Static and volatile, so a playlist written by the worker thread is visible to callers on
	 * other threads and across service instances.
	 */
	static Playlist
	getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void
	setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
	static
	{
		BR_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_LOADED";
			
		BR_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			
		BR_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
		BR_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
		BR_ERROR = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.ERROR";
		
		ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.LOAD";
		
		ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.EXPAND";
		
		ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.SAVE";
		
		ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.CANCEL";
		
		EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
		
		EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
		
		EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
		
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
		
		EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
		
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		// 86,400,000 ms, one day; the product fits in an int before it is widened to long.
		DEFAULT_MAX_AGE_MILLIISECS = 24 * 60 * 60 * 1000;
		
		PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603759.PlaylistManager";
		
		PREFS_KEY_STATUS = "STATUS";
	}
}
