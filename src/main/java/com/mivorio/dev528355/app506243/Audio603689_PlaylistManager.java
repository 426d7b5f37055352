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

/**
 * Intent service that loads, expands and saves the single static current playlist. Intents are
 * handled one at a time on the IntentService worker thread. CANCEL is also acted on in
 * onStartCommand so it can reach work already running. Each status change is persisted so the
 * static is...() checks can read it without an instance.
 */
public class Audio603689_PlaylistManager
			extends IntentService {

	// Actions this service accepts
	private static final String ACTION_LOAD =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.action.CANCEL";

	// Parameters for Intent receivers
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Parameters for Intent broadcasters
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	// Broadcast actions that can be listened for
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager.broadcast.ERROR";

	// Sends this service's local broadcasts.
	private LocalBroadcastManager broadcaster;

	// Preference name
	private static final String PREFERENCES_NAME = 
					"com.mivorio.dev528355.app506243.Audio603689.PlaylistManager";

	// Keys for preferences
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy for the life
	 * of the process.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio603689_PlaylistManager() {
		super("Audio603689_PlaylistManager");
	}

	/**
	 * Creates an explicit intent that can be sent to
	 * an Audio603689_PlaylistManager intent service.
	 *
	 * @param context Used to specify the intent
	 * @param filename The filename of the saved playlist to load.
	 * @return Intent which can be used with startService
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
						Audio603689_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so a load intent built here accepts the file whatever its
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

		/**
	 * Loads a playlist.
	 * The current implementation reads a playlist
	 * from the given filename.
	 * 
	 * Callers should check loader.isCancelled() or loader.hasFailed()
	 * after this method returns to check whether the load
	 * succeeded or was cancelled.
	 * 
	 * @param filename Name of a file in the app's private
	 * 			directory to read.
	 * @param maxAgeMillis Maximum age in milliseconds if 
	 *             playlist should be loaded.  0 if playlist
	 *             should be loaded regardless of age.
	 * @return The playlist, or null if no playlist
	 *             could be read.
	 */
	private Playlist loadPlaylist(String filename,
				long maxAgeMillis) {
		// Create a new Playlist.PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try {
			// Taken before the read, so the time the read takes is not counted toward the
			// playlist's age.
			long now = System.currentTimeMillis();

			// Read the playlist file.
			loader.load(this, filename);
			if (loader.isCancelled()
					|| loader.hasFailed()) {
				// Only continue if not cancelled or failed.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Check age of playlist.
			long playlistAgeMillis = now - loader.timestamp;
			// A negative age (saved time in the future) also counts as stale. Example: with
			// maxAgeMillis 86,400,000 (24 h), a file saved 25 h ago has age 90,000,000 and is
			// stale.
			if ((maxAgeMillis > 0) &&
					((playlistAgeMillis < 0) ||
					 (playlistAgeMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Build a playlist.
			Playlist listToReturn = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(listToReturn);

			return listToReturn;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		// Reached only through the FileNotFoundException catch; every other path returns earlier.
		setStatus(PlaylistStatus.NOT_FOUND);
		return null;
	}
	
	/**
	 * Reads the status from the preferences file, or returns
	 * PlaylistStatus.UNKNOWN if the status has not yet been set.
	 * 
	 * @param context Used to retrieve preferences
	 * @return The status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ifNotSet = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context
						.getSharedPreferences(PREFERENCES_NAME,
							Context.MODE_PRIVATE);
		if ((prefs == null) ||
				(!prefs.contains(PREF_PLAYLIST_STATUS))) {
			return ifNotSet;
		}
		// Status is stored by enum name, so renaming a PlaylistStatus constant makes previously
		// stored values fail valueOf.
		return PlaylistStatus.valueOf(
							prefs.getString(
								PREF_PLAYLIST_STATUS,
								PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Gets the name of the playlist manager's
	 * SharedPreferences followed by a dot.
	 *
	 * @return The playlist manager's SharedPreferences name and a dot.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Stores a playlist for later retrieval.
	 *
	 * @param playlist
	 *            - The playlist to store.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.  The current implementation saves
	 * a playlist to the given filename.
	 * 
	 * @param playlist List of AudioItems to saved.
	 * @param filename Name of a file in the app's private
	 * 			directory to save to.
	 */
	private void savePlaylist(Playlist playlist,
				String filename) {
		// A null playlist or a null or empty filename fails before the loader is touched. A null
		// filename is left out of the error broadcast.
		if ((playlist == null) ||
				(filename == null) ||
				("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Create a new Playlist.PlaylistLoader.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
 	/**
 	 * Updates this manager's status and
 	 * stores the status to a preference file.
 	 * 
 	 * @param newStatus The new status of the playlist manager
 	 */
 	private void setStatus(PlaylistStatus newStatus) {
 		status = newStatus;
 		// Every change is persisted so the static is...() methods can see it from other
 		// components.
 		storeStatus(PREF_PLAYLIST_STATUS, status);
 	}
 	
 	/**
 	 * Broadcasts that a playlist has been saved.
 	 * 
 	 * @param filename name of the file where the playlist was saved
 	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
 	
 	/**
 	 * Stores a playlist status to a preference file.
 	 * 
 	 * @param statusKey - The key to store the status for
 	 * @param status - The playlist status
 	 */
	private void storeStatus(String statusKey,
			PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs =	getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error with the given status,
	 * filename and possibly playlist ID.
	 * 
	 * @param filename The name of the file where the error occurred, if there's a filename
	 * @param playlistId The ID of the playlist associated with the error, if there's a playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Gets the stored playlist.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether this manager
	 * is expanding a playlist.
	 * 
	 * @param context Used to retrieve preferences
	 * @return true if the manager is
	 *        currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether this manager
	 * is loading or expanding a playlist.
	 * 
	 * @param context Used to retrieve preferences
	 * @return true if the manager is
	 *        currently loading or
	 *        expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether this manager
	 * is saving or expanding a playlist.
	 *
	 * @param context Used to retrieve preferences
	 * @return true if the manager is
	 *        currently saving or
	 *        expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a write under way is
		// not abandoned when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							(24L * 60L * 60L * 1000L));
			
			// A filename is required.
			if ((filename == null) ||
					("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = null;

			// Call method to load and return a playlist
			// from the selected filename, using the maximum age if set.
			loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Discard lists if cancelled
			if ((cancelled) ||
					((loader != null) &&
					(loader.isCancelled())) ||
					((expander != null) &&
					(expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					// Broadcasts that the playlist was loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist() get the
					// new list.
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				/* If there was no playlist loaded, notify the caller
				 * that the loading was attempted. */
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static, so the expansion works on one list even if another intent
			// replaces it meanwhile.
			final Playlist basePlaylist = currentPlaylist;
			String basePlaylistId = null;
			if (basePlaylist != null) {
				basePlaylistId = basePlaylist.id;
				final int filesResId = intent.getIntExtra(
									EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!("".equals(filename))) &&
									intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING,
													false);

				// Lets say expansion isn't done yet, and
				// no list is returned yet. 
				Playlist expandedPlaylist = null;
				
				// Discard lists if cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					
					if ((basePlaylist != null) &&
							(resources != null)) {
		
						// Perform the expansion if we can.
						expander = new Playlist.PlaylistExpander(basePlaylist.id,
												basePlaylist.title);
		
						if (expander != null) {
							String[] files = resources
										.getStringArray(filesResId);
							String[] titles = resources
										.getStringArray(titlesResId);
							String[] descriptions = resources
										.getStringArray(descriptionsResId);
							String[] trackTypes = resources
										.getStringArray(trackTypesResId);

							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;
		
							expander.description = basePlaylist.description;
		
							expander.metadata = basePlaylist.metadata;
		
							expandedPlaylist = expander
								.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
						}
					}
				}
	
				// Discard list if cancelled
				if ((expander != null) &&
						(expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
	
				// If expansion was successful, we now have a new list.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Broadcasts that the playlist was expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, after
					// EXPANDED has already been broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here.  Cancelling is handled by onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still being handled.
		if ((intent != null) &&
				(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
