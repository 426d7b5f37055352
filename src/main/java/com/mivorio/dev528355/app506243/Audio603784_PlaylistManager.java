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
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. Results go out as local broadcasts, and status is mirrored to shared preferences so other
 * components can read it through getStatus.
 */
public class Audio603784_PlaylistManager extends IntentService {

	private static final String ACTION_BROADCAST_PREFIX = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.broadcast.";

	/**
	 * Load the playlist. Parameters:<br/>
	 * <code>PARAM_FILENAME</code> String: the name of the playlist resource file to load<br/>
	 * <code>PARAM_MAX_AGE_MILLISECS</code> long: the max age of the playlist to be considered fresh
	 */
	public static final String ACTION_LOAD = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.action.LOAD";

	/**
	 * Expand the already-loaded playlist. Parameters:<br/>
	 * <code>PARAM_FILES_RES_ID</code> int: the resource ID for strings that define relevant tracks<br/>
	 * <code>PARAM_TITLES_RES_ID</code> int: the resource ID for track titles strings<br/> 
	 * <code>PARAM_DESCRIPTIONS_RES_ID</code> int: the resource ID for track descriptions strings<br/>
	 * <code>PARAM_TRACK_TYPES_RES_ID</code> int: the resource ID for track types strings<br/>
	 * <code>PARAM_FILENAME</code> String: (optional) name of the expanded playlist resource file to save<br/>
	 * <code>PARAM_SAVE_AFTER_EXPANDING</code> boolean: whether to save the playlist after expanding
	 */
	public static final String ACTION_EXPAND =
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.action.EXPAND";

	/**
	 * Save the playlist. Parameters:<br/>
	 * <code>PARAM_FILENAME</code> String: the name of the playlist resource file to save
	 */
	public static final String ACTION_SAVE = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.action.SAVE";

	/**
	 * Cancel any loading, expanding or saving in progress.
	 */
	public static final String ACTION_CANCEL = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast action when a playlist has been loaded. Parameters:<br/>
	 * <code>PARAM_FILENAME</code> String: the name of the playlist resource file<br/>
	 * <code>PARAM_PLAYLIST_ID</code> String: ID of the playlist 
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast action when a playlist has failed to load. Parameters:<br/>
	 * <code>PARAM_STATUS</code> String: the status of the load<br/>
	 * <code>PARAM_FILENAME</code> String: the name of the playlist resource file requested
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action when a playlist has been expanded. Parameters:<br/>
	 * <code>PARAM_PLAYLIST_ID</code> String: ID of the expanded playlist
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action when a playlist has been saved. Parameters:<br/>
	 * <code>PARAM_FILENAME</code> String: the name of the playlist resource file
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast action when an error occurred during loading, expanding or saving. Parameters:<br/>
	 * <code>PARAM_STATUS</code> String: the error that occurred.<br/>
	 * <code>PARAM_FILENAME</code> String: (optional) the name of the playlist resource file<br/>
	 * <code>PARAM_PLAYLIST_ID</code> String: (optional) ID of the playlist
	 */
	public static final String ACTION_BROADCAST_ERROR =
			ACTION_BROADCAST_PREFIX + "ERROR";

	/**
	 * File name - a String.
	 */
	public static final String PARAM_FILENAME = 
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

	/**
	 * Load action: Max age (in millisecs) of a playlist that is considered fresh - a long.<br/>
	 * The time of the playlist is checked against the system clock. If the clock time
	 * is before the playlist's timestamp, or after the timestamp plus the max age value,
	 * then the playlist is considered stale and is not returned. A max age of zero or less
	 * disables the check.
	 * 
	 * @see #PARAM_FILENAME
	 */

	public static final String PARAM_MAX_AGE_MILLISECS =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Expand action: The resource ID of the array of strings that defines the relevant tracks - an int.
	 */
	public static final String PARAM_FILES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Expand action: The resource ID of the array of strings that defines the track titles - an int.
	 */
	public static final String PARAM_TITLES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Expand action: The resource ID of the array of strings that defines the track descriptions - an int.
	 */
	public static final String PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Expand action: The resource ID of the array of strings that defines the track types - an int.
	 */
	public static final String PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Expand action: Whether to save the playlist after expanding - a boolean.
	 */
	public static final String PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action: Playlist identifier - a String.
	 * @see #PARAM_FILENAME
	 */
	public static final String PARAM_PLAYLIST_ID = 
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast action: Whatever status is appropriate for the broadcast action, as the
	 * name of a {@link PlaylistStatus} value.
	 */
	public static final String PARAM_STATUS =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	/**
	 * Shared preferences file name.
	 */
	static final String SHARED_PREFS = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager";

	private static final String ACTIONPREFIX = 
			"com.mivorio.dev528355.app506243.Audio603784.PlaylistManager.";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives this service instance, which stops when its queue empties. Expand
	 * reads it, and a successful load or expand replaces it.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread and read in onStartCommand and onDestroy on the main thread so
	 * a running load or save can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * @return Prefix for actions defined in this class: "com.mivorio.dev528355.app506243.Audio603784.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * @return The current playlist, or +null+ if none has been set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param activity an activity or service
	 * @return the status of a playlist operation
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		// Because the value is persisted, a status written before the process ended is returned
		// until the next setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Stored names must match PlaylistStatus constants. valueOf throws
		// IllegalArgumentException for an unknown name, for example after a constant is renamed.
		SharedPreferences settings = activity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param activity an activity or service
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity an activity or service
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity an activity or service
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Always sends a max age of 0, so the one-day default in onHandleIntent applies only to
	 * intents built elsewhere without the extra.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio603784_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, playlistFilename);
		// zero disables the freshness check
		long maxAgeMs = 0;
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, maxAgeMs);
		return intent;
	}

	/**
	 * Creates a playlist manager
	 */
	public Audio603784_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio603784_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 * <p/>
	 * Each instance of a PlaylistManager service processes only one action at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent when it restarts the service, and there is nothing
		// to do then.
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
			// Default of 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours), used only when the extra
			// is absent.
			long maxAgeMillisecs = 1000L * 60 * 60 * 24;
			maxAgeMillisecs = 
					intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, maxAgeMillisecs);
			// broadcastError omits PARAM_FILENAME when the name is null, so receivers get only the
			// status.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
			// Checked after loading because a cancel can arrive on the main thread mid-load; a
			// cancel reports CANCELLED_LOADING even if a playlist came back. The expander field
			// may still hold one from an earlier expand in this instance, and if that one was
			// cancelled, this load is reported as cancelled too.
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			// The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING, including when the loader reported failure without throwing.
			if (loadedPlaylist == null)
				broadcastPlaylistNotLoaded(playlistFilename);
			else 
				broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on a snapshot of the static field. Expanding requires a playlist set by an
			// earlier load or by setCurrentPlaylist.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = originalPlaylist.id;
			// All four IDs are required; 0 is never a valid resource ID, and getStringArray throws
			// Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
			Playlist expandedPlaylist = null;
			boolean expanded = false;

			String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
			// An empty name turns saving off. A null name leaves saveAfter as requested, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = "".equals(playlistFilename) ? false : 
				intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before the long work so onStartCommand and onDestroy can
					// cancel it.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
							originalPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expander is built from only the id and name, so the remaining
						// metadata is copied over by hand.
						expander.title = originalPlaylist.title;
						expander.author = originalPlaylist.author;
						expander.description = originalPlaylist.description;
						expander.imageUrl = originalPlaylist.imageUrl;
						expandedPlaylist = expander.expand(files, titles, descs, trackTypes)
								.build(); 
					} // end expander == null check
				} // end res == null check
			} // end cancelled check

			// A cancel that arrives during expansion takes precedence over any result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			// check if expanded
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else {
				// expanding the playlist was successful
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, and runs before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers calling getCurrentPlaylist see the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					bcIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(bcIntent);
				}
				expanded = true; 
			}

			if (expanded && saveAfter) {
				// expanded playlist finished expanding and saving specified
				savePlaylist(expandedPlaylist, playlistFilename);
			} else {
				// error expanding playlist, or saving not specified, or neither
				return;
			}

		} 
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; savePlaylist reports ERROR_SAVING when it is
			// null.
			Playlist playlist = currentPlaylist;
			String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
			savePlaylist(playlist, playlistFilename);
		} 
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
			;
		}
	} // end onHandleIntent method

	/**
	 * Handles ACTION_CANCEL as soon as it arrives, before queued intents are processed:
	 * marks the service as cancelled, cancels any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so the running operation sees the flag while queued
				// intents are still waiting.
				cancelled = true;

				// The loader is cancelled by setting its state directly, the expander through
				// cancel().
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				stopSelf();
			} 
		}

		// The cancel intent is still passed on and queued; when it reaches onHandleIntent it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/* unless saving, cancel a load that is still in progress */
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Only an expander that is still preparing or expanding is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	private Playlist loadPlaylist(String resourceFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel from the main thread can reach it during load.
		if ((loader = new Playlist.PlaylistLoader()) == null) return null;

		try {
			// Taken before loading, so age is measured from the start of the load.
			long currTimeMillisecs = System.currentTimeMillis();

			loader.load(this, resourceFileName); 

			// nothing to return if loading was cancelled or failed
			if (!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			// with a positive max age, a playlist dated in the future or older than the max age is stale
			long diff = currTimeMillisecs - loader.timestamp;
			// Example: max age 86,400,000 with a timestamp 90,000,000 ms old gives diff
			// 90,000,000, which is stale. A timestamp 5,000 ms in the future gives diff -5,000,
			// also stale.
			if (maxAgeMillisecs > 0L) {
				if (diff < 0L || diff > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return playlist; // null
				} 
			}

			playlist = loader.readPlaylist(this);
			// Set to FRESH even when the age check is disabled.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null ||
				playlistFilename == null || 
				"".equals(playlistFilename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return; 
		}

		// Set here as well because expand reaches this with status EXPANDED; onDestroy relies on
		// SAVING to leave this loader running.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field. ACTION_CANCEL can still set this loader's state to CANCELLED.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * The field feeds PARAM_STATUS in broadcasts; the preference serves getStatus in other
	 * components. Both must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	// Send an Intent with an action when a playlist has been loaded
	private void broadcastPlaylistLoaded(Playlist playlist, String resourceFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(PARAM_FILENAME, resourceFilename);
		intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	// Send an Intent with an action when a playlist has not been loaded
	private void broadcastPlaylistNotLoaded(String resourceFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name()); // tells what happened
		intent.putExtra(PARAM_FILENAME, resourceFilename); // requested playlist
		broadcaster.sendBroadcast(intent);
	}

	// Send an Intent with an action when a playlist has been saved
	private void broadcastSaved(String resourceFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, resourceFilename); // requested playlist
		broadcaster.sendBroadcast(intent);
	}

	// Send an Intent with an action when a playlist error has occurred
	private void broadcastError(String resourceFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name()); // tells what happened
		if (resourceFilename != null)
			intent.putExtra(PARAM_FILENAME, resourceFilename); // requested playlist
		if (playlistId != null) 
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId); // ID of playlist
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name()); 
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns. This only runs on the worker thread.
				editor.commit();
			}
		}
	}

} // end class
