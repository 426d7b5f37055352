/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can answer from any context. A loaded or expanded playlist becomes the static
 * currentPlaylist, which a later expand uses as its base and a later save writes out, so expand
 * and save depend on an earlier load. Cancel requests are handled on the main thread in
 * onStartCommand by flagging the running loader or expander.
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

public class Audio603747_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "com.mivorio.dev528355.app506243.Audio603747.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String BROADCAST_BASE = "com.mivorio.dev528355.app506243.Audio603747.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String PREFS = "com.mivorio.dev528355.app506243.Audio603747.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFIX = "com.mivorio.dev528355.app506243.Audio603747.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it is shared by every instance and read by static callers; only a successful load
	 * or expand replaces it.
	 */
	private static volatile Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Mirrors the status last written to preferences; broadcasts read this field, not the stored
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio603747_PlaylistManager()
	{
		super("Audio603747_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
	 * however old it is; without this extra the load would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603747_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file reads without failure or cancellation and is fresh
	 * enough; otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as the
	 * status, or the earlier LOADING if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		try
		{
			if (loader != null)
			{
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Cancellation is detected by the caller,
				// which checks the loader's state after
				// this method returns.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age runs from the loader's timestamp to the time captured before loading.
					// Example: a timestamp 5 hours old with the one-day default gives 18,000,000 ≤
					// 86,400,000, so it is FRESH; a timestamp in the future gives a negative age
					// and is STALE unless maxAgeMilliSecs is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs)
					{
						playlist = loader.readPlaylist(this);
						
						// Only broadcast playlist loaded if the
						// playlist wasn't expired.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Expired
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it must be caught first to keep
			// NOT_FOUND apart from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Writes through a new loader that wraps the playlist; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast, while success
	 * broadcasts the filename as saved.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means onDestroy and a cancel now see this save loader
			// rather than the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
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
	
    /**
     * Reads the status from preferences, so callers in other components need no reference to the
     * service; returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text
     * matches no PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
	   	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	   	SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
	   	if (prefs != null && prefs.contains(PREF_STATUS))
	   	{
	   		String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	   		status = PlaylistStatus.valueOf(statusString);
	   	}
	   	
	   	return status;
    }

	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(this, status);
	}
	
	private void putStatus(Context context, PlaylistStatus status)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				edit.commit();
			}
		}
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper caller)
	{
		return (readStatus(caller) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSaving, since an expand can end by calling savePlaylist.
	 */
	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper caller)
	{
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// All broadcasts go through this local manager, so only receivers registered in this app's
		// process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, loader holds the save loader from savePlaylist, so it is left running; any
		// other pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any loading that's going on unless
			// we've already started saving...
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel expanding if it's going on..
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; the CANCEL action does its
	 * work in onStartCommand instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Status is set before any check, so even a missing filename passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
					// A cancel can arrive from the main thread at any time during loadPlaylist, so
					// the flag, the loader and a leftover expander are all checked after it
					// returns; any one of them turns the outcome into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
					{ 
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load, so a
								// later EXPAND or SAVE works on this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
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
				// Expansion needs a playlist left in currentPlaylist by an earlier load or expand;
				// without one it ends in ERROR_EXPANDING with neither filename nor id in the
				// broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist baseList = currentPlaylist;

				if (baseList != null)
				{
					String id = baseList.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still allows saving here;
					// savePlaylist then turns the null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only a cancel that arrived before this point is seen here; one that arrives
					// during expand is caught through builder.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						playlist = null;
						return;
					}
					else if (baseList != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							builder = new Playlist.PlaylistExpander(baseList.id, baseList.title);
							if (builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carry the settings of the most-
								// recently-loaded playlist over to
								// the expander.
								builder.category = baseList.category;
								builder.expandMode = baseList.mode;
								builder.link = baseList.link;
								builder.options = baseList.options;
								
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		
					// A cancelled expander outranks any result, so its playlist is dropped and
					// currentPlaylist keeps the base list.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast expansion...
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						// Save...
						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							savePlaylist(playlist, saveFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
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
				// SAVING is set before savePlaylist so an onDestroy during the save leaves the
				// loader alone; savePlaylist sets it again itself.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still inside onHandleIntent; the volatile fields make the flags visible to that
	 * thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
			    this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastSaved(String saveFile)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, saveFile);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Sends the current status field, so callers must set the status first; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
