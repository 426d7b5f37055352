/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports outcomes through local broadcasts. Each step records a
 * PlaylistStatus both in mStatus and in shared preferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded
 * playlist becomes the static current playlist, which later EXPAND and SAVE requests read, so they
 * need an earlier successful LOAD or a setCurrentPlaylist call. Cancellation arrives in
 * onStartCommand on the main thread: it sets mCancelled and cancels the active loader or expander,
 * and the worker checks for this after each step.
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

public class Audio603724_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance between requests; LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * it into EXTRA_STATUS, so a status must be set before broadcasting.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read by the worker. Nothing clears it, so
	 * for the rest of this instance's life every LOAD or EXPAND reports as cancelled.
	 */
	private volatile boolean        mCancelled;

	private LocalBroadcastManager   mBroadcastManager;

	/**
	 * Each load, save or expand replaces these; they are kept so the main thread can cancel
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader   mLoader;
	private volatile Playlist.PlaylistExpander mExpander;

	public Audio603724_PlaylistManager() {
		super("Audio603724_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone, so destroying the service does not mark a save
		// under way as cancelled; a load under way is.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
			if (mLoader.isPending() || mLoader.isRunning()) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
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

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24 hours (86,400,000 ms); a value of 0 or less turns
				// the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// The result is only reported if no cancel was seen: the flag, a cancelled
					// loader, or a still-cancelled expander left over from an earlier EXPAND in
					// this instance.
					if (!mCancelled && (mLoader == null || !mLoader.isCancelled()) && (mExpander == null || !mExpander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								setCurrentPlaylist(p);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								mBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS tells why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING, and no load is
					// tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					String playlistId = p.id;
					int defaultValue = 0;
					// Each id defaults to 0, which is never a valid resource id, so a missing
					// extra makes getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultValue);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultValue);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultValue);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultValue);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; with the flag set, savePlaylist(p, null)
					// then ends in ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							mExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (mExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playlist-level fields carry over from the current playlist; only
								// the track lists come from the resource arrays.
								mExpander.settings = p.settings;
								mExpander.metadata = p.metadata;
								mExpander.options = p.options;
								mExpander.link = p.link;
								expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked first, because a cancel from onStartCommand can stop expand partway
					// through, and any playlist it built is then discarded.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first
							// and then SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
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
				// If no playlist is loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// even while the worker is busy; the queued CANCEL intent is later ignored by
			// onHandleIntent.
			boolean cancel = ACTION_CANCEL.equals(intent.getAction());
			if (cancel) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		// The base class queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		putStatus(STATUS_PREFS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the stored status is on
				// disk before setStatus returns.
				edit.commit();
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces mLoader, so a cancel during the save reaches this loader, although
			// onDestroy skips it while SAVING.
			mLoader = new Playlist.PlaylistLoader(p);
			if (mLoader != null) {
				try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error tail; a null playlist, a null or empty
					// filename, or an IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id extras are added only when non-null; EXPAND errors pass the id,
	 * while load and save errors pass the filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}


	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;

		// Returns null in every case but a fresh load, and the status it sets tells callers why:
		// STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no status, so the status stays
		// LOADING.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					// Age of the stored data when loading began. With the 86,400,000 ms default,
					// data saved 2 hours earlier gives 7,200,000 and is FRESH; data saved 25 hours
					// earlier gives 90,000,000 and is STALE. A timestamp in the future makes the
					// value negative, which is also STALE unless the check is off.
					long elapsed = startTime - mLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
						p = mLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;

	}

	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.";
	}

	public static final String   PREFS_NAME              = "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager";
	public static final String   STATUS_PREFS_KEY        = "STATUS";

	public static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a fixed prefix of their own, not getActionPrefix, so they differ from the
	 * action and broadcast names.
	 */
	public static final String EXTRA_FILENAME               = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                 = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                 = getActionPrefix() + "broadcast.ERROR";

	/**
	 * 86,400,000 fits in an int, so the int product does not overflow before it is widened to
	 * long.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

	/**
	 * Also true while EXPANDING, so callers treat expansion as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			// Returns UNKNOWN when no status is stored; a stored name that is not a PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603724_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age loads as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
