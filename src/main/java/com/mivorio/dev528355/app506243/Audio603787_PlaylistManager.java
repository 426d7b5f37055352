package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app506243.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app506243.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead, on the main thread, so it reaches a task that is already running.
 * Status is kept in a field and in shared preferences, so the static helpers can read it without
 * an instance.
 */
public class Audio603787_PlaylistManager extends IntentService {

	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager";
	private static final String PRE_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This fits in an int, so the int arithmetic
	 * does not overflow.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static volatile Playlist currentPlaylist = null;
	
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistBuilder;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio603787_PlaylistManager() {
		super("Audio603787_PlaylistManager");
	}

	/**
	 * Starts this IntentService with an Intent to load a playlist. If the
	 * service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 *
	 * @param context
	 *            the Context that started us.
	 * @param file
	 *            the name of the file to load playlist data from
	 * @return the Intent that can be used to start this IntentService, with the appropriate action and extras.
	 */
	static Intent createLoadIntent(Context context, String file) {
		// This literal must match ACTION_LOAD, or onHandleIntent ignores the intent.
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.action.LOAD", null,
				context, Audio603787_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, file);
		// Zero turns the age check off, so playlists loaded through this factory are never
		// rejected as stale. The one-day default applies only to intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the file with the specified name and updates the
	 * status. Returns null if the playlist could not be loaded or is older than
	 * the given maximum age.
	 * 
	 * @param fileName
	 *            the name of the file to load playlist data from
	 * @param maxAgeInMillisecs
	 *            the maximum age of the stored playlist, or 0 for no limit
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist newPlaylist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Now is taken before loading, so the time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// On cancel no status is set here. The caller checks cancellation
				// itself.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Is it not too old?
					long ageInMillisecs = now - playlistStore.timestamp;
					// A limit of 0 or less disables the age check. A negative age, meaning
					// timestamp is after now, counts as stale when a limit is set. Example: with a
					// limit of 86,400,000 ms, a playlist created 90,000,000 ms ago is STALE and
					// null is returned.
					if (maxAgeInMillisecs <= 0
							|| (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {
						newPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		}
		return newPlaylist;
	}

	/**
	 * Returns the status stored by the most recent call to putStatus(String, PlaylistStatus)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PRE_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// constant, so renaming a PlaylistStatus constant affects values already saved.
				status = PlaylistStatus.valueOf(prefs.getString(PRE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev528355.app506243.Audio603787.PlaylistManager.";
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio603787_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips saving and ends as ERROR_SAVING. A
		// successful save returns early, so exactly one broadcast is sent.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Write the playlist
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Broadcasts saving completed via the Local Broadcast Manager
	 * 
	 * @param fileName
	 *            the name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The field and the preference are updated together. commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PRE_STATUS, status);
	}
	
	private void putStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the current field, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the current status of this service is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so a save in progress can finish. The
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load data from intent
				String file = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (file != null && !"".equals(file)) {
					Playlist newPlaylist = loadPlaylist(file, maxAgeInMillisecs);
					// Cancellation wins over a result. A playlist that finished loading just
					// before a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (newPlaylist != null) {
							// currentPlaylist is static. It is set before the broadcast, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							// Pass the playlist id to the Local Broadcast Manager
							broadcastIntent.putExtra(
									EXTRA_FILENAME, file);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcast playlist loaded
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, file);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on currentPlaylist from an earlier load or setCurrentPlaylist.
				// Without one it ends as ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				// Any playlist loaded?
				Playlist newPlaylist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.id;
					// Load data from intent
					int res_id_files = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int res_id_names = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int res_id_descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int res_id_track_types = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Write file only if a filename is provided and saving
					// after expanding was requested
					boolean writeToFile = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							playlistBuilder = new PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							
							if (playlistBuilder != null) {
								String[] hrefs = null;
								String[] names = null;
								String[] descriptions = null;
								String[] trackTypes = null;

								hrefs = resources
										.getStringArray(res_id_files);
								names = resources
										.getStringArray(res_id_names);
								descriptions = resources
										.getStringArray(res_id_descriptions);
								trackTypes = resources
										.getStringArray(res_id_track_types);
								// The defaults are copied from the old playlist, so the expanded
								// playlist keeps them.
								playlistBuilder.artist = oldPlaylist.artist;
								playlistBuilder.metadata = oldPlaylist.metadata;
								playlistBuilder.album = oldPlaylist.album;
								playlistBuilder.genre = oldPlaylist.genre;
								newPlaylist = playlistBuilder.expand(hrefs,
										names, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Update broadcast receivers
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Pass the playlist id to the Local Broadcast Manager
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcast playlist expanded
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving starts only after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (writeToFile) {
							this.savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This may be null, in which case savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is checked here before the intent is queued. These flags are what
				// the running load or expand polls. A new service instance starts with cancelled
				// false again.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
