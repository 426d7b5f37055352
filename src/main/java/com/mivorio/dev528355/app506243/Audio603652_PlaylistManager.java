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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Status is also written to SharedPreferences so the static
 * getStatus helpers work from any context without a service instance.
 */
public class Audio603652_PlaylistManager extends IntentService {
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to name
	 * the worker thread, which is important only for debugging.
	 */
	
	// Action to load a Playlist
	
	private static final String ACTION_LOAD = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.LOAD";
	
	// Action to expand the current Playlist
	
	private static final String ACTION_EXPAND = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.EXPAND";
	
	// Action to save the current Playlist
	
	private static final String ACTION_SAVE = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.SAVE";
	
	// Action to cancel loading/expanding/saving

	private static final String ACTION_CANCEL = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.CANCEL";
	
	// Parameters to Playlist expansion
	
	private static final String EXTRA_FILES_PATH = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_PATH = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_PATH = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_PATH = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPAND =
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Parameters to Playlist expansion and load
	
	private static final String EXTRA_FILENAME = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Status returned with error broadcasts
	
	private static final String EXTRA_STATUS = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	
	// Playlist Id is broadcast with "playlist loaded" or "playlist expanded"
	
	private static final String EXTRA_PLAYLIST_ID = 
			
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast action and parameters indicating a Playlist has been loaded
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast action indicating a Playlist has not been loaded
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action and parameters indicating a Playlist was expanded
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast action and parameters indicating a Playlist was saved to file
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast action indicating an error occurred
	
	private static final String BROADCAST_ERROR = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.ERROR";
	
	// Name of the SharedPreferences file containing PlaylistManager-related data
	
	private static final String PLAYLIST_MANAGER_PREFS = 
			
			"com.mivorio.dev528355.app506243.Audio603652.PlaylistManager";
	
	// Shared preferences key to save latest status 

	private static final String PREF_STATUS_KEY = "STATUS";
	
	// Default maximum playlist age before stale
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names only. The EXTRA_ keys lack the
	 * Audio603652 segment and do not start with this prefix.
	 */
	public static String getPrefix() {
		
		return "com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.";
    	
	}
	
	public Audio603652_PlaylistManager() {
		super("Audio603652_PlaylistManager");
	}
	
	// Playlist currently loaded / being loaded / being expanded
	
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Static, so it is shared by every service instance and by callers; postPlaylist also replaces
	 * it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	/// Status of loading and expansion actions

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Keeps the in-memory field and the stored preference in step. Callers set status before
	 * broadcasting because broadcasts carry status.name().
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		putStatusPref(PREF_STATUS_KEY, newStatus);
		
	}

	private LocalBroadcastManager broadcastManager;
	
	// Loads or saves a Playlist once started
	
	private volatile Playlist.PlaylistLoader loader;
	
	// Expands the current Playlist once started
	
	private volatile Playlist.PlaylistExpander expander;
	
	// Playlist Manager service has been cancelled
	
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
	    
		super.onCreate();
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued. Cancel must act here, because
		// onHandleIntent handles intents serially and would reach it only after the running action
		// ends. The intent still goes to super and arrives later as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			// Set cancellation flag

			cancelled = true;
			
			// Cancel any active loading
			
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			
			// Cancel any active expansion

			if (expander != null) {
				
				expander.cancel();
				
			}
			
			// Stop the Service immediately
			
			stopSelf();
			
		}

        return super.onStartCommand(intent, flags, startId);
		
	}

    /**
     * Unfinished loads and expansions are cancelled on teardown, but a loader is left running
     * while status is SAVING so an in-progress save is not cut off.
     */
    @Override
	public void onDestroy() {
    	
    	// Cancel loading if in progress, unless saving
    	
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		
    	}

    	// Cancel expansion if in progress
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		
    		expander.cancel();
    		
    	}
    	
		super.onDestroy();

    }
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
	
			// Load action
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
	
				// Get parameters
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The value is in milliseconds and defaults to one day. A value of 0 or less turns
				// off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Load playlist
				
				if (filename == null || "".equals(filename)) {
					
					// A null or empty filename fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
				} else {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// If loading was cancelled, set status and exit
					
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						
						// Any cancel seen after loading reports CANCELLED_LOADING, even if a
						// playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else {
						
						// Post Playlist if loaded,
						// else post negative broadcast
						
						if (playlist != null) {
							
							postPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
							
						} else {
							
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcast);
							
						}
						
					}
							
				}
				
				// Expand action
				
			} else if (ACTION_EXPAND.equals(action)) {

				// Expands a snapshot of currentPlaylist taken now. A later change to the static
				// field does not affect this request.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get current playlist
				
				final Playlist saved = currentPlaylist;

				// Exit if there is no current playlist
				
				if (saved == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
					
				}
				
				// Save playlist Id for use on error
				
				final String playlistId = saved.id;
				
				// Get parameters
				
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_PATH, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_PATH, 0);
				final int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_PATH, 0);
				final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_PATH, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveNeeded = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));			
				
				Playlist playlist = null;
				
				// If expansion not yet cancelled, create playlist expander
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, saved.id);
					
					return;
					
				} else if (saved != null) {

					final Resources res = getResources();
					
					if (res != null) {
					
						// Stored in the field before expanding so onStartCommand and onDestroy can
						// cancel it from the main thread.
						expander = new Playlist.PlaylistExpander(saved.id, saved.title);
					
						if (expander != null) {
							
							// All four resource ids must be supplied. A missing extra gives 0,
							// which getStringArray rejects with Resources.NotFoundException.
							final String[] files_res = res.getStringArray(files_res_id);
							final String[] titles_res = res.getStringArray(titles_res_id);
							final String[] descs_res = res.getStringArray(descs_res_id);
							final String[] types_res = res.getStringArray(types_res_id);
							
							// Copy playlist attributes and expand
							
							final Playlist.PlaylistExpander playlistExpander = expander;
							
							playlistExpander.description = saved.description;
							playlistExpander.author = saved.author;
							playlistExpander.image = saved.image;
							playlistExpander.category = saved.category;
							
							playlist = playlistExpander.expand(files_res, titles_res, descs_res, types_res).build();
							
						}
						
					}
					
				}
				
				// Set status and post error and exit if expansion was cancelled
				
				if ((expander != null) && expander.isCancelled()) {
					
					// A cancel that arrives during expansion discards the result, so no expanded
					// broadcast is sent and no save happens.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					
					return;
					
				}
				
				// If expanded, post playlist expanded and save if requested
				
				if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService, the broadcast and currentPlaylist all get the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						
						// No filename extra is sent for expansion, and currentPlaylist becomes the
						// expanded playlist.
						postPlaylist(BROADCAST_PLAYLIST_EXPANDED, playlist, null);
						
					}
					
					// If save after expansion requested, save playlist
					
					if (saveNeeded) {
						
						// Overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
						
					}
					
				} else {
					
					// Set error and exit if no playlist returned
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
					
				}
								
				// Save action
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever currentPlaylist holds at this moment; null ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Get parameters
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save current playlist
				
				savePlaylist(currentPlaylist, filename);
				
				// Cancel action
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Nothing to do here (handled in onStartCommand())

			}
			
		}
		
	}
	
	// Save playlist to file
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Set save failure status and exit if playlist or filename is null

		final boolean failed = (playlist == null || filename == null || "".equals(filename));
		
		if (failed) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
		} else {
			
			// Set saving status

			setStatus(PlaylistStatus.SAVING);

			// Create loader
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			// Try to save playlist
			
			if (loader != null) {
				
				try {
					
					// Only IOException is caught here; any other exception leaves status at
					// SAVING.
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
					
				}
				
			}
			
		}
		
	}

	// Load playlist from file
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Returns null when the load is cancelled, fails, is stale or throws. Status records which
		// of these happened, except a cancel, which leaves LOADING.
		Playlist playlist = null;
		
		// Exit immediately if loader was not created
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			
			return playlist;
			
		}
		
		PlaylistStatus newStatus;

		try {
			
			// Get current time before loading
			
			long currentTime = System.currentTimeMillis();
			
			// Load playlist from file
			
			loader.load(this, filename);
	
			// If loading was cancelled or failed, return without a playlist
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				
				// If playlist is stale (expired), set status and return

				final long age = currentTime - loader.timestamp;
				
				// With the one-day limit of 86400000, a file stamped 25 hours ago has age
				// 90000000, which exceeds the limit, so it is STALE. A negative age, meaning a
				// timestamp in the future, is also treated as stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);
					
					return playlist;
					
				}
				
				// Get playlist from loader
				
				playlist = loader.readPlaylist(this);
				
				// FRESH is set only after the playlist has been obtained.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} else if (loader.hasFailed()) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
			return playlist;
			
		} catch (FileNotFoundException e) {
			
			// Must precede the IOException catch because it is a subclass. A missing file is
			// reported as NOT_FOUND without a stack trace.
			newStatus = PlaylistStatus.NOT_FOUND;
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			newStatus = PlaylistStatus.ERROR_LOADING;
			
		}
		
		setStatus(newStatus);

		return playlist;
		
	}
	
	// Broadcast playlist
	
	private void postPlaylist(String action, Playlist playlist, String filename) {
		
		// A null playlist sends nothing and leaves currentPlaylist unchanged.
		if (playlist != null) {
			
			Intent broadcast = new Intent();
			
			broadcast.setAction(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set broadcast playlist and broadcast
			
			currentPlaylist = playlist;
			
			// Only the load path passes a filename; the expand path passes null.
			if (filename != null) {
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
			}
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
			
		}
		
	}
	
	// Save status to shared prefs
	
	private void putStatusPref(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null) {
				
				editor.putString(key, value.name());
				
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows and receivers calling getStatus see it.
				editor.commit();
				
			}
			
		}

	}
	
	// Broadcast error
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the last status set, so callers must call setStatus first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {

			broadcast.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if (playlistId != null) {

			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		broadcastManager.sendBroadcast(broadcast);
		
	}

	// Broadcast playlist save succeeded
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	// Static API

	static Intent createLoadIntent(Context context, String filename) {
		
		// Start with startService. An empty or null filename ends in ERROR_LOADING. The max age of
		// 0 means loads from this intent never go stale.
		Intent service = new Intent(ACTION_LOAD, null, context, Audio603652_PlaylistManager.class);
		
		service.putExtra(EXTRA_FILENAME, filename);
		
		// Max age 0 disables expiry

		service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return service;
		
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING; 
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
		
	}
	
	/**
	 * Reads only the stored value. It can outlive the service and still show LOADING, EXPANDING or
	 * SAVING if the process stops mid-action. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			
			String statusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
			
		}
		
		return status;
		
	}

}
