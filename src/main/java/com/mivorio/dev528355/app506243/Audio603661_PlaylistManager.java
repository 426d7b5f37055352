/*
 * Loads a playlist from a named file, expands the in-memory current playlist with tracks listed in
 * string-array resources, or saves the current playlist to a file. Each of these runs as a queued
 * action on the IntentService worker thread in onHandleIntent. Results go out as local broadcasts
 * carrying the filename, playlist id and status name. Every status change is also written to
 * SharedPreferences, so other components can query progress through the static readStatus helpers.
 * The static currentPlaylist is shared state: a successful load or expand replaces it, and save
 * and expand read it.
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

public class Audio603661_PlaylistManager extends IntentService {
	/** Manages loading, expanding, and saving playlists. */

	// *********************** Actions ************************

	private static final String ACTION_LOAD =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.action.SAVE";
	/**
	 * Unlike the other actions, cancel takes effect in onStartCommand on the calling thread, while
	 * queued work may still be running on the worker thread.
	 */
	private static final String ACTION_CANCEL =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.action.CANCEL";

	// *********************** Broadcasts ***********************

	private static final String BCAST_PLAYLIST_LOADED =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell
	 * why nothing was loaded.
	 */
	private static final String BCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Every sender calls setStatus just before broadcasting, so the status extra names the failing
	 * or cancelled stage.
	 */
	private static final String BCAST_ERROR =
			"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.broadcast.ERROR";

	// ************************ Extras **************************

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent falls back to one day (1000*60*60*24 = 86,400,000
	 * ms), while buildLoadIntent always sends 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS  =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Package-visible so receivers of the loaded, expanded and error broadcasts can read the
	 * playlist id.
	 */
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// *************************** Data ****************************

	private static volatile Playlist currentPlaylist = null; // Current playlist in memory

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set when a cancel request arrives; checked while loading and expanding.
	private volatile boolean cancelled = false; 

	/**
	 * Set in onCreate; every broadcast sent from onHandleIntent and its helpers goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio603661_PlaylistManager() {
		super("Audio603661_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component with a context, without a
	 * reference to this service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app506243.Audio603661.PlaylistManager.";
	}
	
	/**
	 * Returns an explicit intent for this service; the zero max age makes loadPlaylist skip the
	 * freshness check and accept a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603661_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age of zero means always load i.e. do not check age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the preferences name and the "STATUS"
	 * key match the ones putStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Saving also works through the loader field, so the SAVING check keeps an in-progress write
	 * from being marked cancelled; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel pending or running operations, except a save in progress
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A cancel intent still goes to super, so it is also queued and reaches onHandleIntent as a
	 * no-op. The cancelled flag is never reset, so later load or expand requests handled by this
	 * instance are reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// Call IntentService superclass to allow processing of normal intents
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the extra missing, a file saved two days ago is older than
				// 86,400,000 ms and is reported as STALE.
				long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);	
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel request is dropped and reported as an error
					// broadcast.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The current playlist is used as the source
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null; // expanded playlist
				// Works on a local snapshot so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				Playlist srcPlaylist = currentPlaylist;
				String srcId;
				if (srcPlaylist != null) {
					srcId = srcPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// String array resources holding the tracks to add
				int files_resid = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_resid = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_resid = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypes_resid = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					(!"".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checks the cancel flag before any resources are read or an expander is created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else if (srcPlaylist != null) {
					// Look up string arrays via resource ids
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so onStartCommand and onDestroy can
						// cancel it while expand runs.
						this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(files_resid);
							String[] titles = res.getStringArray(titles_resid);
							String[] descriptions = res.getStringArray(descriptions_resid);
							String[] trackTypes = res.getStringArray(trackTypes_resid);
							// Copy the source playlist's defaults to the expander
							expander.artist = srcPlaylist.artist;
							expander.artwork = srcPlaylist.artwork;
							expander.album = srcPlaylist.album;
							expander.description = srcPlaylist.description;
							// The four arrays are passed to expand by position, one element per
							// track.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// As with loading, cancellation wins over a built result, so a finished playlist
				// is discarded if the expander was cancelled.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Return on cancel
					broadcastError(null, srcId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
						// playlist, not the source.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// Only save if saving after expanding flag is true and everything ok so far
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or overwrites it with ERROR_SAVING when there is
				// no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled from onStartCommand
			}
		}
	}

	/**
	 * Reports ERROR_SAVING, without touching any file, for a null playlist or a null or empty
	 * filename. The new loader is kept in the loader field, and onDestroy leaves it alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns null unless the file loads, isn't cancelled or failed, and passes the age check; in
	 * each null case the status says why. The time is taken before load so time spent reading does
	 * not add to the age. Example: maxAge 86,400,000 and a timestamp one hour back give an age of
	 * 3,600,000, so the result is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					setStatus(loader.isCancelled() ?
							PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Check age of playlist
					long age = now - loader.timestamp;
					// A max age of zero or less turns the freshness check off.
					if (maxAgeMilliSecs > 0) {
						// A negative age counts as stale
						if ((age >= 0) && (age <= maxAgeMilliSecs)) {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException exception) {
				// Caught before IOException because it is a subclass; it yields the separate
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once
	 * setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev528355.app506243.Audio603661.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status); // Also store in shared preferences for other components
	}
	
	private void broadcastSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);			
	}
	
	/**
	 * Reads the status field, so the caller must set the status first; every call site in this
	 * class does so just before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);			
	}
}
