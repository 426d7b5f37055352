/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * instance field and in private shared preferences, so the static helpers can read progress from
 * any context. The loaded or expanded playlist sits in a static field that expansion starts from
 * and that a load only replaces on success. A cancel intent is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander; the worker checks those flags after
 * each step returns.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app506243.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603727_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603727.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	  
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives each service instance and is reachable from the static
     * accessors; volatile because the worker thread writes it and other threads read it.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the last value setStatus persisted; broadcastError and the not-loaded broadcast read
     * it to tell receivers the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and never reset in this class, so once set, each
     * later load or expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio603727_PlaylistManager() {
        super("Audio603727_PlaylistManager");
    }
    
    /**
     * Reads the status written by setStatus and falls back to UNKNOWN when nothing is stored yet;
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING because during a save the loader field holds the saving loader that
		// savePlaylist created. The expander is cancelled whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING &&
			  loader != null && 
				(loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so a cancel reaches a job that
		// is already running instead of waiting in the queue; the intent still goes to super and
		// is queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// The default is one day (24 * 60 * 60 * 1000 = 86,400,000 ms); createLoadIntent
        	// passes 0, which loadPlaylist treats as no age limit.
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        	if (filename != null && !"".equals(filename)) {
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		// Checked after loading returns, so a cancel that arrived during the load discards
        		// even a playlist that was read successfully. An expander from an earlier
        		// cancelled expand also makes this true.
        		if (cancelled 
        		    || (loader != null && loader.isCancelled())
        		    || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		if (playlist != null) {
        			if (playlist != null) {
        				Intent newIntent = new Intent();
        				newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// currentPlaylist changes only here on the load path, so a stale, missing
        				// or failed load keeps the previous playlist.
        				currentPlaylist = playlist;
        				newIntent.putExtra(EXTRA_FILENAME, filename);
        				newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(newIntent);
        			}
        		}
        		else {
        			Intent newIntent = new Intent();
        			newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status tells receivers why loading failed, for example STALE, NOT_FOUND
            		// or ERROR_LOADING.
            		newIntent.putExtra(EXTRA_STATUS, status.name());
            		newIntent.putExtra(EXTRA_FILENAME, filename);
       			 broadcastManager.sendBroadcast(newIntent);
        		}
        	}
        	else {
        		// A missing or empty filename counts as ERROR_LOADING; broadcastError leaves out a
        		// null filename.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        } 
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion starts from whatever the last load, expand or setCurrentPlaylist stored;
        	// with nothing stored it fails at once with ERROR_EXPANDING and no playlist id.
        	Playlist nonExpandedPlaylist = currentPlaylist;
        	if (nonExpandedPlaylist != null) {
        		String playlistId = nonExpandedPlaylist.id;
        		// Each resource id defaults to 0 when its extra is absent, so the caller must
        		// supply all four arrays.
        		final int filesResId = intent.getIntExtra(Audio603727_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(Audio603727_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(Audio603727_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(Audio603727_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(Audio603727_PlaylistManager.EXTRA_FILENAME);
        		// A null filename passes the empty check here. If saving is requested,
        		// savePlaylist then rejects the null name and the final status becomes
        		// ERROR_SAVING instead of EXPANDED.
        		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio603727_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist expandedPlaylist = null;
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, nonExpandedPlaylist.id);
        			return;
        		}
        		else if (nonExpandedPlaylist != null) {
        			Resources res = getResources();
        			if (res != null) {
        				expander = new PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.title);
        				if (expander != null) {
        					String [] files = res.getStringArray(filesResId);
        					String [] titles = res.getStringArray(titlesResId);
        					String [] descriptions = res.getStringArray(descriptionsResId);
        					String [] trackTypes = res.getStringArray(trackTypesResId);
        					expander.description = nonExpandedPlaylist.description;
        					expander.imageUrl = nonExpandedPlaylist.imageUrl;
        					expander.author = nonExpandedPlaylist.author;
        					expander.link = nonExpandedPlaylist.link;;
        					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();   
        				}
        			}
        		}
        		// Checked after expand returns, because onStartCommand and onDestroy call
        		// expander.cancel while expand may still be running.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
        		// Order: status becomes EXPANDED, AudioService is notified, currentPlaylist is
        		// replaced and the broadcast goes out, and only then the optional save runs, which
        		// moves the status on to SAVING and then SAVED or ERROR_SAVING.
        		if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// Notified with the expanded playlist before currentPlaylist is replaced by it.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
        			if (expandedPlaylist != null) {
        				Intent newIntent = new Intent();
        				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = expandedPlaylist;
        				newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				broadcastManager.sendBroadcast(newIntent);
        			}
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, filename);
        			}
        		}
        		else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
        		}
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        }      
        else if (ACTION_SAVE.equals(action)) {
        	// Saves currentPlaylist as it stands; with no playlist or no filename, savePlaylist
        	// reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	/**
	 * Replaces the loader field so a cancel reaches this load, runs load, and reads the full
	 * playlist only when the loader is neither cancelled nor failed and its timestamp is within
	 * maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		if (loader != null) {
			try
			{
				// The time is taken before load, so the age is measured from the start of the
				// request and excludes the time spent loading.
				long currentTimeMillis = System.currentTimeMillis();
				Playlist playlist = null;
				loader.load(this, filename);
				final boolean loaderCancelled = loader.isCancelled();
				final boolean failed = loader.hasFailed();
				if (!loaderCancelled && !failed) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less disables the check, and a timestamp in the
					// future (negative age) also counts as stale. Example: with a limit of
					// 86,400,000 and a timestamp 90,000,000 ms before the start, the age exceeds
					// the limit, so the status is STALE and null is returned.
					if (maxAgeMillis > 0 
					     && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Null when the loader was cancelled or failed without throwing. After a cancel the
				// status is left unchanged.
				return playlist;
			}	
			catch (FileNotFoundException e)
			{
				// Reported apart from other read errors; this catch must stay before the
				// IOException one, because FileNotFoundException is a subclass and the later catch
				// would otherwise make it unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Missing input or an IOException ends in ERROR_SAVING plus an error broadcast; success sets
	 * SAVED, sends the saved broadcast and returns early. The loader field is replaced by one that
	 * wraps the playlist, which is why onDestroy leaves the loader alone while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
			   && filename != null
			   && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is written through with commit, which writes synchronously, so getStatus called
	 * from another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);	
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}		
	}	
	

	/**
	 * Reads the status field, so each caller sets the failure status first; filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load started with this
	 * intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent newIntent = new Intent(Audio603727_PlaylistManager.ACTION_LOAD, null, context, Audio603727_PlaylistManager.class);
	    newIntent.putExtra(Audio603727_PlaylistManager.EXTRA_FILENAME, filename);
	    newIntent.putExtra(Audio603727_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return newIntent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
