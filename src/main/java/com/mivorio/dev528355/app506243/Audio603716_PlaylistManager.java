/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each result through LocalBroadcastManager. Each job records its current status both in a
 * field and in SharedPreferences, so the static helpers such as readStatus and isExpanding can
 * query it from any context without a service instance. The playlist produced by a load or an
 * expand is kept in the static loadedPlaylist, which EXPAND and SAVE then read, so one of them
 * needs a prior LOAD or a setLoadedPlaylist call to have anything to work on. Cancel intents are
 * caught in onStartCommand on the main thread; the worker checks the cancel flags only after a
 * load or an expansion returns.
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

public class Audio603716_PlaylistManager extends IntentService {

	
    /**
     * The action strings are private, so callers outside this class reach LOAD through
     * createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.action.CANCEL";
    
    /**
     * These keys are shared by incoming request intents and outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * If this extra is absent, onHandleIntent uses 24*60*60*1000 = 86,400,000 ms; zero or a
     * negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    	"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
    	"com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	"com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    	"com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.broadcast.PLAYLIST_SAVED";    
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev528355.app506243.Audio603716.PlaylistManager.broadcast.ERROR";       
    
	/**
	 * The status is stored in this preferences file under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603716.PlaylistManager";    
    private static final String PREFIX = PREFS_NAME + ".";    
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each job and read from the main thread so that onDestroy and onStartCommand can
	 * cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing here resets it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, which runs before any intent is handled; every broadcast method depends
	 * on it.
	 */
	private LocalBroadcastManager broadcaster;
    
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static volatile Playlist loadedPlaylist;
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio603716_PlaylistManager() {
        super("Audio603716_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check, so an existing file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context,
    		final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio603716_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	/**
	 * Returns a playlist only when the result is FRESH; in every other case it returns null with
	 * status left as STALE, NOT_FOUND, ERROR_LOADING or, after a cancel, unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		// The loader is kept in a field rather than a local so that the main thread can cancel it
		// while load() runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				// A missing file ends as NOT_FOUND and any other I/O failure or a failed loader as
				// ERROR_LOADING. A cancelled loader leaves the caller's LOADING status in place.
				this.loader.load(this, filename);
				// Use the loader's results only if it was neither cancelled nor failed
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The age is measured from a time taken before load(). A timestamp in the
					// future gives a negative age, which counts as stale unless the age check is
					// off.
					final long ageMs = now - this.loader.timestamp;
					// For example, with maxAgeMs 86,400,000 and ageMs 90,000,000 the file is
					// STALE, while with maxAgeMs 0 any age passes.
					if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						// The playlist is read only once its timestamp has been accepted.
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores loadedPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}  
	
	/**
	 * Reads the persisted status, so callers need no service instance; it gives UNKNOWN when the
	 * key is absent, and valueOf throws if a stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = 
				PlaylistStatus.valueOf(pref.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE read, without going through a LOAD.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success sets
	 * SAVED and sends the saved broadcast, while an IOException sets ERROR_SAVING and sends an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// It starts as true so that every path that misses the success line ends up reporting an
		// error.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in this.loader while status is SAVING, which makes onDestroy leave it
			// running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					// Notify listeners that the playlist has been saved
					
					broadcastSaved(filename);
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * Keeps the field and the stored value in step; commit() writes synchronously, so readStatus
	 * in other components sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);	
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Broadcast to local app
		this.broadcaster.sendBroadcast(broadcast);
	}	
	
	
	private void putStatus(final String name, final PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries this.status, so callers must set the failure status first. The filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio603716_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		// Broadcast to local app
		this.broadcaster.sendBroadcast(broadcast);		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * This and the helpers below read the stored status, so a value left by an earlier job stays
	 * in effect until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}	
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Get singleton instance of broadcaster
        this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	
	// Cancel any loading or expansion still in progress
  	@Override 
  	public void onDestroy() {
  		// During a save the loader is not cancelled, so a save in progress is allowed to finish.
  		// Otherwise a loader is cancelled by setting its state directly, and an expander through
  		// cancel().
  		if (this.status != PlaylistStatus.SAVING && 
  				this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
  			this.loader.state = 
  				Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  		if (this.expander != null && 
  				(this.expander.isPending() || this.expander.isRunning())) {
  			this.expander.cancel();
  		}
  		super.onDestroy();
  	}	
  	
    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is set before the filename check, so a null or empty filename ends as
	        	// ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(Audio603716_PlaylistManager.EXTRA_FILENAME);
	        	final long maxAgeMs = 
	        		intent.getLongExtra(Audio603716_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
	        	if (filename != null && !"".equals(filename)) {
		            final Playlist playlist = loadPlaylist(filename, maxAgeMs);
		            // Cancellation is checked only after load returns, from three sources. The
		            // expander field can still hold one from an earlier EXPAND in the same
		            // instance, so a cancelled expansion also marks a later load as cancelled.
		            if (this.cancelled || 
		            		(this.loader != null && this.loader.isCancelled()) ||
		            		(this.expander != null && this.expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }  else if (playlist != null) {
		            	if (playlist != null) {
			            	final Intent broadcast = new Intent();
			            	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	// loadedPlaylist is replaced only on success, so a failed load keeps
			            	// the previous playlist.
			            	Audio603716_PlaylistManager.loadedPlaylist = playlist;
			            	broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_PLAYLIST_ID, 
									playlist.id);
			            	// Broadcast to local app
			            	this.broadcaster.sendBroadcast(broadcast);
		            	}
		            	return;
		            } else {
		            	// Tell listeners that the playlist could not be loaded
		            	final Intent broadcast = new Intent();
		            	// The status tells listeners whether the file was STALE, NOT_FOUND or
		            	// ERROR_LOADING.
		            	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// EXTRA_STATUS is whatever loadPlaylist left in this.status.
		            	broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_STATUS, this.status.name());
		            	broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_FILENAME, filename);
		            	
		            	// Broadcast to local app
		            	this.broadcaster.sendBroadcast(broadcast);
		            }
	        	} else {
	        		// A null or empty filename is reported as ERROR_LOADING without a NOT_LOADED
	        		// broadcast.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        		        	
	        	// Copied into a local so that a concurrent setLoadedPlaylist cannot swap the
	        	// playlist partway through.
	        	final Playlist playlist = loadedPlaylist;
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	// The id is captured here so the error broadcasts below can name the playlist even
	        	// when expansion produces nothing.
	        	final String playlistId = playlist.id;
	        	// Each of the four ids defaults to 0, and getStringArray(0) throws
	        	// Resources.NotFoundException, so an expand intent must carry all four.
	        	final int filesResId = 
	        		intent.getIntExtra(Audio603716_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	        	final int titlesResId = 
	        		intent.getIntExtra(Audio603716_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	        	final int descsResId = 
	        		intent.getIntExtra(Audio603716_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	final int trackTypesResId = 
	        		intent.getIntExtra(Audio603716_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        	final String filename = intent.getStringExtra(Audio603716_PlaylistManager.EXTRA_FILENAME);
	        	// A null filename passes this check because "".equals(null) is false; savePlaylist
	        	// then rejects it and reports ERROR_SAVING.
	        	final boolean saveAfterExpanding = !"".equals(filename) &&
	        		intent.getBooleanExtra(Audio603716_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	Playlist newPlaylist = null;
	        	if (this.cancelled) {
	            	// Expansion cancelled before even begins
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
	        	} else if (playlist != null) {
	        		Resources res = getResources();
	        		if (res != null) {
		        		this.expander = 
		        			new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        		if (this.expander != null) {
			        		// The four arrays are passed to expand() side by side.
			        		final String[] filenames = res.getStringArray(filesResId);
			        		final String[] titles = res.getStringArray(titlesResId);
			        		final String[] descriptions = res.getStringArray(descsResId);
			        		final String[] trackTypeNames = res.getStringArray(trackTypesResId);
			        		final Playlist.PlaylistExpander expander = this.expander;
			        		// Copy playlist settings from loaded playlist
			        		expander.repeatMode = playlist.repeatMode;
			        		expander.shuffleMode = playlist.shuffleMode;
			        		expander.options = playlist.options;
			        		expander.flags = playlist.flags;
			        		
			        		newPlaylist = 
			        			expander.expand(filenames, titles, descriptions, 
			        					trackTypeNames).build();
		        		}
	        		}
	        	}
	        	
				// Cancellation during expand() is seen only after it returns, and it takes
				// precedence over any playlist it built.
				if ((this.expander != null) && this.expander.isCancelled()) {
					// Expansion cancelled during its execution
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					// AudioService is told before loadedPlaylist is replaced and the expanded
					// broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);
		        	// Let AudioService know that the loaded playlist has expanded
		    		AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
		            	final Intent broadcast = new Intent();
		            	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Replace loaded playlist with new, expanded one
		            	Audio603716_PlaylistManager.loadedPlaylist = newPlaylist;
		            	broadcast.putExtra(Audio603716_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
		            	// Broadcast to local app
		            	this.broadcaster.sendBroadcast(broadcast);					
					}
					
					// The save then moves the status from EXPANDED to SAVING and on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						// When successfully expanded, optionally save playlist
						savePlaylist(newPlaylist, filename);	
					}
				} else {
					// Otherwise report that expansion did not succeed
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);	        	
	            	broadcastError(null, playlistId);
				}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// A null loadedPlaylist or a missing filename ends as ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	final Playlist playlist = loadedPlaylist;
	        	final String filename = intent.getStringExtra(Audio603716_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Handled in onStartCommand()
	        }
    	}
    } 
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel acts on the current
     * job at once instead of waiting behind it. The cancel intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
  			if (this.loader != null) {
  				// The loader is cancelled by setting its state directly, the same way onDestroy
  				// does it.
  				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			}
  			if (this.expander != null) {
  				this.expander.cancel();
  			}
  			// Use cancel intent to stop service altogether
  			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
