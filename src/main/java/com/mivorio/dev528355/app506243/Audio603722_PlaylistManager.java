/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each phase is recorded as a PlaylistStatus, both in a field and by name under the key
 * STATUS in a private SharedPreferences file that the static is* helpers read back. A load reads a
 * file through a Playlist.PlaylistLoader and rejects it as stale when a positive maximum age is
 * exceeded. An expand rebuilds the shared playlist from four string-array resources through a
 * Playlist.PlaylistExpander and may then save it. Results go out through the static shared
 * playlist, AudioService callbacks and local broadcasts, while a cancel intent is caught in
 * onStartCommand so it can flag the running job.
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

public class Audio603722_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.action.CANCEL";

	/**
	 * Loader for the current load or save job; volatile because onStartCommand and onDestroy mark
	 * it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by onDestroy and by the broadcasts that carry
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static handoff between jobs: load and expand store their result here, and expand and save
	 * read it.
	 */
	private static volatile Playlist sharedPlaylist;
	private volatile Playlist.PlaylistExpander expander;

    public Audio603722_PlaylistManager()
	{
        super("Audio603722_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist)
	{
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist()
	{
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
	{
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the stale check in loadPlaylist, whereas a LOAD intent lacking this
     * extra gets the 24-hour default. The literal keys equal EXTRA_FILENAME and
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename)
	{
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.action.LOAD", null, context, Audio603722_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app506243.Audio603722.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS") == true)
			{
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	/**
	 * The field is set before the commit, and commit writes synchronously, so the stored value is
	 * current once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.Audio603722.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; stale, cancelled, failed, missing and unreadable
	 * files all return null with the matching status set. The clock is read before load, so the
	 * age is measured from the start of the call.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if ((playlistFile.isCancelled() == false) && (playlistFile.hasFailed() == false))
				{
					long age = now - playlistFile.timestamp;

					// With the default 86,400,000 ms and a timestamp two days old, age is
					// 172,800,000, which exceeds the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is also stale.
					if ((maxAge > 0l) && ((age < 0l) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else
				{
					setStatus((playlistFile.isCancelled() == true) ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast. An IOException from save leaves success false and ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (success == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private static final String ACTION_ERROR = "com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.action.SAVE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intentSend = new Intent();
		intentSend.setAction(ACTION_PLAYLIST_SAVED);
		intentSend.addCategory(Intent.CATEGORY_DEFAULT);
		intentSend.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentSend);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentSend = new Intent();
		intentSend.setAction(ACTION_ERROR);
		intentSend.addCategory(Intent.CATEGORY_DEFAULT);
		intentSend.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intentSend.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intentSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentSend);
	}

    @Override
    public void onCreate()
	{
        super.onCreate();
        // Every broadcast relies on this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
	{
        // A job in SAVING is left alone, so only loads and expands are marked cancelled on
        // teardown.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning() == true) || (playlistFile.isPending() == true)))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if ((expander != null) && ((expander.isRunning() == true) || (expander.isPending() == true)))
		{
			expander.cancel();
		}
		
        super.onDestroy();
    }

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action = intent.getAction();
			String filename;

			if (ACTION_LOAD.equals(action) == true)
			{
				// LOADING is stored before the filename is checked, so even an empty name passes
				// briefly through LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist;

				if ((filename != null) && ("".equals(filename) == false))
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation may come from the flag, the loader or the expander field,
					// whichever is set.
					if ((cancelled == true) || ((playlistFile != null) && (playlistFile.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intentSend = new Intent();
							intentSend.setAction(ACTION_PLAYLIST_LOADED);
							intentSend.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getSharedPlaylist see the new one.
							setSharedPlaylist(playlist);
							intentSend.putExtra(EXTRA_FILENAME, filename);
							intentSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentSend);
						}
						
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Reached when loadPlaylist returned null without a cancel, so EXTRA_STATUS
				// carries STALE, NOT_FOUND or ERROR_LOADING.
				Intent intentSend = new Intent();
				intentSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentSend.addCategory(Intent.CATEGORY_DEFAULT);
				intentSend.putExtra(EXTRA_STATUS, status.name());
				intentSend.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentSend);
			}
			else if (ACTION_EXPAND.equals(action) == true)
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier load or expand; with none
				// present it ends in ERROR_EXPANDING.
				Playlist playlist = Audio603722_PlaylistManager.sharedPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four extras must name string-array resources; a missing one yields 0,
					// which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives save true when the flag is set, since
					// "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
					boolean save = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));

					Playlist expanded;

					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander copies id, title and the four metadata fields from the
							// shared playlist, and expand(...).build() produces the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}

					// Checked after expand returns because a cancel from the main thread can stop
					// the expander while it runs.
					if ((expander != null) && (expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							Intent intentSend = new Intent();
							intentSend.setAction(ACTION_PLAYLIST_EXPANDED);
							intentSend.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(expanded);
							intentSend.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intentSend);
						}

						// Saving comes after the expanded broadcast; savePlaylist then moves the
						// status on to SAVED or ERROR_SAVING.
						if (save == true)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action) == true)
			{
				// savePlaylist sets SAVING again itself; here it also covers the case where the
				// shared playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
            else if (ACTION_CANCEL.equals(action) == true)
			{
				// Cancellation is handled in onStartCommand.
            }

        }
    }

	/**
	 * The static initializers below call this, and the string matches the prefix written out in
	 * the earlier action literals.
	 */
	public static String getActionPrefix()
	{
		return ("com.mivorio.dev528355.app506243.Audio603722.PlaylistManager.");
	}
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1,000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.SECOND_IN_MILLIS * 60 * 60 * 24;
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a job that
	 * onHandleIntent is still running. The cancel intent is still passed to super and later
	 * ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()) == true))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
