/*
 * Background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on the IntentService worker thread. A load reads a playlist file through a
 * PlaylistLoader and keeps it only if the file is new enough. An expand builds a full playlist
 * from the current one plus four string-array resources, and can then go on to a save. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static is… helpers, and results go out as local broadcasts. A cancel intent is
 * caught in onStartCommand on the main thread, which marks the active loader or expander cancelled
 * before the queued work checks its flags.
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

public class Audio603752_PlaylistManager extends IntentService {
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603752.PlaylistManager";

	public static final String PREF_STATUS_LABEL = "STATUS";

	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist outlives a single service instance; load and expand replace it, and
	 * the static getter and setter let other code read or set it directly.
	 */
	private static volatile Playlist currPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so afterwards every load and expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio603752_PlaylistManager() {
		super("Audio603752_PlaylistManager");
	}

	/**
	 * A max age of zero makes loadPlaylist skip the age check, so the file is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio603752_PlaylistManager.ACTION_LOAD, null, context, Audio603752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the parsed playlist only if the load succeeded and the file is within maxAgeMillis;
	 * otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING, or unchanged if the
	 * loader was cancelled. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before the
	 * start gives STALE, as does a negative age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// load playlist from file, if it is new enough
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (playlistLoader != null) {
			try {
		    	// The age is taken from before the read, so time spent loading does not count
		    	// against the file.
		    	long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, pl stays null and the status is left as the caller
				// set it. If it failed, the status is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = loadStartTime - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						pl = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Falls back to UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio603752_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_LABEL)) {
			String statStr = prefs.getString(PREF_STATUS_LABEL, PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(statStr);
		}
		return stat;
	}

	/**
	 * Appends a dot to the preference name, while this service's own reads and writes use
	 * PREFS_NAME without it.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currPlaylist = pl;
	}
	
	/**
	 * On success the status ends at SAVED and a saved broadcast is sent; a null playlist, a null
	 * or empty filename, or an IOException ends at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);		
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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

	/**
	 * Keeps the field and the preference in step, because the static status queries read only
	 * preferences.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatusPref(PREF_STATUS_LABEL, stat);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast, which matters to callers of readStatus.
	 */
	private void saveStatusPref(String prefLabel, PlaylistStatus stat) {
		SharedPreferences prefs = this.getSharedPreferences(Audio603752_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefLabel, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell what failed; filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// notify rest of app
		Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
    	intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currPlaylist;
	}

	/**
	 * These read preferences rather than the field, so any component can call them without holding
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);	
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// an active expander is cancelled.
		boolean canCancelLoader = status != PlaylistStatus.SAVING;
		if (canCancelLoader && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status is LOADING first, then becomes the outcome set by loadPlaylist, or
			// CANCELLED_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a successful read: if any flag shows a cancel, the
					// loaded playlist is dropped and CANCELLED_LOADING is reported.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// notify rest of app
						if (pl != null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load that was
							// not cancelled.
							currPlaylist = pl;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bintent);
						} else {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}
				}
			} else if (Audio603752_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one's id, title, description, artwork,
				// author and category, plus four string arrays looked up by resource ids from the
				// intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Audio603752_PlaylistManager.currPlaylist;
				if (pl != null) {
					String plId = pl.id;
					// Each of the four ids must be supplied; a missing extra yields 0, for which
					// getStringArray throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test and is rejected later by savePlaylist
					// with ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// check if cancelled before expanding
					if (cancelled) {
						// reported as cancelled below
						pl = null;
					} else {
						// really instantiate playlist
						if (pl != null) {
							Resources r = this.getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null) {
									String[] files = r.getStringArray(filesId);
									String[] titles = r.getStringArray(titlesId);
									String[] descriptions = r.getStringArray(descriptionsId);
									String[] trackTypes = r.getStringArray(trackTypesId);
									expander.description = pl.description;
									expander.artwork = pl.artwork;
									expander.author = pl.author;
									expander.category = pl.category;
									pl = expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									pl = null;
								}
							} else {
								pl = null;
							}
						}
					}
					// Checked after expand, so a cancel that arrives during expansion discards the
					// built playlist and reports CANCELLED_EXPANDING.
					if (!cancelled && (expander == null || !expander.isCancelled())) {
						// notify AudioService on successful expansion
						if (pl != null) {
							// Order of steps: status EXPANDED, AudioService notified, shared
							// playlist replaced and broadcast, then the optional save moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pl);
							// notify rest of app
							if (pl != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currPlaylist = pl;
								bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(bintent);
							}
							if (doSave) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// There is no current playlist, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio603752_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio603752_PlaylistManager.currPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it takes effect while a load
			// or expand is still running; the cancel intent is still passed to super and reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels a loader or expander that is
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
