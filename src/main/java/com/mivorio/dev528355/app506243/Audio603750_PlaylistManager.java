/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. The static currentPlaylist is the shared result, and each
 * step's progress is kept both in the status field and in a private SharedPreferences entry, so
 * other components can poll it through readStatus and its helpers without a running instance.
 * Outcomes go out as local broadcasts: loaded, not loaded, expanded, saved, or error with the
 * status name. CANCEL is caught in onStartCommand, which runs on the main thread, so it can flag
 * work already in progress rather than waiting in the queue behind it.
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

public class Audio603750_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcast;
	/**
	 * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last setStatus value; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so CANCEL and onDestroy on the main thread can
	 * reach the object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;

	public Audio603750_PlaylistManager() {
		super("Audio603750_PlaylistManager");
	}

	public static String getKeyPrefix() {
		return "com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.";
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component and
	 * return UNKNOWN before any status has been stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so the
	 * file loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.LOAD", null, context, Audio603750_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager", Context.MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is set before the loader and expander are touched, so onHandleIntent
				// sees the cancellation even if neither object exists yet.
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; when it reaches onHandleIntent it matches no branch
		// and does nothing.
		return super.onStartCommand(intent, flags, id);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the saver built by savePlaylist, so it is not marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
				// With no extra the default is 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins over a result, so a
					// playlist loaded just before CANCEL is dropped and currentPlaylist keeps its
					// old value.
					boolean cancelled = cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
							bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcast.sendBroadcast(bc);
						}
					} else {
						Intent bc = new Intent();
						bc.setAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
						bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
						localBroadcast.sendBroadcast(bc);
					}
				}
			} else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// partway through.
				final Playlist original = currentPlaylist;
				Playlist playlist = null;
				String oldPlaylistId = null;

				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					oldPlaylistId = original.id;

					final int locationsResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int mediaTypesResId = intent.getIntExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; if the extra is true, savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else {
						if (original != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander goes into the field before expand runs, so a CANCEL
								// arriving meanwhile can reach it through expander.cancel().
								expander = new Playlist.PlaylistExpander(original.id, original.title);
								if (expander != null) {
									String[] locations = res.getStringArray(locationsResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] mediaTypes = res.getStringArray(mediaTypesResId);
									expander.description = original.description;
									expander.image = original.image;
									expander.author = original.author;
									expander.metadata = original.metadata;
									playlist = expander.expand(locations, titles, descriptions, mediaTypes).build();
								}
							}
						}
					}

					// CANCELLED_EXPANDING is only set at this point by the early cancelRequested
					// branch, which has already broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been stored and broadcast above.
					} else if (expander != null && expander.isCancelled()) {
						// must have been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcast.sendBroadcast(bc);
						}

						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns the playlist only when it is FRESH and returns null otherwise, leaving the reason in
	 * the status field. With maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
	 * 90,000,000 > maxAge, so the result is STALE; a timestamp in the future gives a negative age,
	 * which is STALE too. A loader that is cancelled but not failed leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This local variable shadows the field; setStatus is what updates the field.
		PlaylistStatus status;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so slow file access does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
					else {
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * A success returns early; a null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so CANCEL and onDestroy act on this saver rather than on an
			// earlier loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first for onDestroy and broadcastError, then persisted; commit writes
	 * synchronously, so readStatus in other components sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(bc);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name; the filename and playlist
		// id are added only when they are non-null.
		bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bc.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcast.sendBroadcast(bc);
	}
}
