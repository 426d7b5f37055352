/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. It reports each stage through a status kept in private SharedPreferences and through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, and EXPAND
 * builds a new playlist from four string-array resources on top of the current shared playlist.
 * Both SAVE and EXPAND with saving end in savePlaylist. The static sharedPlaylist carries the
 * result across service instances. CANCEL is caught in onStartCommand on the main thread so it can
 * flag the running loader or expander before the queued work finishes.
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

public class Audio603737_PlaylistManager extends IntentService 
{
	/**
	 * Replaced by every load and every save; volatile because onStartCommand and onDestroy touch
	 * it on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue drains;
	 * read through getCurrentPlaylist by other components.
	 */
	private static volatile Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio603737_PlaylistManager()
    {
        super("Audio603737_PlaylistManager");
    }

	/**
	 * Reads the same preferences file that putStatus writes, so other components can query the
	 * state without a running service; returns UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String keyName = "STATUS";
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager", Context.MODE_PRIVATE);
		
		if(preferences != null && preferences.contains(keyName))
		{
			String statusName = preferences.getString(keyName, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	/**
	 * Shared prefix for action and broadcast names, e.g. the prefix plus "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {return "com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.";}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra
	 * onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context parent, String filename)
	{		
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, parent, Audio603737_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		sharedPlaylist = list;
	}

	/**
	 * Persists every change with a synchronous commit so readStatus callers see the new state at
	 * once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", status);
	}

	@Override
    public void onCreate()
    {
		super.onCreate();
    	
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A loader that exists for saving is not marked cancelled; only loads are.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
    		String action = intent.getAction();
    		
    		// Handled here because onHandleIntent runs intents in order, so a CANCEL reaching it
    		// would only run after the current load or expansion had already finished.
    		if((getActionPrefix() + "action.CANCEL").equals(action))
    		{
    			cancelled = true;
    			
    			if(loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if(expander != null)
    			{
    				expander.cancel();
    			}
    			
		    	stopSelf();
    		}
    	}
    	
    	// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, which
    	// ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
	    	String action = intent.getAction();
	        
	        if((getActionPrefix() + "action.LOAD").equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
	        	// Defaults to 86,400,000 ms (24 × 3600 × 1000) when the intent has no max-age
	        	// extra.
	        	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
	        	
	        	if(filename == null || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		
	        		// Cancellation is checked before the result, so a playlist read just before
	        		// the cancel is discarded and CANCELLED_LOADING is reported instead.
	        		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else if(playlist != null)
	        		{
	        			if(playlist != null)
	        			{
	        				broadcastPlaylist(playlist, filename);
	        			}
	        		}
	        		else
	        		{
		        		// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
		        		// ERROR_LOADING.
		        		Intent notFoundIntent = new Intent();
		        		notFoundIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        		notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		notFoundIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
		        		notFoundIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		        		broadcastManager.sendBroadcast(notFoundIntent);
	        		}
	        	}
	        }
	        else if((getActionPrefix() + "action.EXPAND").equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Taken once so the base stays fixed even if sharedPlaylist is replaced during the
	        	// expansion.
	        	Playlist currentPlaylist = sharedPlaylist;
	        	String basePlaylistId = null;
	        	
	        	if(currentPlaylist != null)
	        	{
	        		basePlaylistId = currentPlaylist.id;
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	
	            // Each id defaults to 0 when missing; getStringArray then throws
	            // Resources.NotFoundException.
	            int filesRes = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesRes = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsRes = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int extensionsRes = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
	            // An empty filename turns saving off; a null filename keeps the flag, and
	            // savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            Resources resources;
	            String[] files;
	            String[] titles;
	            String[] descriptions;
	            String[] extensions;
	            Playlist playlist = null;
	            
	            if(cancelled)
	            {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, currentPlaylist.id);
	    			playlist = null;
	    			return;
	            }
	            else if(currentPlaylist == null || (resources = getResources()) == null)
	            {
	            	playlist = null;
	            }
	            else
	            {
		        	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		        	
		            if(expander == null)
		            {
		            	playlist = null;
		            }
		            else
		            {
			            files = resources.getStringArray(filesRes);
			            titles = resources.getStringArray(titlesRes);
			            descriptions = resources.getStringArray(descriptionsRes);
			            extensions = resources.getStringArray(extensionsRes);

			            // Copies the base playlist's metadata so the expanded playlist keeps its
			            // settings, description, link and image.
			            expander.settings = currentPlaylist.settings;
			            expander.description = currentPlaylist.description;
			            expander.link = currentPlaylist.link;
			            expander.image = currentPlaylist.image;

			            // expand receives the four resource arrays, and build() yields the new
			            // playlist that replaces the shared one.
			            playlist = expander.expand(files, titles, descriptions, extensions).build();
		            }
	            }
	            
	            // A cancel during expansion wins over a built playlist, which is then dropped.
	            if(expander != null && expander.isCancelled())
	            {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, basePlaylistId);
	            }
	            else if(playlist != null)
	            {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is told first; sharedPlaylist is replaced before the broadcast
	            	// so receivers calling getCurrentPlaylist see the new list.
	            	AudioService.onPlaylistExpanded(playlist);
	            	
        			if(playlist != null)
        			{
    	        		Intent expandedIntent = new Intent();
    	        		expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		sharedPlaylist = playlist;
	            		expandedIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	        		broadcastManager.sendBroadcast(expandedIntent);
        			}
	            	
	            	// Status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
	            	if(saveAfterExpanding)
	            	{
	            		savePlaylist(playlist, filename);
	            	}
	            }
	            else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, basePlaylistId);
            	}
	        }
	        else if((getActionPrefix() + "action.SAVE").equals(action))
	        {
	        	// Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
	            Playlist playlist = sharedPlaylist;
	        	savePlaylist(playlist, filename);
	        }
	        else if((getActionPrefix() + "action.CANCEL").equals(action))
	        {
	        	// Cancellation is handled in onStartCommand.
	        }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and its age is within the limit. Otherwise it
     * returns null with the status naming why: ERROR_LOADING, STALE or NOT_FOUND. After a cancel
     * the status stays LOADING and the caller detects the cancel. Example: with a limit of
     * 86,400,000 ms and a file saved 90,000,000 ms ago, the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if(loader != null)
        {
            try
            {
            	// Taken before the load so the time spent loading is not counted in the age.
            	long now = System.currentTimeMillis();
            	
            	loader.load(this, filename);

            	if(loader.isCancelled() || loader.hasFailed())
                {
            		playlist = null;
            		if(loader.hasFailed())
            		{
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
                }
            	else
            	{
                	long savedAt = loader.timestamp;
                	long age = now - savedAt;
                	
	                // A negative age (timestamp later than now) counts as stale unless the limit
	                // is 0 or below.
	                if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
	                {
	                	playlist = loader.readPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.STALE);
	                }
            	}
            }
            catch(FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or
	 * an IOException sets ERROR_SAVING and sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if(playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
            
        	if(loader == null)
        	{
        		return;
        	}
            
            try
            {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastSaved(filename);
            	return;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylist(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Shared playlist is set before sending so receivers already see it.
		sharedPlaylist = playlist;
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Status comes from the field; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager", Context.MODE_PRIVATE);
		
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
