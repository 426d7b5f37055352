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
 * Handles one intent at a time on the IntentService worker thread. Status is persisted to shared
 * preferences so that other components can read it through readStatus without holding this
 * instance. Cancellation is acted on in onStartCommand, which runs on the main thread and can flag
 * work already in progress.
 */
public class Audio603802_PlaylistManager extends IntentService {

	/**
	 * Name of the shared preferences in which the status is persisted
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager";

	/**
	 * Key under which the status of this {@link Audio603802_PlaylistManager} is saved
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Action to load a playlist file
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist from resource arrays
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current playlist to a file
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel loading or expanding
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.CANCEL";

	//
	// Broadcasts
	//

	/**
	 * Action notifying a playlist was loaded from file
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Action notifying a playlist was not loaded from file
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action notifying a playlist was saved to file
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Action notifying a playlist was expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action sent on errors and cancellations
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra for the playlist file name
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for the ID of a {@link Playlist}
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for the name of the current {@link PlaylistStatus}
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	/**
	 * Resource ID for the playlist files string array
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID for the playlist titles string array
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID for the playlist descriptions string array
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID for the playlist track types string array
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Flag to save after expanding a playlist
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum age in milliseconds of a playlist file before it is flagged as
	 * stale instead of loaded
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread writes these fields, while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Replaced by every load and save, so cancellation only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance and is shared by all callers in the
	 * process. Load and expand replace it.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio603802_PlaylistManager() {
		super("Audio603802_PlaylistManager");
	}

	/**
	 * Call to start a brand new {@link Intent} to load a playlist file.
	 * 
	 * @param context
	 *            the calling {@link Context}
	 * @param filename
	 *            name to load
	 * @return the new {@link Intent}
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio603802_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent uses when this extra is
		// absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);// 0: never flagged as stale
		return loadIntent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. On cancel
	 * reported by open, the status is left unchanged; on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before open, so the time spent reading the file does not count toward its
				// age.
				final long cRightNow = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					if (this.playlistFile.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// Example: with maxAgeMillis 86,400,000 (one day), a file 90,000,000 ms old is
				// stale. A negative age, meaning a timestamp in the future, is also stale. A
				// maxAgeMillis of 0 or less disables the check.
				final long ageOfPlaylistFile = (cRightNow - this.playlistFile.timestamp);
				if (maxAgeMillis > 0l &&
						(ageOfPlaylistFile < 0 || ageOfPlaylistFile > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				// FRESH is set and AudioService is notified before onHandleIntent updates
				// currentPlaylist and broadcasts.
				loadedPlaylist = this.playlistFile.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (final FileNotFoundException e) {
				// This catch must stay before IOException; FileNotFoundException is a subclass,
				// and the reverse order would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Checks the status of this {@link Audio603802_PlaylistManager} (e.g., loading, expanding, etc.)
	 * 
	 * @param contextWrapper
	 *            the calling {@link ContextWrapper}
	 * @return the {@link PlaylistStatus} of this {@link Audio603802_PlaylistManager}
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
			// The stored value is a name() written by persistStatus. Renaming a PlaylistStatus
			// constant makes an already stored old name fail valueOf with
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * 
	 * @return the prefix shared by this service's action and broadcast names
	 */
	public static String getKeyPrefix() {
		// Must match the prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a
		// different prefix.
		return "com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.";
	}

	/**
	 * 
	 * @param playlist
	 *            the current {@link Playlist}
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save <code>playlist</code> to <code>filename</code>.
	 * 
	 * @param playlist
	 *            the {@link Playlist} to save
	 * @param filename
	 *            to save as
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader running.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Set internal state of {@link Audio603802_PlaylistManager} and update persisted value
	 * 
	 * @param statusToSet
	 *            the {@link PlaylistStatus} to set
	 */
	private void setStatus(final PlaylistStatus statusToSet) {
		// The field is updated before persisting, because broadcastError reads this.status right
		// after setStatus.
		this.status = statusToSet;
		this.persistStatus(KEY_STATUS, statusToSet);
	}

	/**
	 * Broadcast {@link Playlist} saved
	 * 
	 * @param filename
	 *            the file name the playlist was saved to
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent saveSuccessBroadcast = new Intent();
		saveSuccessBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		saveSuccessBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		saveSuccessBroadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(saveSuccessBroadcast);
	}

	/**
	 * 
	 * @param key
	 *            the key under which to save <code>statusToSet</code>
	 * @param statusToSet
	 *            to persist
	 */
	private void persistStatus(final String key, final PlaylistStatus statusToSet) {
		final SharedPreferences statusPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(key, statusToSet.name());
				// commit writes synchronously, so readStatus elsewhere sees the value once
				// setStatus returns. This blocks the worker thread, not the UI thread.
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * 
	 * @param filename
	 *            (can be <code>null</code>)
	 * @param playlistId
	 *            (can be <code>null</code>)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// The status extra is always present. Filename and playlist ID are added only when
		// non-null.
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(errorBroadcast);
	}

	/**
	 * @return the current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 
	 * @param callingContext
	 *            the calling {@link Context} or {@link ContextWrapper}
	 * @return <code>true</code> if this {@link Audio603802_PlaylistManager} is currently expanding
	 *         a {@link Playlist}, <code>false</code> otherwise
	 */
	static boolean isExpanding(final ContextWrapper callingContext) {
		// Reads the persisted status, not the instance field. A status such as LOADING stays
		// stored if the process ends mid-operation.
		return readStatus(callingContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param callingContext
	 *            the calling {@link Context} or {@link ContextWrapper}
	 * @return <code>true</code> if this {@link Audio603802_PlaylistManager} is currently loading or
	 *         expanding a {@link Playlist}, <code>false</code> otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param callingContext
	 *            the calling {@link Context} or {@link ContextWrapper}
	 * @return <code>true</code> if this {@link Audio603802_PlaylistManager} is currently saving or
	 *         expanding a {@link Playlist}, <code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcast manager (so we can send broadcasts)
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loader if not saving
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop builder
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);// default: 1 day
				// LOADING is already persisted, so an empty filename still passes through LOADING
				// before ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
				boolean cancelledLoading = false;
				// A cancel from any of the three sources discards a loaded playlist and sends
				// BROADCAST_ERROR rather than NOT_LOADED.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
						(this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					cancelledLoading = true;
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					loadedPlaylist = null;
				}
				if (loadedPlaylist == null) {
					// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
					if (!cancelledLoading) {
						final Intent notLoadedPlaylistBroadcast = new Intent();
						notLoadedPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedPlaylistBroadcast.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notLoadedPlaylistBroadcast);
						return;
					}
				}
				if (loadedPlaylist != null) {
					final Intent loadedPlaylistBroadcast = new Intent();
					loadedPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					loadedPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
					loadedPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcaster.sendBroadcast(loadedPlaylistBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// the playlist mid-expansion.
				final Playlist cPlaylistToExpand = currentPlaylist;
				if (cPlaylistToExpand != null) {
					// Playlist ID below is only for broadcasting
					final String playlistId = cPlaylistToExpand.id;
					// All four resource-ID extras are required; the fallback 0 is not a valid
					// resource ID for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, cPlaylistToExpand.id);
						return;
					} else if (cPlaylistToExpand != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Keeps the original ID, title, author, description, metadata and image;
							// only the tracks come from the resource arrays.
							this.playlistBuilder = new Playlist.PlaylistExpander(cPlaylistToExpand.id, cPlaylistToExpand.title);
							if (this.playlistBuilder != null) {
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] playlistFileTitles = resources.getStringArray(titlesResId);
								final String[] playlistFileDescs = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								this.playlistBuilder.author = cPlaylistToExpand.author;
								this.playlistBuilder.description = cPlaylistToExpand.description;
								this.playlistBuilder.metadata = cPlaylistToExpand.metadata;
								this.playlistBuilder.image = cPlaylistToExpand.image;
								expandedPlaylist = this.playlistBuilder.expand(playlistFiles, playlistFileTitles, playlistFileDescs,
										playlistTrackTypes).build();
							}
						}
					}

					// Checked before the result, so a playlist finished despite a cancel is
					// discarded.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						this.applyExpandedPlaylist(expandedPlaylist);
						// A failed save does not undo the EXPANDED broadcast, but the status then
						// ends as ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and ends in ERROR_SAVING for a null playlist or
				// filename.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Makes <code>expandedPlaylist</code> the current playlist and
	 * broadcasts it to listeners
	 * 
	 * @param expandedPlaylist
	 *            expanded {@link Playlist} to broadcast
	 */
	private void applyExpandedPlaylist(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent expandedPlaylistBroadcast = new Intent();
			expandedPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			expandedPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcaster.sendBroadcast(expandedPlaylistBroadcast);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so cancel flags reach the worker while
	 * it is busy. The cancel intent itself is still queued by super and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel loading/expanding
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				// onDestroy, which follows the stop, repeats the cancellation for anything still
				// pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
