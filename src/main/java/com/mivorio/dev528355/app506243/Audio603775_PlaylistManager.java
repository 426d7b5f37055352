/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing one playlist process-wide through a static field. Each step goes through setStatus,
 * which writes a volatile field and app-private preferences, so other components can poll progress
 * through readStatus and the is* helpers while outcomes go out as local broadcasts. A load reads a
 * file, rejects it if it is older than the allowed age, then publishes it. An expand needs an
 * already loaded playlist and builds a fuller one from four string-array resources, optionally
 * saving it; a save writes the current playlist. Cancel requests are handled on the main thread in
 * onStartCommand by setting flags that the worker checks between steps.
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

public class Audio603775_PlaylistManager extends IntentService 
{
	private static final String PREFIX = "com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603775.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Holds the last value written to preferences; broadcastError and the not-loaded broadcast
	 * read it, so the status must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never cleared in this class, so after a cancel every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance; a later expand or save reads it
	 * through getLoadedPlaylist, and it is null until a load or expand succeeds or
	 * setLoadedPlaylist is called.
	 */
	private static volatile Playlist loadedPlaylist;
	/**
	 * Reassigned by both load and save, so onDestroy and a cancel act on whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio603775_PlaylistManager ()
	{
		super( "Audio603775_PlaylistManager" );
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio603775_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of zero turns off the staleness check in loadPlaylist; without this extra the
		// handler would apply its one-day default.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the load finished without cancel or failure and the
	 * file is fresh enough; otherwise returns null with the status set to STALE, ERROR_LOADING or
	 * NOT_FOUND, or left unchanged on cancel.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
	    Playlist loadedPlaylist = null;
	    PlaylistStatus errorStatus;

	    loader = new Playlist.PlaylistLoader();
	    if (null != loader)
	    {
    	    try
    	    {
    			// The time is taken before loading, so a slow read does not add to the measured
    			// age.
    			long now = System.currentTimeMillis();
       		    loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
    				long age = now - loader.timestamp;
    				// A non-positive maxAge skips the check. With maxAge 86,400,000 (one day) and
    				// a timestamp 90,000,000 ms before now, the age exceeds the limit and the file
    				// is STALE; a timestamp later than now gives a negative age, also STALE.
    				if (maxAge > 0 && (age < 0 || age > maxAge))
    				{
    					setStatus( PlaylistStatus.STALE );
    				}
    				else
    				{
    					loadedPlaylist = loader.readPlaylist(this);
    					setStatus( PlaylistStatus.FRESH );
        				// AudioService is told about the playlist here, before onHandleIntent
        				// stores or broadcasts it, and even if a cancel then makes onHandleIntent
        				// discard it.
        				AudioService.onPlaylistLoaded( loadedPlaylist );
    				}
    			}
    			else if (!loader.isCancelled())
    			{
    				setStatus( PlaylistStatus.ERROR_LOADING );
    			}
    			// The result is null when reading was cancelled, reported an error without
    			// throwing, or found a stale file. In the first case the status stays as the
    			// caller left it.
    			return loadedPlaylist;
            } 
    		catch (FileNotFoundException e) 
        	{
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first to report NOT_FOUND instead of ERROR_LOADING.
    			errorStatus = PlaylistStatus.NOT_FOUND;
        	} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		
    		setStatus( errorStatus );
	    }
		return loadedPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if (null != preferences)
		{
			if (preferences.contains( PREF_STATUS ))
			{
				// A stored name that is not a PlaylistStatus constant would make valueOf throw
				// IllegalArgumentException; storeStatus only writes enum names. An absent key
				// yields UNKNOWN.
				status = PlaylistStatus.valueOf( preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	
	public static String getPrefix() 
	{
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) 
	{
		Audio603775_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Null or empty input fails before any file work; if filename is null, the error broadcast
		// carries no filename extra.
		if (null == playlist || null == filename || "".equals( filename ))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// The save goes through a loader wrapping the playlist and replaces the loader field, so a
		// cancel during a save targets this loader; onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader( playlist );
		if (null != loader)
		{
			try 
			{
				loader.save(this, filename);
	    		setStatus( PlaylistStatus.SAVED );
	    		broadcastSaved( filename );
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
	    		setStatus( PlaylistStatus.ERROR_SAVING );
	    		broadcastError( filename, null );
			}
		}
	}
	
	/**
	 * Every status change passes through here so that the field and the stored preference stay in
	 * step.
	 */
	private void setStatus( PlaylistStatus playlistStatus )
	{
		status = playlistStatus;
		storeStatus( PREF_STATUS, playlistStatus );
	}
	
	private void broadcastSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcaster.sendBroadcast(intent);
	}
	
	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString( key, value.name() );
				// commit writes synchronously, so once setStatus returns, another component
				// calling readStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, which tells receivers which operation failed or
		// was cancelled.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if (null != filename)
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if (null != playlistId)
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context ) 
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus stat = readStatus( context );
		// EXPANDING counts as loading here and also as saving in isSaving; an expand can finish
		// with a save.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus stat = readStatus( context );
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it being
		// non-null.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// Stop the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals( action ))
			{
				// Set loading status in preferences
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing extra defaults to one day; intents built by createLoadIntent carry
				// zero and skip the age check.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (null != filename && !"".equals( filename ))
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation wins over a result: if the flag was set while the file was
					// read, a loaded playlist is neither stored nor announced, and the status
					// becomes CANCELLED_LOADING. The expander check also picks up a cancel left
					// over from an earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancelled
						setStatus( PlaylistStatus.CANCELLED_LOADING );
			    		broadcastError( filename, null );
					}
					else if (null != playlist)
					{
						if (null != playlist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers calling
							// getLoadedPlaylist already get the new playlist.
							setLoadedPlaylist( playlist );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, ERROR_LOADING or STALE.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if (ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion builds on the playlist from an earlier load or expand; without one the
				// request ends as ERROR_EXPANDING with no ids in the broadcast.
				final Playlist existing = getLoadedPlaylist();
				if (null != existing)
				{
					final String playlistId = existing.id;
					// All four resource ids are expected in the intent. Their arrays are passed
					// together to expand.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, so with the save flag set savePlaylist
					// still runs and reports ERROR_SAVING after the EXPANDED broadcast.
					boolean shouldSave = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						// Cancelled
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			    		broadcastError( null, existing.id );
						return;
					}
					else
					{
						expandedPlaylist = null;
						if (null != existing)
						{
							Resources resources = getResources();
							if (null != resources)
							{
								expander = new Playlist.PlaylistExpander( existing.id, existing.title );
								if (null != expander)
								{
									// Create the playlist
									String[] files = resources.getStringArray( filesResId );
									// Like the files lookup above, each getStringArray call throws
									// Resources.NotFoundException for an id with no array,
									// including the 0 left by a missing extra.
									String[] titles = resources.getStringArray( titlesResId );
									String[] descriptions = resources.getStringArray( descriptionResId );
									String[] trackTypes = resources.getStringArray( trackTypesResId );
			
									// Copy values from existing playlist
									expander.artist = existing.artist;
									expander.artwork = existing.artwork;
									expander.album = existing.album;
									expander.genre = existing.genre;
									expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
								}
							}
						}	
					}
					
					// Catches a cancel that arrived while expand or build was running.
					if (null != expander && expander.isCancelled())
					{
						// Cancelled
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			    		broadcastError( null, playlistId );
					}
					else if (null != expandedPlaylist)
					{
						// Playlist is complete
						setStatus( PlaylistStatus.EXPANDED );
				        // AudioService gets the expanded playlist before it replaces the stored
				        // one and before receivers hear of it.
				        AudioService.onPlaylistExpanded( expandedPlaylist );
						if (null != expandedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist( expandedPlaylist );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast, so receivers first see EXPANDED, and the
						// status then moves to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if (ACTION_SAVE.equals( action ))
			{
				// The save uses whatever playlist is currently stored; if none is, savePlaylist
				// reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Unlike onHandleIntent, this runs on the main thread, so a cancel reaches the flags while
		// the worker is still busy; the volatile fields make the change visible to it.
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals( action ))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
			    // stopSelf leads to onDestroy, which cancels the loader and expander again; the
			    // cancel intent is still passed to super and queued, but onHandleIntent takes no
			    // action for it.
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
