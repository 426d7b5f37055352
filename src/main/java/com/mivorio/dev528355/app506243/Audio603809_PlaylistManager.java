/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the Intent action choosing the branch in onHandleIntent. Each step of progress goes through
 * setStatus, which keeps the status in a field and also commits it to private SharedPreferences,
 * so other components can poll it through readStatus and the is...() helpers. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * stores its playlist in the static currentPlaylist, and expand and save work from that value.
 * Cancellation arrives on the main thread through onStartCommand and reaches the worker through
 * volatile flags on the service, loader and expander.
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

public class Audio603809_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status; getPreferencesName returns it with
	 * a trailing dot, but putStatus and readStatus use it without the dot.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager";
	
	/**
	 * Key under which the status is stored, as the enum constant's name().
	 */
	private static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a LOAD intent has no max-age extra, and
	 * buildLoadIntent always supplies 0, so intents built there skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day
	
	private static final String ACTION_LOAD =
             "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
	         "com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
             "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
	         "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy and broadcastError
	 * may read it from a different thread than the one that wrote it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save; onStartCommand and onDestroy may set its state to
	 * CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that it outlives the service instance and can be reached through
	 * getCurrentPlaylist without a running service.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio603809_PlaylistManager() {
		super("Audio603809_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist only compares ages when maxAgeMillis > 0, so 0 accepts a playlist of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 = no max age
		return intent;
	}
	
	/**
	 * Returns a playlist only when it loaded and is not stale; every other outcome returns null
	 * and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING, or nothing new if the
	 * loader was cancelled).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when loading
				// started.
				final long current = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					final long age = current - this.loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms earlier,
					// age > max gives STALE and the playlist is never read; a timestamp in the
					// future gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Refuses a null playlist and a null or empty filename with ERROR_SAVING and an error
	 * broadcast, before any loader is created.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces this.loader; because status is already SAVING, onDestroy will not mark this
		// loader cancelled.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is written before the preferences, so broadcastError called right after sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the stored status is up
				// to date when setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * returns UNKNOWN when nothing was stored, and Enum.valueOf throws if the stored string is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
			value = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Takes the status name from this.status, so callers set the failure status before calling;
	 * null filename or id are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * This and the two helpers below read the stored status, so they report the last value any
	 * instance committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus current = readStatus(context);
		if (current == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus current = readStatus(context);
		if (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus current = readStatus(context);
		if (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the file is written completely; a pending
		// or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}
		
		final String action = workIntent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the one-day default; an explicit 0 disables the age
			// check.
			final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
		    final Playlist loaded = loadPlaylist(filename, maxAge);
		    // Cancellation wins over the result: a playlist that did load is dropped if cancel
		    // arrived; a cancelled expander left on this instance by an earlier EXPAND also
		    // counts.
		    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
		    } else if (loaded != null) {
		    	if (loaded != null) {
		    		final Intent intent = new Intent();
		    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Stored before sending so receivers can read it through getCurrentPlaylist.
		    		currentPlaylist = loaded;
		    		intent.putExtra(EXTRA_FILENAME, filename);
		    		intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		    		this.broadcastManager.sendBroadcast(intent);
		        }
		    } else {
		    	final Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Carries the reason (STALE, NOT_FOUND or ERROR_LOADING).
		    	intent.putExtra(EXTRA_STATUS, this.status.name());
		    	intent.putExtra(EXTRA_FILENAME, filename);
	    		this.broadcastManager.sendBroadcast(intent);
		    }
		    
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured so every later error broadcast in this branch names the playlist being
			// expanded.
			final String matchingId = current.id;
			
			// Missing extras give 0, which is not a valid resource id, so getStringArray would
			// throw; all four ids must be supplied.
			final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off whatever the extra says; a null filename passes
			// this check and savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfterExpanding = (
					!("").equals(filename)
					&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			);

			Playlist expanded = null;
			// Checked before any work, so a cancel that arrived earlier stops the expand at once.
			if (this.cancelled) {
				expanded = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				final Resources resources = getResources();
				if (resources != null) {

					// The expander starts with the current id and title and copies description,
					// metadata, author and imageUrl, so the expanded playlist keeps them.
					this.expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (this.expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(typesResId);

						this.expander.description = current.description;
						this.expander.metadata = current.metadata;
						this.expander.author = current.author;
						this.expander.imageUrl = current.imageUrl;
						
						expanded = this.expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during expand() ends the branch with no broadcast of the result and no
			// save.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, matchingId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after AudioService has received the
					// expanded playlist and before receivers are told.
					currentPlaylist = expanded;
					intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

					this.broadcastManager.sendBroadcast(intent);
				}
				// Saving happens after the expanded broadcast, so status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, matchingId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; with no current playlist it ends in ERROR_SAVING
			// with an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist current = currentPlaylist;
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(current, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop; the cancel intent is still passed to super below and
				// reaches onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
