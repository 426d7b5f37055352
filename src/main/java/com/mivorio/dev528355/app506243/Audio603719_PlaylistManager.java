/*
 * An IntentService that loads, expands and saves one playlist on its single worker thread and
 * reports each result as a local broadcast. Every step passes through setStatus, which keeps the
 * status in a volatile field and also commits it to private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. The current
 * playlist lives in a static field: LOAD replaces it with the file read, EXPAND builds a larger
 * playlist from four string-array resources and replaces it, and SAVE writes it to the named file.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags and cancels the running
 * loader or expander and stops the service.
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

public class Audio603719_PlaylistManager extends IntentService
{
	private static final String PREFIX =
			"com.mivorio.dev528355.app506243.Audio603719.PlaylistManager.";
	
	/**
	 * Extra keys use a different prefix from PREFIX, so they must be taken from Extra rather than
	 * built from PREFIX.
	 */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.";
	
	/**
	 * Preferences file read by readStatus and written by writeStatusPref; it holds only the status
	 * key.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev528355.app506243.Audio603719.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR carries
	 * STATUS plus FILENAME or PLAYLIST_ID when known.
	 */
	public static final class Broadcast
	{
		public static final String ERROR               = PREFIX + "broadcast.ERROR";
		
		public static final String PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";		
		public static final String PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
		
		public static final String PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	}
	
	/**
	 * CANCEL is handled in onStartCommand; the other three are handled in onHandleIntent.
	 */
	public static final class Action
	{
        public static final String LOAD   = PREFIX + "action.LOAD";
        public static final String EXPAND = PREFIX + "action.EXPAND";
        
        public static final String CANCEL = PREFIX + "action.CANCEL";
        
        public static final String SAVE   = PREFIX + "action.SAVE";
	}
	
    public static final class Extra
    {
        public static final String FILENAME                      = EXTRA_PREFIX + "FILENAME";
        public static final String MAX_AGE_MILLISECS             = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID                  = EXTRA_PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID                 = EXTRA_PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String STATUS                        = EXTRA_PREFIX + "STATUS";
        public static final String PLAYLIST_ID					 = EXTRA_PREFIX + "PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String TRACK_TYPES_RES_ID     		 = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above 0; without this extra, onHandleIntent would default to one day.
     */
    static Intent newLoadIntent(Context ctx, String filename)
	{
		Intent res = new Intent
		(
			Action.LOAD,
			null,
			ctx,
			Audio603719_PlaylistManager.class
		);
		
		res.putExtra
		(
			Extra.FILENAME,
			filename
		);
		
		res.putExtra
		(
			Extra.MAX_AGE_MILLISECS,
			0l
		);
		
		return res;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Audio603719_PlaylistManager.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

			res = PlaylistStatus.valueOf(statusStr);
			
			prefs = null;
		}
				
		return res;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Replaces the shared playlist without changing status or sending any broadcast.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError reports its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * One field serves both loading and saving, so a save replaces the loader of an earlier load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by CANCEL and never set back to false here, so once set, later LOAD and EXPAND
	 * intents in the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance and stays readable through getLoadedPlaylist.
	 */
	private static volatile Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Audio603719_PlaylistManager()
	{
        super("Audio603719_PlaylistManager");
    }

	/**
	 * Returns null on a stale file, a cancelled or failed load, or an exception, with the status
	 * set to say which; only a successful read sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		Playlist res = null;
    	
		loader = new Playlist.PlaylistLoader();
    	
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A load that is cancelled but has not failed leaves the status at LOADING;
				// onHandleIntent then detects the cancellation through loader.isCancelled.
				boolean interrupted = loader.isCancelled() || loader.hasFailed();
				
				if (!interrupted)
				{
					long fileAge = startTime - loader.timestamp;
					
					// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// startTime is STALE, and so is one stamped after startTime, since its age is
					// negative.
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);

						return res;
					}
						
					res = loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(res);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
    }

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		boolean res = false;
		
		PlaylistStatus status = readStatus(ctx);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			res = true;
		}

		return res;
	}

	/**
	 * EXPANDING also counts as loading, and isSaving counts it too, so both return true while an
	 * expand runs.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		boolean res = false;
		
		PlaylistStatus status = readStatus(ctx);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			res = true;
		}

		return res;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		boolean res = false;
		
		PlaylistStatus status = readStatus(ctx);
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			res = true;
		}

		return res;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveError = (playlist == null) || (filename == null) || ("".equals(filename));
		
		if (!saveError)
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps a successful save out of the error path below, which is
				// also reached after an IOException.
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

	/**
	 * commit writes synchronously, so the stored status is in place before the caller sends its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		writeStatusPref(PREF_STATUS, status);
	}
    
    private void broadcastPlaylistSaved(String filename)
    {
		Intent broadcast = new Intent();
		
		broadcast.setAction(Broadcast.PLAYLIST_SAVED);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(Extra.FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
    
    private void writeStatusPref(String key, PlaylistStatus value)
    {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
				editor = null;
			}
			
			prefs = null;
		}
    }
    
    /**
     * STATUS comes from the current field, so each caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
		
		broadcast.setAction(Broadcast.ERROR);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Extra.STATUS, status.name());
		if (filename != null)
		{	
			broadcast.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null)
		{	
			broadcast.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so only a load is marked cancelled; an expander
		// is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(
			Intent
		intent
	)
	{
		if (intent != null)
		{
			final String action = intent.getAction();			
			
			if (Action.LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Extra.FILENAME);
				
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after the load returns; the expander term covers an
				// expander left from an earlier EXPAND in this instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{	
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction(Broadcast.PLAYLIST_LOADED);
							
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist changes only on a successful load, so a failed
							// load keeps the previous one.
							loadedPlaylist = playlist;
							
							broadcast.putExtra(Extra.FILENAME, filename);
							broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						return;
					}					
					
					// The STATUS extra tells the listener why, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					
					broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(Extra.STATUS, status.name());
					broadcast.putExtra(Extra.FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (Action.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				String filename = null;
				
				Playlist oldPlaylist, newPlaylist = null;
				
				// Expansion works on the shared playlist, so a LOAD or setLoadedPlaylist must have
				// supplied one.
				oldPlaylist = loadedPlaylist;
				
				String oldPlaylistId = null;
				
				if (oldPlaylist != null)
				{
					oldPlaylistId = oldPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				// Each of the four IDs must name a string array, since getStringArray throws
				// Resources.NotFoundException for an unknown ID such as the default 0.
				int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(Extra.FILENAME);
				
				// Only an empty filename turns saving off here; a null filename still passes and
				// is rejected later by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
				&&
				intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, oldPlaylist.id);

					return;
				}
				else if (oldPlaylist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander
						(
							oldPlaylist.id,
							oldPlaylist.title
						);
						
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Reads the volatile field once, so the property copies and the expand
							// call all act on the same expander.
							Playlist.PlaylistExpander currentExpander = expander;
							
							// carry the playlist's own properties over to the expanded playlist
							currentExpander.description = oldPlaylist.description;
							currentExpander.image = oldPlaylist.image;
							currentExpander.author = oldPlaylist.author;
							currentExpander.link = oldPlaylist.link;
							
							newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
				
						resources = null;
					}
				}
				else
				{
					newPlaylist = null;
				}
				
				// An expander cancelled from onStartCommand during expand ends here, and the
				// shared playlist is left unchanged.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, oldPlaylistId);

					return;
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the new playlist before loadedPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null)
					{
						Intent broadcast = new Intent();
						
						broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
						
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced just before the broadcast, so listeners
						// reading getLoadedPlaylist see the new one.
						loadedPlaylist = newPlaylist;
						
						broadcast.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (Action.SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and, if nothing is loaded, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(Extra.FILENAME);
				
				savePlaylist(loadedPlaylist, filename);
			}
			else if (Action.CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Action.CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
