/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it to a file. Each step writes a status both to
 * a field and to private SharedPreferences, so the static queries can report progress without a
 * service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save then read, so a load (or setCurrentPlaylist) must come before them. Cancel requests are
 * handled in onStartCommand, outside the serial queue of intents.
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

public class Audio603805_PlaylistManager extends IntentService {
	
	static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager";
	static final String PLAYLIST_PREFIX = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.";
	static final String PLAYLIST_PREFIX_EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
	static final String STATUS_KEY = "STATUS";
	
	public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603805.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_FILENAME = PLAYLIST_PREFIX_EXTRA + "FILENAME";
	public static final String EXTRA_STATUS = PLAYLIST_PREFIX_EXTRA + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_PREFIX_EXTRA + "PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_PREFIX_EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_PREFIX_EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
    
	/**
	 * Static so that later intents and other components (through the getter and setter) see the
	 * playlist from an earlier load or expand; volatile because the worker thread writes it.
	 */
	static private volatile Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set on the main thread by a cancel request and read by the worker thread, so it must be
	 * volatile to be seen without locking.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status this instance set; broadcastError reads it to fill EXTRA_STATUS, so a status
	 * must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcaster;
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus fetchStatus = readStatus(contextWrapper);
		return fetchStatus == PlaylistStatus.LOADING ||
				fetchStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus fetchStatus = readStatus(contextWrapper);
		return fetchStatus == PlaylistStatus.SAVING ||
				fetchStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus fetchStatus = readStatus(contextWrapper);
		return fetchStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getPrefix() {
		return PLAYLIST_PREFIX;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio603805_PlaylistManager.class);
		
		loadIntent.putExtra(
				EXTRA_FILENAME,
				filename);

		// A max age of 0 turns off the staleness check in loadPlaylist, which needs
		// staleAfterMillis > 0; without this extra, onHandleIntent falls back to 24 hours.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads the file and sets one of the statuses STALE, FRESH, NOT_FOUND or ERROR_LOADING; only
	 * the FRESH path returns a playlist, and it also passes that playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long staleAfterMillis) {

		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModifiedTime = loader.timestamp;
					long filenameAgeMillis = loadTime - lastModifiedTime;
					// Example: with a limit of 86,400,000 ms, a file whose timestamp is 90,000,000
					// ms old is STALE and null is returned; a timestamp in the future gives a
					// negative age, which is also treated as stale.
					if (staleAfterMillis > 0 && (filenameAgeMillis < 0 || filenameAgeMillis > staleAfterMillis)) {
                        setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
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
	
	public Audio603805_PlaylistManager() {
		super("Audio603805_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written (see savePlaylist), so it is
		// left alone and only a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
					
			if (ACTION_LOAD.equals(action)) {
	
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 hours is 24*60*60*1000 = 86,400,000 ms; buildLoadIntent always
				// supplies 0 instead.
				long staleAfterMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default = 24 hours
				
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, staleAfterMillis);

					// Cancellation is checked first, so a playlist read before the cancel took
					// effect is not broadcast or stored as current.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (result != null) {
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status name (for example STALE or NOT_FOUND) lets receivers tell why
						// no playlist was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				
				// Expansion reads the static playlist left by an earlier load; with none, the
				// outer else reports ERROR_EXPANDING with no id.
				Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null) {
					
					playlistId = sourcePlaylist.id;

					// Each of these extras must name a string-array resource, because all four are
					// passed to getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistFlag = false;
					// A save is requested only when the flag extra is true and the name is not
					// empty; a null name still sets the flag, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(savePlaylistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylistFlag = true;
					}
					
					Playlist playlist = null;
					
					// a cancel request ends the expand here
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if(sourcePlaylist != null) {
						
						Resources rsrc = getResources();
						if (rsrc != null) {

							// The expander takes the source id and title, and the copied link,
							// flags, metadata and image URL, so the expanded playlist keeps the
							// source's identity while its tracks come from the four arrays.
							builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (null != builder) {
								
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								
								builder.link = sourcePlaylist.link;
								builder.flags = sourcePlaylist.flags;
								builder.metadata = sourcePlaylist.metadata;
								builder.imageUrl = sourcePlaylist.imageUrl;

								playlist = builder
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs, so this check comes after the build.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which currentPlaylist below
						// becomes too.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not
						// the last stored status when a save follows.
						if (savePlaylistFlag) {
							savePlaylist(playlist, savePlaylistName);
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
				
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the static current playlist; if it is null or the filename is empty,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
		
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, which onDestroy relies on to leave
	 * it running; success sets SAVED, broadcasts and returns early, and every other path falls
	 * through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}
			try {
				
				loader.save(this, fileName);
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
	 * The field and the preference are kept in step so that readStatus, called without a service
	 * instance, sees the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				String statusName = status.name();
				editor.putString(key, statusName);
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must check for their
	 * absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
