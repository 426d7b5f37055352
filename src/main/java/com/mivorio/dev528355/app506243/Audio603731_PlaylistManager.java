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
 * An {@link IntentService} subclass that loads, expands and saves playlists in a
 * background thread and reports the results through local broadcasts.<br/>
 * The last status is also stored in shared preferences so that other components can
 * query it.
 */
public class Audio603731_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.ERROR";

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
	 * The name of the prefs file that stores the status of this service
	 */
	private static final String MY_PREFS = "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager";

	/**
	 * The key holding the last status in the prefs of this class
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Default age of a playlist file before it is regarded as stale.
	 */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it is shared by every instance of this service and by its callers. LOAD and
	 * EXPAND set it, and SAVE writes it to disk.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Set when a CANCEL action arrives
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current status of this service
	 */
	private volatile PlaylistStatus status;

	/**
	 * Constructor: sets status to UNKNOWN.
	 */
	public Audio603731_PlaylistManager() {
		super("Audio603731_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the common start of every ACTION_ and BROADCAST_ string, so receivers can match them
	 * by prefix. The EXTRA_ keys use a different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.";
	}

	/**
	 * Create a LOAD intent for the given file, accepting a playlist file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent toReturn = new Intent(ACTION_LOAD, null, ctx, Audio603731_PlaylistManager.class);
		toReturn.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylistFile, which only tests ages
		// when the limit is above 0. Without this extra, onHandleIntent falls back to the 24-hour
		// default.
		toReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return toReturn;
	}

	/**
	 * Get the status stored in the preferences.
	 * 
	 * @return the last remembered status, or UNKNOWN.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS)) {
				// Holds UNKNOWN until a status has been stored. A stored string that is not an
				// enum constant name makes valueOf throw.
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getSavedStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getSavedStatus(ctx);
		// EXPANDING also counts as loading and as saving, because an expand may be followed by a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getSavedStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist to set as current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio603731_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Load a playlist file. A positive maxAgeMillis rejects files older than that as stale.
	 * 
	 * @return the loaded playlist, or null if nothing was loaded
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// Kept in a field so that onStartCommand and onDestroy can cancel a read that is in
		// progress.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		Playlist p = null;
		if (currentLoader != null) {
			PlaylistStatus failure;
			try {
				// The time is taken before reading, so the age is measured from when the load
				// began. Example: with a limit of 86,400,000 ms and a file stamped 25 h earlier,
				// the age is 90,000,000, so the result is STALE and null is returned. A timestamp
				// in the future gives a negative age and is also STALE.
				final long rightNow = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled read returns null without changing the status, so the status stays
				// LOADING. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = rightNow - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			} catch (FileNotFoundException e) {
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return p;
	}

	/**
	 * Set the status of this object and remember it in the preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference(STATUS, status);
	}

	private void savePreference(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so getSavedStatus in other components sees the new
				// value at once.
				e.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
		// CANCEL is handled here so it reaches the running job instead of waiting in the queue
		// behind it. The cancelled flag stays set for the rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				// A null filename gives an error broadcast without a filename extra. An empty
				// filename is sent as "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loaded = loadPlaylistFile(filename, maxAge);
					// Any of the three cancel sources counts. A NOT_LOADED broadcast carries the
					// status: STALE, NOT_FOUND or ERROR_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							// load done: tell them.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers can read it through
							// getCurrentPlaylist.
							Audio603731_PlaylistManager.currentPlaylist = loaded;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND always works on the current playlist. If there is none, it ends in
				// ERROR_EXPANDING with no extras.
				Playlist loaded = currentPlaylist;
				if (loaded != null) {
					final String playlistId = loaded.id;
					boolean saveAfter = false;
					// The four resource ids default to 0, so callers must supply valid array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfter = true;
					}

					Playlist completed = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if (loaded != null) {
						final Resources r = this.getResources();

						if (r != null) {
							expander =
								new Playlist.PlaylistExpander(loaded.id, loaded.title);
							if (expander != null) {
								String[] files =
									r.getStringArray(filesResId);
								String[] titles =
									r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander currentExpander = expander;
								// Copied from the loaded playlist so that the expanded one keeps
								// its options, flags, settings and metadata.
								currentExpander.options =
									loaded.options;
								currentExpander.flags =
									loaded.flags;
								currentExpander.settings =
									loaded.settings;
								currentExpander.metadata =
									loaded.metadata;
								completed =
									currentExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancel during build reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (completed != null) {
						// expanding done
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(completed);
						Intent i = new Intent();
						i.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = completed;
						i.putExtra(
							EXTRA_PLAYLIST_ID,
							completed.id);
						broadcastManager.sendBroadcast(i);
						// The save happens after the EXPANDED broadcast, so its SAVED or error
						// broadcast always comes second.
						if (saveAfter) {
							savePlaylist(completed, saveToFilename);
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
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Save the playlist to disk under the specified file.
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach the write. onDestroy does not cancel it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast that save has completed
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param filename
	 */
	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast the current status as an error; filename and playlist ID are added
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set it first.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read or write is cancelled on destroy unless a save is running, which is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
