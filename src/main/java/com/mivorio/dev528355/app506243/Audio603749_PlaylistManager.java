/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and shares the result through the static currentPlaylist and local broadcasts. Each
 * step's status is kept in a field and also committed to shared preferences, so readStatus and the
 * is* helpers report the last state reached even from other components. LOAD reads a file through
 * PlaylistLoader and rejects it when older than the allowed age. EXPAND builds a new playlist from
 * the current one plus four string-array resources and can then save it, while SAVE writes the
 * current playlist. CANCEL is caught in onStartCommand on the main thread, which flags the
 * service, cancels the live loader or expander and stops the service, and the worker then reports
 * the cancellation.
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

public class Audio603749_PlaylistManager
	extends IntentService
{
	/**
	 * Holds the last status set. broadcastError copies it into its STATUS extra, so setStatus must
	 * run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances. EXPAND and SAVE read it, and it is replaced only
	 * after a successful load or expand.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio603749_PlaylistManager()
	{
		super("Audio603749_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev528355.app506243.Audio603749.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio603749_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
		// default read in onHandleIntent.
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * The stored status stays until the next setStatus, so after the service stops these helpers
	 * still report the last state written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and the stored preference together, so in-process checks and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null filename or id just leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(getPrefix() + "broadcast.ERROR");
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
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is not marked cancelled. During SAVING it is the
		// loader wrapping the playlist being written.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			Playlist playlist;
			String action = intent.getAction();
			// Actions are matched against the prefixed names; any other action does nothing.
			if((getPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day, 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						// Could not load the playlist
						Intent resultIntent = new Intent();
						resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						resultIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
					else
					{
						// Load was okay
						if(playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
				else
				{
					// Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// This local shadows the static field, and the rest of the branch reads the
				// snapshot taken here.
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
					// True only when the flag extra is true and the filename is not empty.
					// Example: a null filename with the flag true gives !(false || false), which
					// is true, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// cancelled is only ever set to true, so once CANCEL arrives every later
					// EXPAND in this instance stops here.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if(currentPlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// Build the expanded playlist from the resource arrays
								String[] files, titles, descriptions, trackTypes;
								// The expander copies the current playlist's metadata, then expand
								// takes the four arrays in parallel and build produces the new
								// playlist.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if(expander != null)
								{
										files = resources.getStringArray(filesResId);
										titles = resources.getStringArray(titlesResId);
										descriptions = resources.getStringArray(descriptionsResId);
										trackTypes = resources.getStringArray(trackTypesResId);
										expander.link = currentPlaylist.link;
										expander.author = currentPlaylist.author;
										expander.category = currentPlaylist.category;
										expander.description = currentPlaylist.description;
										playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander can be cancelled from the main thread by CANCEL or onDestroy
					// while expand is running, and a result produced that way is discarded.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the newly expanded playlist, before the field is replaced
						// with it.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio603749_PlaylistManager.currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving happens after the broadcast, and savePlaylist replaces the
						// EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist records ERROR_SAVING and sends an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if((getPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while the worker may still be inside a load or expand,
			// so it signals the live loader and expander directly. The intent is still passed to
			// super and later reaches onHandleIntent.
			if((getPrefix() + "action.CANCEL").equals(action))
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
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the new loader in the field so a cancel can reach it. Only a fresh playlist is
	 * returned; otherwise null with status NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING
	 * when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null)
		{
			try
			{
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null and leaves the status as LOADING; a failed one
				// sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: timestamp 1,000,000 and loadStart 1,090,000 give 90,000 ms, which
					// the one-day default accepts. A negative age is stale unless maxAgeMillis <=
					// 0.
					long ageMillis = loadStart - loader.timestamp;
					if((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent publishes the playlist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// Playlist doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				// Error loading playlist
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the field. Because status is SAVING first,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// with no write.
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ioe)
				{
					// Unable to save
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			// Unable to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603749.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * An absent key gives UNKNOWN. The stored text is an enum name written by writeStatus and is
	 * turned back into the constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603749.PlaylistManager", MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
}
