/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls. The
 * controls drive a bound audio service, and a bound cache service tracks downloads. The playlist
 * comes from a playlist manager service in one of two ways: it is loaded from a saved file or
 * expanded from resource arrays, and the result arrives as a local broadcast. Playback state and
 * position also arrive as local broadcasts and are mirrored into the seek bar, time labels, title
 * and list rows. The receivers and both service bindings are set up in onStart and released in
 * onStop. The long-press menu on a track offers track info, setting the track as a ringtone,
 * notification or alarm sound (with a write-settings then storage permission chain), sharing, and
 * cache actions.
 */
package com.mivorio.dev528355.app506243;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener that the playlist adapter calls back into.
 */
public class Audio603809 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
	 * in onStop. Every action is dropped while the service holds a different playlist from this
	 * activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives all registered broadcasts from the audio service.
		 */
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String stateText;
			int seekTime;
			String nowPlaying;
			String errorMsg;
			AudioService.PlaybackState state;
			String action = intent.getAction();

			// If our playlist isn't the one playing, just return
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
				stateText = intent
						.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the extra is missing or is not a PlaybackState name, so
				// the service must send one of the constant names.
				state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// A new track is starting, so the title is taken from the service, the pause
					// button is shown, blinking stops, and the bar and current time go back to
					// zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so a broadcast that arrives before
						// updatePlaybackUi runs again looks the bar up here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// Blanks the title unless it already shows the no-track placeholder, so
						// that placeholder text is kept after a stop.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// Paused is the only state that starts the blinker. Preparing, Stopped and
					// Playing all call resetTitleBlink, which stops it and makes the time visible
					// again.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}
				// Redraws every row after any state change so each row's play or pause marker
				// follows the service. recyclerView is set in onCreate and is not checked for null
				// here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra goes straight into the seek bar. updatePlaybackUi sets
					// the bar's maximum from getDuration, so position and duration must use the
					// same unit.
					seekTime = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTime(TimeFormatter.format(seekTime));
				}
			}
			else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track placeholder. A real text is
				// blanked while the service is stopped, unless the title already shows the
				// placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false)
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it is; any other message replaces the
				// track title until the next state or text broadcast.
				errorMsg = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * activity's playlist, carries over the service's current track and is rebound to the list.
	 * When nothing is saved, an expand is started instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Only hand the new playlist to the service if the service
				// has no playlist or is using this one.
				boolean attachToService = true;
				// This test runs before the playlist field is replaced, so it compares the
				// service's playlist with the old one.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					attachToService = false;
				}
				// The modes are resolved before the field is swapped. The new playlist then keeps
				// the user's saved shuffle and repeat choices instead of whatever it was stored
				// with.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// The manager hands the result over through a static holder, not through the
				// intent. savePlaylist and expandPlaylist fill the same holder before starting the
				// service.
				Playlist newPlaylist = Audio603809_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This runs after playlist already points at newPlaylist, so the isIdentical
					// check inside transferPlaylistState compares the service copy with the new
					// playlist.
					transferPlaylistState(playlist);

					bindAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					// Writes the freshly loaded list straight back through the manager's SAVE
					// action, with the carried-over current index and modes in it.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						// Each time the service is given a playlist here, its start position is
						// reset to zero, so playback of the handed-over list begins from the start
						// of the track.
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is built again from the resource
				// arrays, and the refresh spinner is shown while that runs.
				expandPlaylist();
			}
			else if ("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Only hand the new playlist to the service if the service
				// has no playlist or is using this one.
				boolean attachToService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio603809_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Same hand-over as the loaded case, but without a save here. expandPlaylist
					// already asks the manager to save after expanding.
					transferPlaylistState(playlist);

					bindAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager's holder was empty, so the spinner always stops once
				// an expand finishes.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the activity field of the same name, so an error
				// status never changes the title text.
				String statusText = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING changes the UI, by stopping the spinner that
					// expandPlaylist started. A status string that is not a PlaylistStatus name
					// makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {
		}
	}

	/**
	 * Brings each playlist row's cache state in line with the files on disk and with the audio
	 * service, off the main thread. The activity field must point at the owning activity before
	 * execute, because every step reads through it. It returns true when anything changed so that
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio603809 activity;

		/**
		 * Brings the cache states of the playlist items in line with the
		 * cached files and the audio service.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changedState = false;
			// Nothing is checked without both a playlist and a bound cache service; the result
			// then stays false and the list is not redrawn.
			if (activity.playlist != null &&
					activity.audioCacheService != null)
			{
				boolean isPlayingThisPlaylist;
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem playingItem;

				// With the audio service bound, the loop also marks the playing item. Without it,
				// the later loop only checks files.
				if (activity.audioService != null) {
					isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());

					if (isPlayingThisPlaylist) {
						// Only when the service holds this playlist can one of its rows be the
						// playing one; otherwise every isSameAs below compares against
						// AudioItem.empty().
						playingItem = activity.audioService.getCurrentItem();
					}
					else {
						playingItem = AudioItem.empty();
					}

					int itemCount = activity.playlist.size();
					String path;
					boolean validFile;
					// The loop checks isCancelled before each item, so cancel from onStop ends it
					// part-way. Items already updated keep their new states.
					for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							CacheItem cacheItem;
							boolean isPlayingItem = item.isSameAs(playingItem);

							// Items the cache service has never seen skip the file checks. They
							// can still be marked playing or paused further down.
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getItem(url);

								// Pinned items lose the flag if their file is gone
								if (cacheItem.cached) {
									// A pinned item counts as valid only when caching is on, it
									// has a non-empty file name and that file exists. With caching
									// off, every pinned item loses its flag.
									validFile = false;
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
									{
										path = activity.audioCacheService.getItemPath(
												cacheItem.fileName);
										File cacheFile = new File(path);
										if (cacheFile.exists()) {
											validFile = true;
										}
									}
									if (validFile == false) {
										activity.audioCacheService.setItemFlag(url, false);
										changedState = true;
									}
								}

								// Downloaded items are pinned if their file exists,
								// otherwise reset.
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									validFile = false;
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
									{
										path = activity.audioCacheService.getItemPath(
												cacheItem.fileName);
										File cacheFile = new File(path);
										if (cacheFile.exists()) {
											validFile = true;
										}
									}
									if (validFile) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(
												url, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}

								// The state comes from the cacheItem fetched at the top of this
								// item, so it is read from that object after the flag or status
								// calls above.
								CacheItem.CacheState itemState = cacheItem.state;

								// See if we need to queue an item for download
								if (queueEnabled &&
										itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											item.type.isLiveStream() == false)
									{
										activity.audioCacheService.downloadWithDefaults(item.uri);
									}
								}

								// Items marked as playing that the service no longer plays
								else if ((itemState == CacheItem.CacheState.PLAYING ||
											itemState == CacheItem.CacheState.STREAMING) &&
										(isPlayingThisPlaylist == false ||
										isPlayingItem == false))
								{
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									changedState = true;
								}
							}

							// See if we need to flag an item as playing or paused
							if (isPlayingThisPlaylist == true &&
									isPlayingItem == true)
							{
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									changedState = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				}
				else {
					// No audio service is bound, so only pinned and downloaded items are checked
					// against their files; playing markers are left untouched.
					int itemCount = activity.playlist.size();
					String path;
					boolean validFile;
					for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.cached) {
								validFile = false;
								if (cacheEnabled &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
								{
									path = activity.audioCacheService.getItemPath(
											cacheItem.fileName);
									File cacheFile = new File(path);
									if (cacheFile.exists()) {
										validFile = true;
									}
								}
								// A pinned item whose file is still there is skipped before
								// changedState is set, so a list in which every file is present
								// returns false.
								if (validFile) {
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								validFile = false;
								if (cacheEnabled &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
								{
									path = activity.audioCacheService.getItemPath(
											cacheItem.fileName);
									File cacheFile = new File(path);
									if (cacheFile.exists()) {
										validFile = true;
									}
								}
								if (validFile) {
									activity.audioCacheService.setItemFlag(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(
											url, CacheItem.CacheState.NONE);
								}
							}
							else {
								// Items in any other state are left alone and do not count as a
								// change.
								continue;
							}
							changedState = true;
						}
					}
				}

			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changedState;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list if any cache state changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground and is unboxed for the comparison. A
			// cancelled task never redraws.
			Boolean changedState = (Boolean)result;
			if (isCancelled() == false &&
					changedState == true)
			{
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Last text passed to setTrackTitle. Several methods compare it with the no-track string to
	 * decide whether to replace the title, and it is saved in the instance state.
	 */
	private String statusText;
	private int layoutColor;
	/**
	 * Given to NowPlayingFormatter only when share text could not be built from an item; it starts
	 * at -1.
	 */
	int pendingTrack = -1;
	/**
	 * With pendingPermissionTrack this holds the sound request waiting on a permission. The type
	 * is the menu group (1 ringtone, 2 notification, 3 alarm), and -1 in both fields means nothing
	 * is waiting.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	// Audio Preferences
	private LocalBroadcastManager localBroadcastManager;
	private PlayerType preferredPlayerType = PlayerType.STREAM;

	private Toast toast = null;

	static private boolean debugFlag = true;
	/**
	 * Decides in shouldShowAds whether ads are shown; it is created once for the class in the
	 * static block.
	 */
	static private MivorioActivity.AdPolicy licenseChecker;

	static {
		licenseChecker = new MivorioActivity.AdPolicy();
	}

	// UI Resources
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Cache Service Handling
	private CacheSyncTask cacheTask;
	/**
	 * Set from the bindService result in onStart and again when the connection arrives. It is
	 * cleared when the connection drops or on unbind in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * onServiceDisconnected sets this back to null.
	 */
	private TrackInfoLoader cacheMonitor;

	// Audio Service Handling
	private AudioService audioService;
	/**
	 * serviceBound turns true only once the connection arrives. bindRequested marks a bind in
	 * flight, so onStart does not bind twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Track Info
	private View trackInfoView;
	/**
	 * These trackInfo fields feed the track info dialog (id 2) and are written to the saved state,
	 * so the dialog shows the same text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is set back
	 * to null when the fetch finishes, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch returned null; isNewHtml uses it to skip
	 * fetching that stream again. It is volatile, so a write from another thread is seen by the
	 * next read.
	 */
	volatile String lastBadHtml;

	// Saved state
	private boolean playlistExpandable;
	/**
	 * Autoplay requests wait for both the service and the playlist. autoPlayTrack holds a
	 * requested index (-1 for none) and autoPlayPending asks for track 0. Both are used up by
	 * onServiceConnected or bindAdapter, whichever runs first with both present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu then starts
	 * the spinner, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true for playlists that are expanded
	 * from resource files.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;

	// Playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Menu Settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Blinker
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so posts from fetch callbacks run on the thread that created it;
	 * the dialogs are shown and removed from those posts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection to the audio service. On connect it syncs the controls, settles which playlist
	 * object the activity and service share, then runs any autoplay request that was waiting.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceRef, and get can give null, so every
			// later use here checks audioService first.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it, and the activity takes
				// over the service's object when the two are the same playlist. A service with no
				// list, or an empty one, is given the activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// Use the service's copy if it holds the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity and the service share one Playlist object, so
						// index and mode changes made on either side are seen by both.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A specific track wins over the pending request. For example, an AutoPlayTrack
				// extra of 3 plays index 3 once and then both requests are cleared, so a later
				// reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On every connect it switches the service to the shared
	 * audio_cache.dat and merges in this activity's own Audio603809_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio603809_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Blinks the current-time label while playback is paused. Each run flips its visibility, and
	 * resetTitleBlink stops it and leaves the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Only the current time blinks
				currentTimeView.setVisibility(
						titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position into the bar and label, then posts itself again 1000 ms later for
	 * as long as the service reports playing. The chain therefore ends on its own after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getPosition();

					// A position of -1 shows 0:00 in the label, while the bar is still given the
					// raw -1.
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * A background of -1 keeps the current control-bar color; the text color is always applied
	 * through applyThemeColors.
	 */
	@Override
	protected final void applyColors(
			int backgroundColor,
			int textColor) {
		if (backgroundColor != -1) {
			layoutColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(layoutColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Click handler for the control bar. Play, pause and stop need the bound service. Previous and
	 * next go through the service only when it holds this playlist, and otherwise just move the
	 * local index.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int buttonId = v.getId();
		if (buttonId == R.id.play) {
			if (audioService != null) {
				// Play always hands the service this activity's playlist and asks for its current
				// index, or 0 without a playlist, so pressing play replaces whatever playlist the
				// service had.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getString(R.string.Audio603809_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603809");
			}
		}
		else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.prev) {
			// When another playlist is playing, previous and next only move this list's
			// highlighted index and redraw the rows. Nothing is sent to the service until play is
			// pressed.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so a tap switches it off, and
			// setShuffleMode saves the new mode.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			// Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// showing a toast for the new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Check if a URL is not the one that last failed to give metadata.
	 * @param html URL of the stream.
	 * @return true if the URL is set and differs from the last bad one.
	 */
	private boolean isNewHtml(
			String html)
	{
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant has to be checked at run time with
	 * Settings.System.canWrite; older versions are treated as already granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Builds the long-press menu for one row. The group id carries the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share) and the item id carries the row index, which
	 * onContextItemSelected reads back. An index outside the playlist gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int index)
	{
		if (playlist != null &&
				playlist.isValidIndex(index) == true)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that hasTelephony accepts, and
			// setTrackAsSound checks the same rule again.
			if (ringtoneMenuEnabled &&
					hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Play button was clicked in list view.
	 * @param index Index of item clicked.
	 */
	@Override
	public final void onItemClick(
			int index)
	{
		// Negative indexes are ignored, so no track starts and no play event is logged.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio603809_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603809");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603809_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return licenseChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant is now there, the waiting sound request moves
	 * on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
						pendingPermissionTrack != -1)
				{
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Continues setting a sound once the storage permission was granted.
	 * @param requestCode Menu group of the request (1 ringtone, 2 notification, 3 alarm).
	 * @param permissions Permissions which were checked.
	 * @param grantResults Results matching the permissions.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The request code is the menu group that requestStoragePermission passed to
		// requestPermissions, so 1, 2 and 3 pick the ringtone, notification and alarm types. An
		// empty result array, which a cancelled request gives, sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear the pending state.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index that onCreateItemContextMenu stored; -1 means the item did
		// not come from that menu and goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		boolean logPlay = false;
		switch (menuItem.getGroupId()) {
			case 6:
				// Only records the item and shows the progress dialog; onPrepareDialog for id 3
				// then starts the fetch for trackInfoItem.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null) {
						this.trackInfoItem = item;
						this.showDialog(3);
					}
				}
				break;

			case 1:
				// Setting a sound needs the write-settings grant first and then storage. Without
				// the grant the request is parked and picked up again in onActivityResult.
				if (ringtoneMenuEnabled) {
					// Setting a sound needs the WRITE_SETTINGS permission first.
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String text = buildTrackText(item);
							// buildTrackText gives an empty string only when the item has neither
							// a title nor a URI; the fallback text is then formatted from
							// pendingTrack.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										NowPlayingFormatter.format(this, pendingTrack));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the track and play it once cached
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null &&
							item.isDownloadable() == true &&
							item.type.isLiveStream() == false)
					{
						// Each PendingIntent gets its own code from RequestCodes.next, so the load
						// and autoplay intents are not merged into one PendingIntent by the
						// system.
						int requestCode = RequestCodes.next();
						Playlist autoPlaylist = playlist;
						String title = item.title;
						Intent intent = new Intent(
								"com.mivorio.dev528355.app506243.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
								0);
						if (autoPlaylist != null) {
							intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
									autoPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
								Audio603809_PlaylistManager.getPreferencesName());
						if (title != null && title.isEmpty() == false) {
							intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
						}
						Intent loadIntent = Audio603809_PlaylistManager
								.buildLoadIntent(this, "Audio603809_playlist.json");
						intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download is started directly.
							// Otherwise the same request goes out as a DOWNLOAD intent with the
							// autoplay PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
								cacheIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
								cacheIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(cacheIntent);
							}
							logPlay = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download without autoplay. Live streams and items that are not downloadable are
				// skipped without a message.
				if (this.playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null &&
							item.isDownloadable() &&
							item.type.isLiveStream() == false)
					{
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else {
							audioCacheService.downloadWithDefaults(item.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; when none is bound the choice does
				// nothing.
				if (this.playlist != null &&
						audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			// Groups 14 and 15 both start the row through playTrack and count as a play for
			// analytics.
			case 15:
			{
				playTrack(trackIndex);
				logPlay = true;
				break;
			}

			case 16:
				// Pause (16) and stop (17) only act when the service holds this playlist and the
				// row is its current index. For a row that is not current they do nothing.
				if (audioService != null &&
						this.playlist != null &&
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null &&
						this.playlist != null &&
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				// Restart on the current row seeks the service to zero and clears the saved
				// progress. On any other row only the saved progress is cleared, which needs the
				// cache service. The rows are redrawn only when one of these happened.
				if (audioService != null &&
						this.playlist != null)
				{
					boolean restarted = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						restarted = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						restarted = true;
					}

					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (this.playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Deleting goes through the bound cache service when there is one, and
						// otherwise through a DELETE intent that starts the service.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Only plays that really started, that is a queued autoplay download or groups 14 and 15,
		// log the play event.
		if (logPlay) {
			getEventName();
			getString(R.string.Audio603809_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio603809");
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores the track-info and menu state from a saved bundle,
	 * then gets the playlist. An expandable playlist is loaded through the manager, or the
	 * activity waits for the manager when it is already busy; any other playlist is built here at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603809_activity_title);
		// The control bar is inflated from a stub. With an inflated id of NO_ID, the inflated root
		// keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// The recycler view must exist in the layout. Later code calls recyclerView.getAdapter in
		// many places without checking it for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean waitingForTrackInfo = false;
		// The track-info dialog counts as pending when it was showing or when a fetch was under
		// way, and either case makes the load below use a zero age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			waitingForTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				waitingForTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown at once; setTrackTitle also stores it back into
				// statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			// The AutoPlayTrack extra is read only on a fresh start, not when the activity is
			// recreated, so a rotation does not start the requested track again.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		/*
		 * If the playlist manager is loading or expanding the playlist,
		 * wait for its broadcast.
		 */
		if (Audio603809_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// For expandable playlists the saved copy is loaded with a maximum age of 86,400,000
			// ms (24 hours). A zero age is passed while the track-info dialog is showing or
			// pending.
			playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603809_track_types,
						R.array.Audio603809_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo == false && waitingForTrackInfo == false
						? 86400000L : 0L);
			}
			else {
				// Playlists that are not expandable are built here from the resource arrays with
				// the saved modes and bound straight away, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio603809/playlist_66";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio603809_track_files,
						R.array.Audio603809_track_titles,
						R.array.Audio603809_track_descriptions,
						R.array.Audio603809_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = resolveShuffleMode();
				tracks.repeatMode = resolveRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				bindAdapter();
			}
		}
		else {
			// On recreation the restored playlistExpandable and needRefreshAction stay as saved;
			// only a fresh start works them out again from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603809_track_types,
						R.array.Audio603809_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio603809_PlaylistManager.isExpanding(this)) {
				// Starts the spinner, or marks it to start once the menu is created, when the
				// manager is in the middle of an expand.
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info fields and clears showingTrackInfo when dismissed. Dialog 3 is
	 * the progress dialog shown while info is fetched; cancelling it cancels the task and removes
	 * the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(
			int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(
						trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// The dialog is removed rather than dismissed, so the next
							// showDialog(3) creates it again and onPrepareDialog starts a fresh
							// fetch.
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Create our options menu */
	@Override
	public boolean onCreateOptionsMenu(
			Menu menu)
	{
		// Keeps the share action only when enabled, and keeps the refresh item only when
		// needRefreshAction is set. A spinner requested before the menu existed starts here, now
		// that refreshMenuItem is known.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a track-info fetch still in progress so its callback does not post dialog changes
	 * after destroy.
	 */
	@Override
	public void onDestroy() {

		// Shut down any pending track info task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set result to false are also passed to the superclass. This includes the two
		// shuffle items, which still change the mode here first.
		boolean result = true;
		switch (item.getItemId()) {
			default:
				result = false;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so that bindAdapter's
				// restoreListPosition puts the list back where it was once the new playlist
				// arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio603809_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio603809");
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share: {
				// Share text is, in order: the service's now-playing text plus its item URI when
				// the service is prepared, then the local current item, then a generic line
				// formatted from pendingTrack.
				String text = "";
				if (audioService != null &&
						audioService.isPrepared() == true)
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							title.equals(getString(R.string.no_track)) == false)
					{
						// The placeholder no-track text is never shared as a title.
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null &&
							audioItem.hasUrl() == true)
					{
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					text = buildTrackText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							NowPlayingFormatter.format(this, pendingTrack));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					result = false;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so that restoreListPosition can return to it.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog)
	{
		// Dialog 2 fills the title and shows each of artist, album, year, stream status and
		// description only when its value is non-empty; empty ones hide the heading, line and
		// text. Dialog 3 starts the fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo == true &&
						trackInfoView != null)
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionHeadingLine != null) {
							descriptionHeadingLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a post, after the text has
								// been laid out; scrolling before that would have nothing to
								// scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionHeadingLine != null) {
							descriptionHeadingLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams fetch stream metadata unless this URI was the last one that
					// failed; in that case the dialog shows with empty metadata straight away.
					// Other items read tags from an asset or a file.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri) == true) {
							trackInfoItem = item;
							MetadataFetchTask.LoadCallback completionHandler = new MetadataFetchTask.LoadCallback() {
								@Override
								public void onLoaded(
										TrackMetadata response)
								{
									// A null response means the fetch failed, and that URI is then
									// remembered as lastBadHtml.
									if (response != null) {
										showTrackInfo(item, response);
									}
									else {
										// Remember the failing stream so it isn't queried again
										lastBadHtml = item.uri;
										showTrackInfo(item, TrackMetadata.empty());
									}
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(completionHandler);
							// trackInfoTask is stored so that cancelling the progress dialog, or
							// onDestroy, can cancel this fetch.
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						trackInfoItem = item;
						TrackInfoListener completionHandler = new TrackInfoListener() {
							@Override
							public void onTrackInfo(
									final TrackInfo response)
							{
								// The title is the item's. The tags come from the file; a null
								// result falls back to the item's own fields.
								final AudioItem details = item;
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Runs on the handler: it removes the progress dialog,
											// stores the fields and then shows dialog 2, which
											// onPrepareDialog fills from these fields.
											removeDialog(3);
											trackInfoTitle = details.title;
											trackInfoAlbum = response != null ? response.album : details.album;
											trackInfoArtist = response != null ? response.artist : details.artist;
											trackInfoYear = response != null ? response.year : details.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(completionHandler);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								// Asset paths get the playlist's folder in front when the folder
								// is non-empty. For example, folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								String folderPath = playlist != null ? playlist.folder : null;
								if (folderPath != null) {
									if ("".equals(folderPath) == false) {
										uri = folderPath + "/" + uri;
									}
								}

								assetTask.execute(getAssets().openFd(uri));
							}
							catch (IOException e) {
								// If the asset cannot be opened, the pending fetch is cleared and
								// the progress dialog is removed, so no info dialog appears.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileTask = new FileInfoTask(completionHandler);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				}
				else {

					// No item to show, so dismiss the progress dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/** Prepare our options menu based on the current state.
	 * @param menu Menu object to prepare.
	 * @return true if menu handled, false if not handled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
			Menu menu)
	{
		// Checks the submenu entry that matches the current mode. Shuffle has two entries, and any
		// mode other than SEQUENTIAL counts as on; repeat falls back to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int optionItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					optionItemId = R.id.shuffle_mode_off;
				}
				else {
					optionItemId = R.id.shuffle_mode_on;
				}

				MenuItem modeItem = shuffleMenu.findItem(optionItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int optionItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						optionItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						optionItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(optionItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the activity, an expanded status starts the expand again, which shows
		// the spinner. A saved status reloads the saved copy with the 24-hour age. Other statuses
		// leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio603809_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
			Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(
			Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item being fetched is saved only while a fetch is under way; onCreate treats its
		// presence as a pending info request.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The live scroll offset is read only while the info dialog is showing; otherwise the last
		// value is not written to the bundle.
		if (showingTrackInfo == true &&
				trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString(
				"StatusText",
				statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, all of which
	 * onStop releases. The preferred player type is read again each time the activity starts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		final Intent intent;
		// bindRequested keeps a second start from binding again while the first connection is
		// still on its way.
		if (serviceBound == false &&
				bindRequested == false)
		{
			bindRequested = true;
			intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheBound == false)
		{
			// cacheBound takes the bindService result, so it can be true before the connection
			// arrives, and onStop unbinds in that case as well.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs the controls right away. A service bound earlier may not have connected yet, and
		// the connection callback updates the controls again when it does.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable &&
				Audio603809_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a bind request is outstanding, and clears both flags so the next
		// onStart binds again.
		if (serviceBound == true || bindRequested == true)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view and seek bar are set to null, so the next setTrackTitle or
		// updatePlaybackUi looks them up again.
		trackTitleView = null;
		seekBar = null;
		resetTitleBlink();
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Selects a track in the list and asks the audio service to play it.
	 * @param trackIndex Index of the track to play.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// The title view is set to null, so updatePlaybackUi treats the title as unset and
				// takes the now-playing text from the service.
				trackTitleView = null;
				if (serviceBound == false)
				{
					bindRequested = true;
					// Unreachable with a null service because of the check above. When the
					// connection has dropped, it binds again with the play intent itself.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Records the waiting request, then either asks for storage permission (after a rationale
	 * dialog when Android suggests one) or, when it is already granted, sets the sound now and
	 * clears the request. The permission request code is the sound type, which
	 * onRequestPermissionsResult switches on.
	 */
	private void requestStoragePermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							/**
							 * Check answer.
							 * @param dialog Dialog object being acted upon.
							 * @param which Button clicked, positive or negative.
							 */
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// User said no, abort request
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// User said yes, complete request
										ActivityCompat.requestPermissions(Audio603809.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {

								// User canceled, abort request
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
			}
		}
		else {
			// Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types
			switch (type) {
				case 1:
					setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the user to allow write-settings access. OK opens the system screen for this package
	 * with request code 50, and onActivityResult carries on from there; any other answer drops the
	 * waiting request.
	 */
	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					/**
					 * Check answer.
					 * @param dialog Dialog object being acted upon.
					 * @param which Button clicked, positive or negative.
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User said no, abort request
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {

						// User canceled, abort request
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Puts the playlist into the manager's static holder and then starts the SAVE action for
	 * Audio603809_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.SAVE",
				null, Audio603809.this, Audio603809_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603809_playlist.json");
		Audio603809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age in milliseconds.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.LOAD",
				null, this, Audio603809_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603809_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Puts an empty playlist with the key and modes into the manager's holder, then asks the
	 * manager to fill it from the track resource arrays and save it afterwards. PLAYLIST_EXPANDED
	 * or ERROR stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603809.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio603809_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio603809/playlist_66";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio603809_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio603809_track_files);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio603809_track_titles);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio603809_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio603809_track_types);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603809_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Carries the service's playback state over to a newly loaded playlist
	 * and hands the playlist to the service.
	 */
	private void transferPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// By the time this is called, the caller has already set the playlist field to
				// newPlaylist, so this compares the service's copy with the new list.
				if (servicePlaylist.isIdentical(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used while its item still matches the playing
					// item. Otherwise the playing item is looked up in the new list, first by item
					// and then by URI. For example, with the service's index at -1 and the playing
					// item at position 5 of the new list, the index becomes 5.
					if (currentTrackIndex == -1 ||
							AudioItem.areSame(
									servicePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}

					// Only move the playlist if there is a valid current track.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied even when the service's copy is identical and the
				// index was not touched.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Syncs the playback controls with the audio service.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					this.isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the service's text only when the view is not looked
					// up yet, no title is stored, or the placeholder is showing.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)) == true)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					msec = audioService.getDuration();
					if (msec != -1) {
						setTotalTime(TimeFormatter.format(msec));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Seek when the user drags the bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						// Only drags by the user move playback, so progress set by code does not
						// feed back into seekTo. When another playlist is playing, the label
						// follows the thumb but no seek is sent.
						if (fromUser == true &&
								audioService != null)
						{
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blinker and leaves the time label visible; when the label has not been looked up
	 * yet, nothing happens.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null &&
				currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(
			String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The pause button shows only when playback is running on this playlist; in every other case
	 * the play button shows, and exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(
			boolean isPlaying)
	{
		boolean hidePlayButton;

		if (isPlaying &&
				isPlayingThisPlaylist())
		{
			hidePlayButton = true;
		}
		else {
			hidePlayButton = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlayButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hidePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text for one item. A titled item gives the title, then album, artist and
	 * year in brackets for the non-empty ones, then its URI when it has one. For example, "Song",
	 * album "A", year "1999" and URI "a.mp3" give "Song (A, 1999) a.mp3" inside the listening_to
	 * string. An untitled item gives only its URI, and an empty result gives "".
	 */
	private String buildTrackText(AudioItem item) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String fullTrackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title == null ||
					title.length() <= 0)
			{
				String url = item.uri;
				if (url != null &&
						url.length() > 0)
				{
					fullTrackInfo = item.uri;
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				String infoHeader = title;
				hasAlbum = album != null &&
						album.length() > 0 ? true : false;
				hasArtist = artist != null &&
						artist.length() > 0 ? true : false;
				hasYear = year != null &&
						year.length() > 0 ? true : false;

				if (hasAlbum || hasArtist || hasYear) {
					infoHeader = title + " (";
					if (hasAlbum) {
						infoHeader += album;
						if (hasArtist) {
							infoHeader += ", " + artist;
						}
						if (hasYear) {
							infoHeader += ", " + year;
						}
					}
					else if (hasArtist) {
						infoHeader += artist;
						if (hasYear) {
							infoHeader += ", " + year;
						}
					}
					else if (hasYear) {
						infoHeader += year;
					}
					infoHeader += ")";
				}

				if (item.hasUrl()) {
					if (infoHeader.length() > 0)
					{
						fullTrackInfo = infoHeader + " ";
					}
					else {
						fullTrackInfo = infoHeader;
					}
					fullTrackInfo += item.uri;
				}
				else {
					fullTrackInfo = infoHeader;
				}
			}
		}
		return fullTrackInfo.length() > 0 ?
				getString(R.string.listening_to, fullTrackInfo) : "";
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter the first time and only swaps the playlist after that, then restores the
	 * scroll. With a service bound, a waiting autoplay request starts when the service is stopped,
	 * or when it is paused on another playlist. Otherwise the request is dropped.
	 */
	private void bindAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio603809));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Start a requested track once the service and playlist are ready
		if (playlist != null &&
				audioService != null)
		{
			if (autoPlayTrack >= 0) {
				boolean isPlaylistLoaded = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() &&
						isPlaylistLoaded == false)
				{
					playTrack(autoPlayTrack);
				}
				// The requested index is used up even when the service was playing and nothing
				// started.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isPlaylistLoaded = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused() &&
						isPlaylistLoaded == false)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * readSavedRepeatMode returns OFF by default whenever the preferences exist, so the playlist
	 * and service fallbacks are reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {

		// Saved preference first, then the playlist, then the service.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode() {

		// Saved preference first, then the playlist, then the service.
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String repeatModeString = preferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored value that is not a RepeatMode name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String shuffleModeString = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then shows it, saves
	 * it under PLAYLIST_MODE and shows the toast. Turning shuffle on reshuffles the local list
	 * every time. The service's list is reshuffled only when its order differs from the local one.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String toast)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Reshuffle the service playlist unless it holds the same tracks.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist) == false) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next resolveShuffleMode reads the new value.
				editor.commit();
			}
		}
		if (toast != null &&
				toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, then updates the indicator, saves it
	 * under REPEAT_MODE and shows the toast when there is one.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String toast)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null &&
				toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Reuses one Toast object and changes its text, so quick taps change what the toast says
	 * instead of making a new toast each time. Null or empty messages show nothing.
	 */
	private void showToast(
			String message)
	{
		if (message != null &&
				message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sequential shows the plain shuffle icon in the secondary color, shuffle uses the primary
	 * color, and any other mode falls back to the sequential look and returns early.
	 */
	private void updateShuffleIndicator(
			Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = secondaryColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off and all-tracks use the plain repeat icon, one-track uses the repeat-one icon, and only
	 * off uses the secondary color. The color filter at the end of the method decides the final
	 * tint.
	 */
	private void updateRepeatIndicator(
			Playlist.RepeatMode mode)
	{
		int color;
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			color = secondaryColor;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share the same listener, which tells them apart by the which value,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing the dialog without a button goes to the
	 * cancel listener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
					listener).setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Works out the primary color (from the argument, or from the toolbar theme's text color when
	 * it is -1) and derives the secondary color from the theme. Buttons and time labels are tinted
	 * primary, the shuffle and repeat indicators secondary. A style id of 0 keeps the colors from
	 * before.
	 */
	private void applyThemeColors(
			int colorFromTheme)
	{
		int styleId;
		if (colorFromTheme == -1) {
			// Take the color from the toolbar theme.
			styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.wrapTheme(this, styleId));
			}
		}
		else {
			primaryColor = colorFromTheme;
		}
		secondaryColor = primaryColor;
		styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.wrapTheme(this, styleId), primaryColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private void setTotalTime(
			String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	/**
	 * True whenever the service holds the same playlist as the activity, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null &&
				playlist != null)
		{
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * A device with no telephony manager counts as able to ring; only one that reports
	 * PHONE_TYPE_NONE counts as unable.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Asks the ringtone service to set a track as ringtone, notification
	 * or alarm sound.
	 * @param itemIndex Index of the track in the playlist.
	 * @param ringtoneType Constant RingtoneManager.TYPE_*
	 */
	private void setTrackAsSound(
			int itemIndex,
			int ringtoneType)
	{
		if (isExternalStorageMounted() == true) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {

					// Live streams can't be set as sounds.
					if (item.type.isLiveStream() == true) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds are allowed on any device; a ringtone also
						// needs telephony.
						if (hasTelephony() == true ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the label of a sound type.
	 * @param soundType Constant RingtoneManager.TYPE_*
	 * @return The label; throws for unknown types.
	 */
	private String getSoundTypeLabel(
			int soundType)
	{
		int labelResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelResId);
	}

	/**
	 * Shows the spinner in the refresh item when the menu exists. Before that it only sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu created after the spinner was hidden does not
	 * show it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is stored even when the view is missing, so later placeholder checks and the
	 * saved state see the latest title.
	 */
	private void setTrackTitle(
			String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Shows the track info dialog for an item and its stream metadata.
	 */
	private void showTrackInfo(
			final AudioItem item,
			final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String crlf;
					String title;
					String headerTitle;
					if (metadata != null &&
							metadata != TrackMetadata.empty())
					{
						crlf = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							headerTitle = item.title + crlf + crlf +
									metadata.getSongTitle();
						}
						else {
							headerTitle = item.title;
						}
						title = "";
						// A status of zero is shown as offline and any other value as online.
						title += getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						title += crlf;
						title += getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
						title += crlf;
						title += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						title += crlf;
						title += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						title += crlf;
						title += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					else {
						headerTitle = item.title;
						title = "";
					}
					trackInfoTitle = headerTitle;
					trackInfoShoutcast = title;
					// Stream info has no tags, so artist, album and year are cleared and those
					// rows are hidden when dialog 2 is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads the first visible row saved by saveListPosition from the activity's own preferences
	 * and scrolls there, with 0 when nothing is saved.
	 */
	private void restoreListPosition() {
		int listIndex;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which happens with an empty list or before layout,
			// so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The player state and current index are stored next to the scroll position
					// only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
