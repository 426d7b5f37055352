/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action. Each step records its progress as a PlaylistStatus,
 * both in a field and in private shared preferences, so the static helpers can query it from any
 * context. Loading reads a file through Playlist.PlaylistLoader and keeps the result in a static
 * field. Expanding builds a fuller playlist from that stored one plus four resource string arrays,
 * and saving writes the stored playlist to a file. Results go out as local broadcasts, and a
 * CANCEL intent is handled in onStartCommand, which runs as soon as the intent arrives, so it can
 * flag a loader or expander already at work.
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

public class Audio603791_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev528355.app506243.";
	/**
	 * Name of the private preferences file whose only key written here is "STATUS", holding the
	 * PlaylistStatus name of the latest step.
	 */
	private static final String PREFS_NAME = PACKAGE + "Audio603791.PlaylistManager";

	/**
	 * Actions matched in onHandleIntent and onStartCommand to choose the work for each incoming
	 * intent.
	 */
	private static final String LOAD = PACKAGE + "Audio603791.PlaylistManager.action" + ".LOAD";
	private static final String SAVE = PACKAGE + "Audio603791.PlaylistManager.action" + ".SAVE";
	private static final String CANCEL = PACKAGE + "Audio603791.PlaylistManager.action" + ".CANCEL";
	private static final String EXPAND = PACKAGE + "Audio603791.PlaylistManager.action" + ".EXPAND";

	private static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra" + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra" + ".MAX_AGE_MILLISECS";

	/**
	 * Resource IDs of four string arrays read in the EXPAND branch and passed together to the
	 * expander; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra" + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra" + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra" + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra" + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance; EXPAND and SAVE both work on
	 * whatever is stored here.
	 */
	private static volatile Playlist loadedPlaylist = null;

	public Audio603791_PlaylistManager() {
		super("Audio603791_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist. Sets MAX_AGE_MILISECS to zero
	 * to prevent file age checks for cached playlists.
	 *
	 * @param context Context used to build the intent
	 * @param filename Name of the playlist file
	 * @return Intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio603791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age passes the maxAgeInMillisecs <= 0 test in loadPlaylist, so the file's
		// timestamp is never checked; without this extra the LOAD branch falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. If maxAgeInMillisecs is positive,
	 * a file that is older than that (or has a timestamp in the future) is
	 * reported as stale and not used. Returns null if an error occurs.
	 *
	 * @param filename Name of the playlist file
	 * @param maxAgeInMillisecs Maximum allowed age of the file in milliseconds
	 * @return Playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age is measured against when loading began, not when it
				// finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, the status is left as it was and null is returned.
				// If it failed without throwing, the status is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Loaded the playlist successfully, but check if it's too old
					long age = now - playlistLoader.timestamp;
					// With a one-day limit of 86,400,000 ms, a file stamped two days ago gives an
					// age of 172,800,000 and is STALE, and one stamped 1,000 ms in the future
					// gives an age of -1,000 and is also STALE.
					if ((maxAgeInMillisecs <= 0) || (age >= 0 && age <= maxAgeInMillisecs)) {
						// Check done, get the playlist
						playlist = playlistLoader.readPlaylist(this);

						// Notify status
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist here, before onHandleIntent
						// stores it and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads and returns the current status of the PlaylistManager
	 *
	 * @param contextWrapper Context used to read the stored status
	 * @return Status of the most recent operation, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws for a name that is not a PlaylistStatus constant; the values written
			// by saveStatusPref are always constant names.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return Prefix shared by this service's actions and broadcasts.
	 */
	public static String getPrefsName() {
		// For example this yields the preferences name followed by a dot, which is the start of
		// every broadcast action string below.
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the loadedPlaylist property with a known good playlist.
	 *
	 * @param playlistData Playlist to keep as the loaded one
	 */
	static void setLoadedPlaylist(Playlist playlistData) {
		loadedPlaylist = playlistData;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast for a null playlist, a null or empty filename,
	 * or an IOException from the write.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Starts as failed so every path that does not reach the successful save falls through to
		// the error report below.
		boolean failedSaving = true;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

					failedSaving = false;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (failedSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts from this instance, and the preference serves
	 * readStatus callers outside it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after a status
				// change already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field at the time of the call, so every caller sets the specific failure
		// status before broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the most recently loaded playlist
	 *
	 * @return Most recent playlist or null if none has been loaded yet.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored preference rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled as the service stops.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// The loader is cancelled by setting its state directly, which loadPlaylist then
				// sees through isCancelled.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day, so only createLoadIntent's
				// explicit zero turns the age check off.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Any cancellation flag, whether from the service, the loader or the expander,
					// turns the result into CANCELLED_LOADING, even if a playlist was read.
					if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Unable to load the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the rest of this branch works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist fullPlaylist = null;
					// A CANCEL that arrived before this intent ran stops the expansion before any
					// resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the stored playlist's id and title, and the
							// lines below copy its other metadata across.
							this.playlistExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.imageUrl = playlist.imageUrl;
								this.playlistExpander.link = playlist.link;
								// The four arrays are passed in the same order as the resource
								// extras above.
								fullPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands while expand runs wins over a finished result:
					// fullPlaylist is discarded and CANCELLED_EXPANDING is reported.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(fullPlaylist);

						if (fullPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist so a later SAVE or EXPAND works on the
							// expanded version.
							loadedPlaylist = fullPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers hear of the
							// expansion before the save result.
							savePlaylist(fullPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND needs a playlist loaded first; with none stored it fails at once
					// without a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Always saves the stored playlist, so the file gets whatever the last LOAD or
				// EXPAND left there.
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when each intent arrives, before the intent is queued for
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
