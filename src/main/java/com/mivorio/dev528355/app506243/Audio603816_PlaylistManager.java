/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current placeholder playlist from resource string arrays, and saving the current
 * playlist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static is... helpers without
 * binding to the service. Results go out as local broadcasts; the static currentPlaylist is set
 * when a load or expand succeeds, and later expand and save jobs read it. Cancel requests are
 * handled on the main thread in onStartCommand, so they take effect while a job is still running.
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

public class Audio603816_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev528355.app506243";
	private static final String TAG = "PlaylistManager";
	/**
	 * Name of the private preferences file that holds only the STATUS entry written by setStatus.
	 */
	private static final String PREFS_NAME = PACKAGE + ".Audio603816.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE + ".Audio603816." + TAG + "." ;
	private static final String BROADCAST_PREFIX = PACKAGE + ".Audio603816." + TAG +  
		".broadcast.";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 86,400,000 ms; used as the maximum playlist age when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = PACKAGE + "." + TAG + ".extra.FILENAME";
	public static final String EXTRA_STATUS = PACKAGE + "." + TAG + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PACKAGE + "." + TAG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + "." + TAG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + "." + TAG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + TAG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		PACKAGE + "." + TAG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		PACKAGE + "." + TAG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PACKAGE + "." + TAG + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set from the main thread by a cancel request and checked on the worker thread after load and
	 * before expand, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a service instance; expand reads it as the placeholder and save writes
	 * it out.
	 */
	private static volatile Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, so callers never get null.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each of these helpers reads the persisted status, not the instance field, so it works from
	 * any context without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so the file is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio603816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio603816_PlaylistManager() {
		super("Audio603816_PlaylistManager");
	}

	/**
	 * A cancel intent is acted on here, before it is queued, because onHandleIntent would only see
	 * it after the running job ends. The loader and expander are flagged so the running job
	 * notices, and the intent is still passed on, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save reuses the loader field, so while the status is SAVING the loader is left alone; only
	 * a pending or running load is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
			loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * All branches run on the single worker thread, so load, expand and save never overlap within
	 * one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) { // load the playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent sends 0 to skip the check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
			// Null or empty name is reported as ERROR_LOADING with an error broadcast that has no
			// filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// If the job, the loader or the expander was cancelled, the result is dropped and
				// reported as CANCELLED_LOADING.
				if (!cancelled &&(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
					if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else {
						// A null playlist that was not cancelled carries the status set in
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
						// can tell why.
						final Intent notLoadedIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} // LOAD
		else if (ACTION_EXPAND.equals(action)) { // expand into playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Copied to a local so a concurrent setCurrentPlaylist cannot swap it out during the
			// expansion.
			final Playlist placeholder = currentPlaylist;
			if (placeholder != null) {
				final String placeholderId = placeholder.id;
				// Missing resource IDs default to 0 and are passed straight to getStringArray.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final boolean save;
				{
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save; a null filename with the flag set still
					// attempts it, and savePlaylist then reports ERROR_SAVING.
					save = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
					
				// A cancel that arrived before expansion started ends the job without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, placeholder.id);
					return;
				}
				else if (placeholder != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(placeholder.id,
							placeholder.title);
						if (expander != null) {
							final String[] urls = res.getStringArray(filesId);
							final String [] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							// The expander keeps the placeholder's link, metadata, description and
							// category before expand gets the resource arrays.
							expander.link = placeholder.link;
							expander.metadata = placeholder.metadata;
							expander.description = placeholder.description;
							expander.category = placeholder.category;
							playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled during build is treated as cancelled, even when a playlist
				// was built.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, placeholderId);
				}
				else if (playlist != null) {
					// AudioService gets the playlist before the broadcast replaces
					// currentPlaylist, and a requested save runs last, moving the status from
					// EXPANDED to SAVING and then SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the built playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
						broadcastPlaylistExpanded(playlist);
					if (save)
						savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, placeholderId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} // EXPAND
		else if (ACTION_SAVE.equals(action)) { // save the playlist
			// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
			// playlist or no filename.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist,  filename);
		} // SAVE
		else if (ACTION_CANCEL.equals(action)) { // cancel, handled in onStartCommand
		} // CANCEL
	} // onHandleIntent

	/**
	 * Replaces the loader field so cancel and onDestroy act on this load. If the loader was
	 * cancelled without failing, the status stays LOADING and null is returned; the caller then
	 * reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with the one-day default and a timestamp two days old, age exceeds
					// 86,400,000 and the status is STALE with no playlist; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException x) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Used by both the save and the expand-then-save paths; a successful save sends
	 * PLAYLIST_SAVED, and any failure sends an error broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Putting the saving loader in the field is what lets onDestroy, which checks for
			// SAVING, leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Updates the in-memory status and the persisted copy together, so the broadcasts and the
	 * static readers agree.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void putStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current field, so callers must call setStatus before
		// broadcasting an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent loadedIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the loaded
			// playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent expandedIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the placeholder with the expanded playlist before receivers are told.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}

}
