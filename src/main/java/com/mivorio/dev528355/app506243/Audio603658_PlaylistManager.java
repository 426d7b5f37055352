/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every status change
 * goes through setStatus, which updates the instance field and commits the same value to private
 * shared preferences, so the static query helpers can read progress from any ContextWrapper. The
 * last loaded or expanded playlist lives in a static volatile field that expand and save both
 * read, so a load or expansion must come first. Cancel requests are caught in onStartCommand on
 * the main thread, where they flag the running loader or expander and the cancelled field that the
 * worker checks after loading and around expanding.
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

/**
 * A PlaylistManager that handles one or more playlists. It loads, saves and expands playlists in
 * an Intent Service.
 */
public class Audio603658_PlaylistManager extends IntentService {

	/**
	 * The current playlist (the last one loaded or expanded).
	 */
	private static volatile Playlist loadedPlaylist = null;

	/**
	 * Action to load a playlist.
	 */
	public static final String ACTION_LOAD =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	public static final String ACTION_EXPAND =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.action.EXPAND";

	/**
	 * Action to save a playlist.
	 */
	public static final String ACTION_SAVE =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel an activity (e.g. loading or expanding a playlist).
	 */
	public static final String ACTION_CANCEL =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.action.CANCEL";

	/**
	 * Name used for the shared preferences.
	 */
	private static final String PREFS_NAME =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager";

	/**
	 * Status broadcast when a playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Status broadcast when a playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Status broadcast when a playlist is saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Status broadcast when a playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Status broadcast when an error occurs.
	 */
	public static final String BROADCAST_ERROR =
	        "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra for filename.
	 */
	public static final String EXTRA_FILENAME =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";

	/**
	 * Key used in shared preferences for status.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Extra for max age millisecs.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for playlist status.
	 */
	private static final String EXTRA_STATUS =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";

	/**
	 * Extra for filename res ID.
	 */
	private static final String EXTRA_FILES_RES_ID =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for titles res ID.
	 */
	private static final String EXTRA_TITLES_RES_ID =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for descriptions res ID.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for track types res ID.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for save after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	        "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * PlaylistLoader currently loading or saving a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * PlaylistExpander currently expanding a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a cancel has been requested.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Set in onCreate; every broadcast helper depends on it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Get the prefix shared by this manager's actions and broadcasts.
	 * @return the prefix.
	 */
	public static String getPrefix() {
		// Matches the start of the action and broadcast constants but not the extras, whose names
		// lack the Audio603658 segment.
		return "com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.";
	}

    /**
     * Create an Intent to load a playlist.
     * @param context the context to use.
     * @param filename the file where the playlist is located.
     * @return the Intent for loading the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The literal strings equal ACTION_LOAD and EXTRA_FILENAME, so onHandleIntent routes this
        // intent to the load branch.
        Intent loadIntent = new Intent("com.mivorio.dev528355.app506243.Audio603658.PlaylistManager.action.LOAD", null, context, Audio603658_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; intents without this extra get the one-day default instead.
        loadIntent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return loadIntent;
    }

	/**
	 * IntentService needs a worker thread name, passed to super here.
	 */
	public Audio603658_PlaylistManager() {
		super("Audio603658_PlaylistManager");
	}

    /**
     * Returns the playlist only on a fresh, uncancelled, successful read; every other outcome
     * returns null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the measured age does not include the time spent
                // reading the file.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load changes no status here; it stays LOADING until onHandleIntent
                // sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to load; onHandleIntent reports a cancel
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAgeInMillis = currentTimeMillis - loader.timestamp;

                    // A negative age means the stored timestamp lies in the future, and that is
                    // treated as stale as well. Example: with the one-day default of 86,400,000 ms
                    // and a file saved two days earlier, the age is 172,800,000 ms, which exceeds
                    // the limit, so the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (playlistAgeInMillis < 0 || playlistAgeInMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the loaded broadcast
                        // goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise fall into the generic ERROR_LOADING path.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Reads the status committed by setStatus, so it works without a reference to the service;
	 * UNKNOWN is returned when nothing has been stored yet. A stored string that is not an enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether loading or expanding.
	 * @param contextWrapper the contextWrapper.
	 * @return true if loading or expanding else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}




	/**
	 * Writes the same static field that the load and expand broadcasts replace, so the last writer
	 * wins.
	 */
	static void setLoadedPlaylist(Playlist _playlist) {
		loadedPlaylist = _playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Only the success path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extra of broadcasts, and the preference feeds readStatus, so both
	 * are updated together here.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		putStatus(PREF_STATUS_KEY, _status);
	}

	/**
	 * The parameter named status is the preference key, not a status value.
	 */
	private void putStatus(String status, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString(status, value.name());
				// commit writes synchronously, so the new status is readable through readStatus
				// before any following broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers tell the error cause apart by this status name, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcastIntent.putExtra(
				EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Stored before the filename is checked, so the static helpers report loading even
				// for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				                                                 DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename skips the load and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Only report the result if nothing was cancelled.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						// A null playlist here carries the reason left by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING, in the status extra.
						if (playlist != null) {

							broadcastPlaylistLoaded(playlist, filename);
						}
						else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Also reached when a cancel hit an earlier expansion, because the
						// expander field keeps its last instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(
						PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist held in the static field, not from anything
				// in the intent.
				Playlist originalPlaylist = Audio603658_PlaylistManager.loadedPlaylist;
				if (originalPlaylist != null) {

					String playlistId = originalPlaylist.id;

					Playlist expandedPlaylist = null;

					// A missing resource extra gives ID 0, which getStringArray rejects by
					// throwing Resources.NotFoundException, so all four array extras are required.
					final int filesResId =
							intent.getIntExtra(Audio603658_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Audio603658_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Audio603658_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);


					final String filename =
							intent.getStringExtra(Audio603658_PlaylistManager.EXTRA_FILENAME);

					// A null filename passes this test when the save extra is true; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false);


					// Checked before the resource arrays are read, so a cancel that arrived
					// earlier skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.title);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist takes its artist, genre, album and artwork
								// from the original, while the id and title go to the constructor.
								expander.artist = originalPlaylist.artist;
								expander.genre = originalPlaylist.genre;
								expander.album = originalPlaylist.album;
								expander.artwork = originalPlaylist.artwork;

								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expansion never
					// reports EXPANDED even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// This broadcast also replaces loadedPlaylist with the expanded
							// playlist before any save.
							broadcastPlaylistExpanded(expandedPlaylist);
						}


						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so receivers may see
							// EXPANDED first and then SAVED or an error.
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
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field currently holds; if nothing is loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					// The loader state is set directly, while the expander is stopped through its
					// cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on to super and queued; onHandleIntent then takes no
		// action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// Set before sending, so receivers calling getLoadedPlaylist get the expanded playlist.
		loadedPlaylist = playlist;

		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// Set before sending, so receivers calling getLoadedPlaylist already see this playlist.
		loadedPlaylist = playlist;

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		
		// A loader is left running while status is SAVING so that a save in progress is not cut
		// short; pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
