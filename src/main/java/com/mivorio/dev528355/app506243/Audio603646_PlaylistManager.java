/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Each stage is written to shared preferences through
 * setStatus, so the static getStatus, isLoading, isExpanding and isSaving can answer from any
 * context, even when the service is not running. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save actions read, so one of them needs an earlier
 * load or setCurrentPlaylist. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. CANCEL
 * is handled in onStartCommand, which sets flags on the loader and expander while the worker may
 * still be busy.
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

public class Audio603646_PlaylistManager extends IntentService{

	/**
	 * Preferences file that holds the single "STATUS" key, written by saveStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager";

	/**
	 * Actions handled by onHandleIntent; CANCEL only has effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts; each carries CATEGORY_DEFAULT and some of the extras below.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Memory copy of the persisted status, which sendError and the NOT_LOADED broadcast report; it
	 * is volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save; onStartCommand and onDestroy reach it from the main thread
	 * to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled; // playlist loading and/or expansions cancelled?
	/**
	 * Static, so the playlist outlives this instance; an IntentService stops itself once its queue
	 * is empty.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio603646_PlaylistManager() {
		super("Audio603646_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603646_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 --> don't worry about age of file
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. In the cancelled case the status stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// The status stays LOADING while this runs; each branch below moves it to a final value.
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Read before load, so the time spent loading is not added to the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long timePlaylistProcessed = storage.timestamp; 
					long age = now - timePlaylistProcessed;
					// Example: with a max of one day (86,400,000 ms) and a playlist processed two
					// days ago, age is 172,800,000, which exceeds the max, so the result is STALE
					// and null. A negative age (timestamp in the future) also counts as stale
					// unless maxAgeMilliSecs is 0 or less.
					if (maxAgeMilliSecs <= 0
						|| (age >= 0 && age <= maxAgeMilliSecs)) {
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String statusKey = "STATUS";
			if (prefs.contains(statusKey)) {
				String name = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev528355.app506243.Audio603646.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast, as an IOException does. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		sendError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the static status queries see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus("STATUS", status);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();  
		intent.setAction(BROADCAST_PLAYLIST_SAVED);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status name to tell which stage failed; the filename and id are
	 * added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone; otherwise a pending or running loader is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
				Long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand, or a cancelled loader or expander, leads to
					// CANCELLED_LOADING. Even a playlist that loadPlaylist returned is then
					// neither stored nor broadcast.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent done = new Intent();  
								done.setAction(BROADCAST_PLAYLIST_LOADED);  
								done.addCategory(Intent.CATEGORY_DEFAULT);  
								// Only a successful load replaces currentPlaylist; a stale or
								// missing file leaves the previous one.
								currentPlaylist = result;
								done.putExtra(EXTRA_FILENAME, filename);
								done.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(done);
							}
						} else {
							// Reports the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent notLoaded = new Intent();  
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);  
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A null current playlist ends in ERROR_EXPANDING with no id in the error
				// broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist result = null;
					// These are string-array resource ids. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int fileIdsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final  int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a non-empty filename. A null
					// filename still passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveExpanded = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// The expander takes the id and title, then copies the remaining
							// metadata. It builds the result from the four parallel arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileIds = r.getStringArray(fileIdsId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								result = expander.expand(fileIds, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if a result was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist; currentPlaylist is replaced
						// only below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent expanded = new Intent();  
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);  
							expanded.addCategory(Intent.CATEGORY_DEFAULT);  
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							currentPlaylist = result;
							expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// Runs in the same worker call; the status then moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveExpanded) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at the time this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flag, startId);
	}
}
