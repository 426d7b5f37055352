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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * each result by local broadcast. CANCEL is handled in onStartCommand on the main thread, so it
 * can reach work that is already running.
 */
public class Audio603768_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603768.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance between intents. Read it through
	 * getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio603768_PlaylistManager() {
		super("Audio603768_PlaylistManager");
	}

	/** Create an Intent for loading a playlist.
	 *
	 * @param context The current context
	 * @param filename The filename of the saved playlist to be loaded.
	 * @return The Intent for loading a playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/** Load a playlist from a saved playlist file.
	 *
	 * @param filename The filename of the saved playlist file to load.
	 * @param maxAge The maximum time in milliseconds since the last time data
	 *               was stored in the file before the playlist is treated as
	 *               stale.  If 0 or negative, the playlist is never stale.
	 * @return The saved playlist, or null if it could not be loaded. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before reading, so a CANCEL that arrives mid-read can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader newLoader = loader;
		Playlist playlist = null;
		if (newLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Read the current system time before loading the playlist so
				// that the age check includes the time spent reading the file
				long nowMillis = System.currentTimeMillis();

				// Load saved playlist, retrieving its last-modified timestamp
				loader.load(this, filename);

				// Skip the playlist if loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 (24 hours) and a file written 25 hours ago,
					// the age is 90000000 ms, over the limit, so the result is STALE. A negative
					// age, from a timestamp later than now, is also stale.
					long playlistAgeMillis = nowMillis - loader.timestamp;
					if (maxAge > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAge)) {
						// Playlist not loaded because it's too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);

					// Successfully loaded a non-stale playlist
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the read was cancelled, null is returned and the status stays as the caller
				// set it.
				return playlist;
			}
			catch (FileNotFoundException e) {
				// Playlist not found
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; the success paths return above.
			setStatus(errorStatus);
		}
		return playlist;
	}

	// Holds the name of a SharedPreferences file and the key of one
	// preference within that file
	private static final String PREFERENCES_NAME = 
			"com.mivorio.dev528355.app506243.Audio603768.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name under this key.
	 */
	private static final String KEY_STATUS = "STATUS";

	/** Return the stored status of the playlist.
	 *
	 * @param context The current context
	 * @return The stored status of the playlist. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status, UNKNOWN is returned.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Renaming a constant therefore breaks reading statuses already stored.
				status = 
						PlaylistStatus.valueOf(
								prefs.getString(KEY_STATUS, 
												PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Return the name of the shared preferences file followed by a dot.
	 *
	 * @return The preferences name followed by a dot. */
	public static String getPreferencesName() {
		return PREFERENCES_NAME + '.';
	}

	/** Set the currently active playlist to a new one.
	 *
	 * @param newPlaylist The new playlist to make active.  Can be null. */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/** Save a playlist to a file.
	 *
	 * @param playlist The playlist to save.  If null, an error is reported.
	 * @param filename The filename of the file to write.  If null or empty,
	 *                 an error is reported. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and falls through to
		// ERROR_SAVING.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onStartCommand and onDestroy see the saving loader.
			// onDestroy leaves it uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Set the status of the playlist manager.
	 *
	 * @param newStatus The new status of the playlist manager */
	private void setStatus(PlaylistStatus newStatus) {
		// Both copies are updated. The field feeds the broadcasts. The preference feeds the static
		// checks, which other components call without a service instance.
		status = newStatus;
		saveStatusPreference(KEY_STATUS, newStatus);
	}

	/** Broadcast that the playlist has been successfully saved. */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/** Save a preference about the current playlist.
	 *
	 * @param key The key of the preference to write.
	 * @param value The new value of the preference to write. */
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before the handler goes
				// on.
				editor.commit();
			}
		}
	}

	/** Broadcast an error together with the current status.
	 *
	 * @param filename The filename being loaded, if known.  Can be null
	 * @param playlistId The id of the playlist that was being expanded, if
	 *                    known.  May be null. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the last status set, so set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio603768_PlaylistManager.EXTRA_FILENAME, 
					filename);
		if (playlistId != null)
			intent.putExtra(Audio603768_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored preference, not the status field, so they work from any
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a file (status SAVING) is not marked cancelled on destroy.
		// Loads and expansions are.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null
			&& (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the extras, so the status reads LOADING for the whole
				// intent.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24 hours. createLoadIntent always
				// passes 0, which disables the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null
						&& !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation takes priority over a successful load. The loaded playlist is
					// dropped and CANCELLED_LOADING is reported.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Make the playlist just loaded the current one
							currentPlaylist = playlist;
	
							// Report which playlist was loaded
							i.putExtra(Audio603768_PlaylistManager.EXTRA_FILENAME, 
									filename);
							i.putExtra(Audio603768_PlaylistManager.EXTRA_PLAYLIST_ID, 
									playlist.id);
							// Sent after currentPlaylist is updated, so receivers calling
							// getCurrentPlaylist get this playlist.
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// All four resource IDs are required. A missing extra defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Audio603768_PlaylistManager.EXTRA_FILES_RES_ID, 
							0);
					int titlesResId = intent.getIntExtra(Audio603768_PlaylistManager.EXTRA_TITLES_RES_ID, 
							0);
					int descriptionsResId = intent.getIntExtra(Audio603768_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int trackTypesResId = intent.getIntExtra(Audio603768_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
							0);
					String filename = intent.getStringExtra(Audio603768_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(Audio603768_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
									false));

					if (cancelled) {
						// Expanding was cancelled before it started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expanded playlist keeps the old id and title. Author,
								// description, album and image are copied below.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									// Look up the arrays from the resource IDs
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Add them to the playlist
									Playlist.PlaylistExpander newExpander = expander;
									newExpander.author = oldPlaylist.author;
									newExpander.description = oldPlaylist.description;
									newExpander.album = oldPlaylist.album;
									newExpander.image = oldPlaylist.image;
									newPlaylist = newExpander.expand(files, titles, descs, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expand or build discards the result and reports
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Make the playlist just expanded the current one
							currentPlaylist = newPlaylist;

							// Report which playlist was expanded
							i.putExtra(Audio603768_PlaylistManager.EXTRA_PLAYLIST_ID, 
									newPlaylist.id);
							// Sent after currentPlaylist is updated, as for LOAD.
							broadcaster.sendBroadcast(i);
						}

						// Saving runs after the broadcast and moves the status from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist is reported as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
