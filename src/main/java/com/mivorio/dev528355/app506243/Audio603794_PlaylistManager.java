/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the status name, file path or playlist
 * id. A load parks its result in the static loadedPlaylist, which a later expand reads and
 * replaces and a save writes, so a load (or setLoadedPlaylist) must come before either. Every
 * status change is mirrored into private SharedPreferences so other components can poll it through
 * readStatus and the static is-helpers. A cancel request is caught in onStartCommand on the
 * caller's thread, where it flags the shared loader and expander while the worker may still be
 * busy.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio603794_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built from this prefix; the extra keys are spelled out
	 * separately and do not use it.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev528355.app506243.Audio603794.PlaylistManager.";
	
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Sent through startService like the other actions, but acted on in onStartCommand rather than
	 * as queued work.
	 */
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	
	/**
	 * Long extra: 0 or less accepts a stored playlist of any age, and when the extra is absent a
	 * load allows one day (86,400,000 ms).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name, so it must be set
	 * before each broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into
	 * whichever loader or expander the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set it stays set for this instance, so any later load or expand handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio603794_PlaylistManager() {
		super("Audio603794_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Builds a load request with a maximum age of 0, which makes loadPlaylist accept the stored
	 * copy however old it is.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603794_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// 3600000 * 24 is one day in milliseconds; the product, 86,400,000, fits in an int
				// before it is widened to long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600000 * 24);
				if (filePath != null && !"".equals(filePath)) {
					final Playlist loadedList = loadPlaylist(filePath, maxAgeMillisecs);
					// A cancel can arrive mid-load, so the flag and both workers are checked after
					// loadPlaylist returns; any one of them cancelled turns the outcome into
					// CANCELLED_LOADING with an error broadcast.
					if (!cancelled && (store == null || !store.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (loadedList != null) {
							if (loadedList != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getLoadedPlaylist already see the new list.
								loadedPlaylist = loadedList;
								resultIntent.putExtra(EXTRA_FILENAME, filePath);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedList.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel; the status
							// name, such as STALE or NOT_FOUND, tells receivers why.
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(resultIntent);						
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				} else {
					// A null or empty path never touches storage and fails at once.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalList = loadedPlaylist;
				if (originalList != null) {
					final String playlistId = originalList.id;
					// Each id must name a string array resource; the four arrays are read together
					// and handed to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty path turns the save off; a missing path leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedList = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalList.id);
						return;
					} else if (originalList != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(originalList.id, originalList.title);
							if (expander != null) {
								final String[] trackFilenames = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carry the original playlist's properties over to the expanded one
								expander.title = originalList.title;
								expander.artist = originalList.artist;
								expander.description = originalList.description;
								expander.album = originalList.album;
								
								expandedList = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes)
								.build();
							}
						}
					}
					// Checked before the result because a cancel from onStartCommand may stop the
					// expander midway; a cancelled expansion is not published even if it built a
					// list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);
						if (expandedList != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a following ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = expandedList;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedList, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist currently holds; with nothing loaded this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	

	/**
	 * Returns null when open is cancelled or fails; a cancel leaves the status at LOADING, a
	 * failure sets NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist loadedList = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				final long now = System.currentTimeMillis();
				store.load(this, filePath);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Age is measured from the time taken before load. Example: with the one-day
					// default, a copy stamped 2 hours earlier has age 7,200,000 and is FRESH; a
					// timestamp later than now gives a negative age and is STALE unless the
					// maximum is 0 or less.
					final long age = now - store.timestamp;
					// A non-positive maximum age accepts the stored playlist regardless of its age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						loadedList = store.readPlaylist(Audio603794_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedList);
					} else {
						// A stale copy is not read; the caller gets null and broadcasts NOT_LOADED
						// with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedList;
	}

	/**
	 * Every path that does not return after saving (null list, null or empty path, or an
	 * IOException) falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist list, String filePath) {
		if (list != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared store with a loader wrapping the list; onDestroy leaves it
			// running while the status is SAVING.
			store = new Playlist.PlaylistLoader(list);
			if (store != null) {
				try {
					store.save(Audio603794_PlaylistManager.this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus from another component after this returns
		// sees the new value.
		putStatus(STATUS_KEY, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603794.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// Only putStatus writes this key, always with an enum name, so valueOf maps it
				// back; a missing key yields UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603794.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filePath, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers set the specific error or cancel status before
		// calling this.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);						
	}

	private void broadcastSaved(String filePath) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(resultIntent);						
	}		
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker, so the flags are raised here instead of waiting in the queue; the cancel
				// intent still goes to super and is later handled as a no-op.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// An in-flight save is left alone; only a running or pending load or expansion is
		// cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Static so it outlives each service instance and can be read or set by other classes between
	 * requests.
	 */
	private static volatile Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist list) {
		loadedPlaylist = list;
	}



}
