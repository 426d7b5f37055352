/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. A loaded or expanded playlist goes into the static
 * currentPlaylist, which later expand and save requests use as their input. A cancel intent is
 * caught in onStartCommand on the main thread and flags the running loader or expander, and their
 * volatile fields let the worker see the change.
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

public class Audio603651_PlaylistManager extends IntentService {
	
	// PREFERENCES
	private static String PREFS = "com.mivorio.dev528355.app506243.Audio603651.PlaylistManager";
		/**
		 * The single SharedPreferences key under which setStatus stores the status name and
		 * getStatus reads it back.
		 */
		private static final String STATUS_KEY = "STATUS";
	
	// BROADCAST ACTIONS 
	private static String BROADCAST_ = ".broadcast.";
	/**
	 * PREFS is put in front of these when a broadcast is sent, giving for example PREFS +
	 * ".broadcast.PLAYLIST_LOADED".
	 */
	private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	private static String BROADCAST_ERROR = BROADCAST_ + "ERROR";

	// INTENT ACTIONS 
	private static String ACTION_ = PREFS + ".action.";
		private static String ACTION_LOAD = ACTION_ + "LOAD";
			private static String EXTRA_ = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
				private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
			private static String FILENAME_KEY = EXTRA_ + "FILENAME";
			private static String EXTRA_STATUS = EXTRA_ + "STATUS";
		private static String ACTION_EXPAND = ACTION_ + "EXPAND";
			private static String FILES_RES_ID_KEY = EXTRA_ + "FILES_RES_ID";
			private static String TITLES_RES_ID_KEY = EXTRA_ + "TITLES_RES_ID";
			private static String DESCRIPTIONS_RES_ID_KEY = EXTRA_ + "DESCRIPTIONS_RES_ID";
			private static String TRACK_TYPES_RES_ID_KEY = EXTRA_ + "TRACK_TYPES_RES_ID";
		private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING"; 
		private static String ACTION_SAVE = ACTION_ + "SAVE";
		private static String ACTION_CANCEL = ACTION_ + "CANCEL";  
	
	/**
	 * Package-visible so receivers can read the playlist id from loaded, expanded and error
	 * broadcasts.
	 */
	static String PLAYLIST_ID_KEY = EXTRA_ + "PLAYLIST_ID"; 

	/**
	 * Static so it outlives each service instance; the loaded and expanded broadcasts set it, and
	 * it is the input to expand and save.
	 */
	private static volatile Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster = null;

	/**
	 * The volatile fields are written by the worker thread in onHandleIntent and are read or
	 * changed by onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a cancel intent and never reset by this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603651_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
		// successfully is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);   
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);   
	}

	public Audio603651_PlaylistManager() {
		super("Audio603651_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// While a save runs, the loader belongs to that save and is left alone; otherwise a
		// pending or running load is marked cancelled.
		if (status == PlaylistStatus.SAVING) {
		}
		else if ((loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		 
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Status is written before the extras are read, so isLoading is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Without the extra, max age defaults to one day (86,400,000 ms); createLoadIntent
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag, including one on an expander left from an earlier request,
					// turns the result into CANCELLED_LOADING even when a playlist was read.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist carries its reason in status, such as STALE, NOT_FOUND or
					// ERROR_LOADING, inside the not-loaded broadcast.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever currentPlaylist holds at this moment; if it holds
				// nothing, the result is ERROR_EXPANDING with no ids.
				Playlist source = currentPlaylist;
				if (source != null) {
					String source_id = source.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					
					String filename = intent.getStringExtra(FILENAME_KEY);

					// Saving after the expand needs the extra set to true and a filename other
					// than the empty string.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);   
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The id and title go in through the constructor, these four
								// fields are copied from the source, and the four resource arrays
								// feed expand.
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.metadata = source.metadata;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expand() is seen here and stops the request
					// before the playlist is published or saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_id);
						return;
					}

					if (playlist != null) {
						// AudioService is told before the broadcast, and the broadcast also
						// replaces currentPlaylist with the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
							broadcastPlaylistExpanded(playlist);
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_KEY);
				
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// DO NOTHING
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL LOADING AND/OR EXPANDING
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a cancel reaches the running
			// work instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is stored in the field before loading, so a cancel or onDestroy can mark it
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// now is taken before load runs, so the time load itself takes is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// CANCELLED OR FAILED, NO PLAYLIST
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// With maxAgeMillis at 86,400,000 and a timestamp two days old, age is
					// 172,800,000, so the result is STALE with no playlist; a future timestamp
					// (negative age) is stale too, and a max age of 0 or less skips the check.
					if ((maxAgeMillis > 0L) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService hears of the new playlist here, before onHandleIntent
					// broadcasts it.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy sees the save's loader and leaves it alone
			// while status is SAVING.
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
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds outgoing broadcasts; the preference copy is what the static checks read.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = c.getSharedPreferences(PREFS, MODE_PRIVATE);
		if ((pref != null) && pref.contains(STATUS_KEY)) {
			// The status is stored as the enum name and turned back with valueOf; with no stored
			// entry it stays UNKNOWN.
			status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFS + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell stale, missing and failed loads apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(FILENAME_KEY, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PREFS + BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast is sent, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_KEY, filename);
			intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PREFS + BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFS + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_KEY, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(PREFS + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and id are added only when known: a load error gives a filename, an expand
		// error gives the source id, and an expand with no source gives neither.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_KEY, filename);
		if (id != null)
			intent.putExtra(PLAYLIST_ID_KEY, id);
 
		broadcaster.sendBroadcast(intent);
	}
		
	public static String getPrefix() {
		// The returned prefix begins every action and broadcast name this class builds.
		return PREFS + ".";
	}

}
