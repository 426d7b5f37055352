/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Every request first records a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can poll
 * progress through readStatus and the isLoading, isSaving and isExpanding helpers without holding
 * the service. A successful load or expand replaces the static lastPlaylist cache. Expand and save
 * both work from that cache, so a load, an expand or setLastPlaylist must have filled it first.
 * Cancel requests are acted on in onStartCommand, on the calling thread, and flag the loader and
 * expander that the worker thread is using.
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

/**
 * Helper methods for dealing with playlists - loading, expanding and saving them.
 * Runs in its own thread so does not block the UI.
 */
public class Audio603779_PlaylistManager extends IntentService {

	public static final String APP_PREFIX = "com.mivorio.dev528355.app506243.";
	private static final String CLASS_PREFIX = APP_PREFIX + "Audio603779.PlaylistManager.";
	public static final String PACKAGE_PREFIX = CLASS_PREFIX;

	protected static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = APP_PREFIX + "PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = CLASS_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Status lives in its own private preferences file under one key, so readStatus can answer
	 * from any ContextWrapper even when no service instance exists.
	 */
	private static final String STATUS_PREFS = APP_PREFIX + "Audio603779.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS"; 

    /**
     * Static so the cached playlist outlives each service instance, which IntentService stops once
     * its queue is empty; it is shared with getLastPlaylist and setLastPlaylist.
     */
    private static volatile Playlist lastPlaylist;   // cache of last loaded or expanded playlist (in memory only)

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; loader serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so for the rest of this instance every load
     * reports CANCELLED_LOADING and every expand stops before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public Audio603779_PlaylistManager() {
		super("Audio603779_PlaylistManager");
	}
	
	public static String getActionPrefix() {return PACKAGE_PREFIX;}

	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio603779_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist, so even an old file is read and reported
		// as FRESH.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always re-load from file
		return loadIntent;
	}

	static void setLastPlaylist(Playlist plist) {
		lastPlaylist = plist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences sp = cw.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_KEY)) {
			// Values are written by writeStatusPref as enum names, so valueOf maps them straight
			// back.
			return PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The preference is written on every change, so readers in other components see the same
		// status as this field.
		writeStatusPref(STATUS_PREF_KEY, newStatus);
	}
	
	private void writeStatusPref(String key, PlaylistStatus val) {
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may finish
		// by saving its result.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent only runs once the current
            // request finishes; the flags reach that running request through the volatile fields.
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
        // The cancel intent is queued as well, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a save in progress is not cut short when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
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
				// With no age extra, the limit is one day: 1000*60*60*24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                // A missing or empty name is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist plist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result: even a loaded playlist is dropped if a
                    // cancel flag was set while loading ran.
                    if ((cancelled || (loader != null && loader.isCancelled())) ||
                            (builder != null && builder.isCancelled())) {

                        // Status is set before broadcastError because that method copies the
                        // current status into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (plist != null) {
                        if (plist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before the broadcast goes out, so receivers
                            // calling getLastPlaylist get this playlist.
                            lastPlaylist = plist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlist = lastPlaylist;
				if (oldPlist != null) {
	                Playlist plist = null;

	                // extra parameters
					String oldPlistID = oldPlist.id;
					// All four resource ids must be supplied; an absent extra reads as 0, which is
					// not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is ignored when the filename extra is an empty string.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this request started stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlist.id);
						return;
					} else if (oldPlist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistExpander(oldPlist.id, oldPlist.title);
							if (builder != null) {
		                        String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander takes the old playlist's title, link, category and
								// settings, so the expanded playlist keeps them.
								builder.title = oldPlist.title;
								builder.link = oldPlist.link;
								builder.category = oldPlist.category;
								builder.settings = oldPlist.settings;
								plist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlistID);
					} else if (plist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before the cache
						// switches to it.
						AudioService.onPlaylistExpanded(plist);
	                    if (plist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        lastPlaylist = plist;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
						// Saving runs after the expanded broadcast, so listeners first see
						// EXPANDED and then a separate saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(plist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlistID);
					}
				} else {
					// With nothing cached there is nothing to expand, so the error carries neither
					// a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save always writes the cached playlist; if nothing is cached, savePlaylist
				// reports ERROR_SAVING.
				Playlist oldPlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist oldPlist, String filename) {
		boolean saved = false;
        if (oldPlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Storing the loader in the field lets onDestroy see it, and onDestroy skips
	    	// cancelling it because the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(oldPlist);
	    	if (loader == null) { return; }
	    	
			try {
				loader.save(this, filename);
				saved = true;
		    	setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
			} catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		
		// Also reached for a null playlist or a null or empty filename, none of which get as far
		// as the save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * Either identifier may be null and is then left out; status is read from the field, so
	 * callers set it first.
	 */
	private void broadcastError(String filename, String oldPlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (oldPlistID != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlistID); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// The loader goes into the field before loading so a cancel from onStartCommand can mark
    	// it while load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) { return null; }
    	
		PlaylistStatus errorStatus = null;
		Playlist foundPlist = null;
		
		try {
			// Time is taken before load, so the age is measured from when loading began.
			long now = System.currentTimeMillis();
            loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// With the default one-day limit, a file stamped 90,000,000 ms ago is older than
				// 86,400,000 and becomes STALE; a timestamp in the future gives a negative age,
				// also STALE. A limit of 0 or less skips the check.
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
			    	setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh file is parsed; a stale one returns null, so the caller
					// broadcasts PLAYLIST_NOT_LOADED with status STALE.
					foundPlist = loader.readPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(foundPlist);
			    }
			} else if (loader.hasFailed()) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			// A missing file is told apart from other read errors so receivers get NOT_FOUND
			// rather than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return foundPlist;
	}
}
