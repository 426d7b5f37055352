/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and publishes each outcome in two ways: a status saved to SharedPreferences and a local
 * broadcast. Other components can read that status through readStatus and the is… helpers, even
 * while the service is not running. Load and expand both replace the static currentPlaylist, which
 * expand and save then use as their input. A cancel request is acted on in onStartCommand on the
 * main thread. It sets volatile flags and cancels the current loader or expander, which the worker
 * checks between steps.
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

public class Audio603796_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, while extras and the preferences file use their
	 * own.
	 */
	private static final String INTENT_PREFIX = "com.mivorio.dev528355.app506243." + "Audio603796.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243." + "PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243." + "Audio603796.PlaylistManager";
	private static final String LOAD_ACTION = INTENT_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = INTENT_PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = INTENT_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = INTENT_PREFIX + "action.CANCEL";
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recently created loader or expander, replaced on each request, so a cancel
	 * reaches only the one stored at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	static final String PLAYLIST_LOADED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR_BROADCAST = INTENT_PREFIX + "broadcast.ERROR";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * @return the prefix of this playlist manager's actions and broadcasts
	 */
	public static String getKeyPrefix()
	{
		return INTENT_PREFIX;
	}

	/**
	 * Lets other classes in the package replace the playlist that later expand and save requests
	 * work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio603796_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static so the playlist outlives any one service instance; it is set after a successful load
	 * or expand.
	 */
	private static volatile Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio603796_PlaylistManager()
	{
		super("Audio603796_PlaylistManager");
	}

	/**
	 * Helper method to request this class load a playlist file.
	 * @param fileName the name of the playlist file
	 */
	static Intent createLoadIntent(Context callingContext, String fileName)
	{
		Intent intent = new Intent(LOAD_ACTION);
		intent.setClass(callingContext, Audio603796_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Loads a the playlist file specified by the action
	 * @param fileName the name of the playlist file
	 * @param maxAgeInMS the maximum age (in milliseconds) of a playlist before it is accepted
	 * as otherwise it is deemed to be too old and not loaded
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMS)
	{
		Playlist result = null;

		// Stored in the field before loading so that onStartCommand or onDestroy can cancel it
		// from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long startedAt = System.currentTimeMillis();
				loader.load(this, fileName);

				// On cancel the result stays null and no status is set here; onHandleIntent then
				// picks the broadcast. A failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a file written 3600000 ms before startedAt has an age of 3600000
					// and passes a one-day limit. A negative age means timestamp is later than the
					// start time, and that is treated as stale.
					final long age = startedAt - loader.timestamp;
					if (maxAgeInMS > 0L && (age < 0L || age > maxAgeInMS))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is only read once the age check passes, and AudioService is
						// told before onHandleIntent sends the loaded broadcast.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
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
	 * A null target, a null file name or an empty file name skips the save and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist target, String fileName)
	{
		boolean savedOK = false;
		if (target != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, which is the state onDestroy checks so
			// that it does not cancel a save in progress.
			loader = new Playlist.PlaylistLoader(target);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				savedOK = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (savedOK)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * @param callingContext context from which to access the shared prefs
	 * @return the status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext)
	{
		// If nothing has been written yet, the result is UNKNOWN; otherwise it is the last status
		// any service instance committed.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = callingContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @param callingContext context from which to access the shared prefs
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper callingContext)
	{
		final PlaylistStatus status = readStatus(callingContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param callingContext context from which to access the shared prefs
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callingContext)
	{
		final PlaylistStatus status = readStatus(callingContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param callingContext context from which to access the shared prefs
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper callingContext)
	{
		final PlaylistStatus status = readStatus(callingContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field, which broadcastError and the not-loaded broadcast read, and also the
	 * stored copy that readStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null)
			{
				edit.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller sends
				// its broadcast, and receivers calling readStatus see it.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The STATUS extra takes the current field, so callers set the final status before calling
	 * this; null arguments are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because onCreate runs before any onHandleIntent call that sends broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still busy is stopped unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is stored before the file name is checked, so readers see it even for a
				// request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Default of one day when the extra is absent.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName))
				{
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than not-loaded. An expander left from an earlier
					// request also counts here if it was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist stored. For example, with the one-day
						// default and a file two days old, the status is STALE and the extra is
						// "STALE".
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty file name ends here without any load being attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					final String basePlaylistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String outputFile = intent.getStringExtra(FILENAME_EXTRA);
					// An empty output name turns off the save even when the flag is true. A null
					// name with the flag set still reaches savePlaylist, which then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(outputFile) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						final Resources r = getResources();

						if (r != null)
						{
							// Stored in the field before the slow expand call so that a cancel can
							// reach it.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								final String[] trackFiles = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copies the base playlist's settings, metadata, link and flags so
								// the expanded playlist keeps them.
								expander.settings = basePlaylist.settings;
								expander.metadata = basePlaylist.metadata;
								expander.link = basePlaylist.link;
								expander.flags = basePlaylist.flags;

								expandedPlaylist = expander.expand(trackFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built result, so an expander cancelled during
					// expand reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The optional save runs after the EXPANDED broadcast, so receivers get
						// that first and then a saved or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, outputFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand; the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// NOP: the cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel acts on the request
		// already running instead of waiting behind it. The intent is still passed to super, and
		// onHandleIntent then ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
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

			// Asks the service to stop; onDestroy then also cancels any loader or expander still
			// busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
