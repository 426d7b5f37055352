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
 * This class is used to perform long-running tasks such as loading a playlist.
 * 
 * It works by responding to Intents, and keeps (static) data available after the
 * task is complete.
 * 
 * Upon completion, it sends a broadcast Intent to notify interested components
 * that the task is complete.
 */
public class Audio603788_PlaylistManager extends IntentService {

	// Actions

	private static final String ACTION_LOAD_PREFIX = "com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.action.";

	/**
	 * Actions and broadcasts are built on ACTION_LOAD_PREFIX and BROADCAST_PREFIX, which both
	 * start with the string from getActionPrefix(). The extra keys use a different prefix.
	 */
	private static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";

	private static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";

	private static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";

	private static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL";

	// Broadcasts

	private static final String BROADCAST_PREFIX = "com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Prefix shared by the action and broadcast names of this class
	 */
	public static String getActionPrefix() {
		// Must stay equal to the shared start of ACTION_LOAD_PREFIX and BROADCAST_PREFIX. The
		// EXTRA_ keys do not start with it.
		return "com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.";
	}

	// Extras

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	// Static data produced by this class

	private static volatile Playlist currentPlaylist = null;

	/**
	 * Set in onCreate. Every send below depends on it, so nothing may send before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcaster;
	
	// The loader and expander classes and the (volatile) status are used to keep track of the current state of loading/expanding, as long as we're still working on it, to allow
	// for cancelling the task, if necessary.

	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Never reset, so after a cancel it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	// Shared Preference constants

	private static final String PREF_FILE = "com.mivorio.dev528355.app506243.Audio603788.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of this service and survives between intents for
	 * as long as the process lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * updates the static current playlist stored in the manager
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * retrieve the stored "status" from shared preferences
	 * 
	 * @param contextWrapper typically an activity
	 * @return PlaylistManagerstatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the preferences are null or have no stored status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE,
				MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. The only
			// writer is saveStatus, which stores status.name().
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @param contextWrapper typically an activity
	 * @return true if status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper typically an activity
	 * @return true if status is LOADING or EXPANDING
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as busy loading and as busy saving, because an expand may save
		// afterwards.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper typically an activity
	 * @return true if status is SAVING or EXPANDING
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/* == Methods == */


	/**
	 * Create a load intent
	 * @param context
	 * @param filename
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio603788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
		// this intent is never STALE. The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	/**
	 * Load a Playlist from a file. If the file is not found, cannot be read or is too old, this method returns null
	 * 
	 * @param filename
	 * @param maxAgeMillisecs optional. Pass zero (0) to indicate there's no maximum age.
	 * 
	 * @return Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not add to the playlist's age.
				final long start = System.currentTimeMillis(); // for checking of playlist max age
				// populate the loader from this file, regardless of age
				loader.load(this, filename);
				// skip if the load was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: maxAgeMillisecs 86,400,000 and a timestamp two days old give an age
					// of 172,800,000, so the status is STALE and null is returned. A negative age
					// means the timestamp is in the future, and that also counts as stale.
					final long age = start - loader.timestamp; // age check
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){ // loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
						
					} else { // we loaded a playlist and it is not too old > OK!
						// FRESH is set only after readPlaylist returns. If it throws
						// IOException, the status becomes ERROR_LOADING instead.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This must be caught before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}



	/**
	 * Save a playlist to a file
	 * @param playlist
	 * @param filename the file to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
		// without touching any file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Save a status to the current status field and the shared preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// sendError reads this field into EXTRA_STATUS, so setStatus must come before every
		// sendError call.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * save a particular status to the shared preferences
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREF_FILE,
				MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Expand a playlist (called after LoadPlaylist) then save if required
	 * 
	 * @param intent
	 * @param filesResId
	 * @param titlesResId
	 * @param descriptionsResId
	 * @param trackTypesResId
	 * @param save (true to save after expanding)
	 * @param filename to save the file with, if 'save'
	 */
	private void expandPlaylist(Intent intent, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean save, String filename) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist defaultPlaylist = Audio603788_PlaylistManager.getCurrentPlaylist();
		if (defaultPlaylist != null) {
			String playlistId = defaultPlaylist.id;
			Playlist newPlaylist = null;
			// A cancel that arrived before expansion started skips the expander completely.
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, defaultPlaylist.id);
				return;
			} else if (defaultPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							defaultPlaylist.id, defaultPlaylist.title);
					if (expander != null) {
						// An id of 0, which is the default when an extra is missing, makes
						// getStringArray throw Resources.NotFoundException. Nothing here catches
						// it.
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expander.description = defaultPlaylist.description;
						expander.artwork = defaultPlaylist.artwork;
						expander.author = defaultPlaylist.author;
						expander.link = defaultPlaylist.link;
						newPlaylist = expander.expand(files, titles,
								descriptions, trackTypes)
								.build();
					}
				}
			}

			// This is checked before newPlaylist, so a cancel wins even if expand produced a
			// playlist.
			if (expander != null && expander.isCancelled()) { // cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return; // stop this is an error
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one before the intent is passed
					// on, so receivers calling getCurrentPlaylist see it.
					Audio603788_PlaylistManager.currentPlaylist = newPlaylist;
					playlistExpandedIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							newPlaylist.id);
					broadcaster.sendBroadcast(playlistExpandedIntent);
				}
				// The save runs after the expanded intent. The status then moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (save){ // save playlist if instructed to do so
					savePlaylist(newPlaylist, filename);
				}
			} else { // Playlist null, expanding error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, null);
		}
	}

	/**
	 * send an error broadcast
	 * @param filename
	 * @param playlistId can be null
	 */
	private void sendError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Send a broadcast; playlist has been saved
	 * @param filename
	 */
	private void sendPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Default constructor; just passes the name along to IntentService
	 */
	public Audio603788_PlaylistManager() {
		super("Audio603788_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, a running loader is left alone so the file write can finish. The expander
		// is still cancelled.
		if (this.status != PlaylistStatus.SAVING) { // don't cancel a save in progress
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()){
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null){
			if (this.expander.isRunning() || this.expander.isPending()){
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24); // 1 day of default
				// This check runs before any loader is created. Null and empty filenames both end
				// as ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return; // stop this is an error
				}
				Playlist defaultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel reported during the load
				// beats a playlist that did load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled while loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return; // stop this is an error
				}	else if (defaultPlaylist != null){
					//successfully loaded the playlist, broadcast that fact to the world
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the intent goes out, so receivers can read it through
					// getCurrentPlaylist.
					Audio603788_PlaylistManager.currentPlaylist = defaultPlaylist;
					playlistLoadedIntent.putExtra(
							EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							defaultPlaylist.id);
					broadcaster
							.sendBroadcast(playlistLoadedIntent);
				} else { // this is an error
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(
							EXTRA_FILENAME, filename);
					broadcaster
							.sendBroadcast(playlistNotLoadedIntent);
					return; // stop this is an error
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				expandPlaylist(intent, filesResId, titlesResId,
						descriptionsResId, trackTypesResId, save, filename);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist defaultPlaylist = Audio603788_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(defaultPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here: cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Cancel is handled here because onStartCommand runs at once on the main thread.
	    // onHandleIntent would queue the cancel behind the task it is meant to stop.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())){ 
			this.cancelled = true;
			if (this.loader != null){
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null){
				this.expander.cancel();
			}
	    	stopSelf();
	    }
	    // The cancel intent is still queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
