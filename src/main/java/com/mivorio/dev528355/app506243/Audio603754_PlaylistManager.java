/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is also written to
 * private SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding helpers
 * can answer from any component. A successful load or expand stores its playlist in a static field
 * shared with callers. Expand then works on that field's playlist, and save writes it. Cancel
 * requests are handled in onStartCommand on the main thread, which marks any active loader or
 * expander cancelled while the worker is still busy. onCreate must run before any broadcast
 * because it obtains the broadcast manager.
 */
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

public class Audio603754_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
	"com.mivorio.dev528355.app506243.Audio603754.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Used only when a load intent carries no max-age extra; 1000 * 60 * 60 * 24 gives 86,400,000
	 * ms.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; //1 day
	private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.Audio603754.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the last status written to preferences. It is volatile because the worker thread
	 * writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Set in onStartCommand on the main thread and never reset in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist skip the
	 * staleness check, so the file is used however old it is.
	 */
	static Intent createLoadIntent(final Context ctx,
		final String filename) {
		final Intent result =
			new Intent(ACTION_LOAD, null, ctx,
				Audio603754_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns a playlist only on the fresh path, which also sets FRESH and notifies AudioService.
	 * It returns null for stale, missing, failed or cancelled loads, setting STALE, NOT_FOUND or
	 * ERROR_LOADING where they apply. A cancelled load that did not fail changes no status here.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from when the load began. Example:
				// with a max age of 86,400,000 and a file timestamp 90,000,000 ms earlier, the age
				// exceeds the limit and the status becomes STALE without reading the playlist.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A max age of zero or less turns the check off. A negative age, meaning a
					// timestamp later than now, also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * Reads the persisted value rather than the instance field, so it works without a running
	 * service. Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getExtraPrefix() {
		return PREFS_NAME + ".";
	}


	/**
	 * Static, so it outlives service instances. It is replaced after each successful load or
	 * expand, and it is the input for expand and save.
	 */
	private static volatile Playlist currentPlaylist;



	public Audio603754_PlaylistManager() {
		super("Audio603754_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * without writing anything. An IOException from the loader ends the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = playlist == null;
		if (!error) {
			error = filename == null || "".equals(filename);
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e1) {
				e1.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step, so the static queries and the broadcasts report
	 * the same status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which kind of failure occurred.
	 * Filename and playlist id are added only when known.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING so an in-progress write is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				boolean error = filename == null || "".equals(filename);
				boolean cancelledLoading = false;
				Playlist playlist = null;
				if (!error) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the flag, the loader's state or an expander left
					// from an earlier expand in this instance.
					cancelledLoading = cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled());
				}
				// Branches are checked in order: bad input, cancellation, loaded playlist, then
				// NOT_LOADED carrying the status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if (cancelledLoading) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands whatever the static current playlist holds; with none, it reports
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					Playlist newPlaylist = null;
					// Checked before any resources are read, so a cancel that arrives earlier
					// avoids building the playlist at all.
					if (cancelled) {
						//cancelled already, so we won't bother trying to generate the new playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] fileStrings =
									r.getStringArray(filesResId);
								final String[] titlesStrings =
									r.getStringArray(titlesResId);
								final String[] descriptionsStrings =
									r.getStringArray(descriptionsResId);
								final String[] trackTypesStrings =
									r.getStringArray(trackTypesResId);
								// Copies the source playlist's header fields so the expanded
								// playlist keeps its title, metadata, description and artwork.
								expander.title = p.title;
								expander.metadata = p.metadata;
								expander.description = p.description;
								expander.artwork = p.artwork;
								newPlaylist = expander.expand(fileStrings,
										titlesStrings,
										descriptionsStrings,
										trackTypesStrings).build();
							}
						}
					}
					// Checked before the result, so a cancellation is reported even if expand
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						//cancel received and we retrieved the PlaylistExpander
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the expanded broadcast, so receivers get EXPANDED first and
						// then a saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						//expanding error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. savePlaylist sets SAVING again when its
				// inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy rather than after the queue drains. stopSelf then leads to onDestroy, which
	 * cancels again.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and it reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
