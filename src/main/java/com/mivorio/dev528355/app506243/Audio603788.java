/*
 * Drives an audio player screen that lists a playlist's tracks and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads. The playlist is either
 * built in place from resource arrays in onCreate or, when it is expandable, loaded or expanded by
 * the Audio603788_PlaylistManager service, whose results arrive through PlaylistManagerReceiver.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them, so each start/stop pair sets up and tears down once. The
 * activity's playlist object is handed to or adopted from the service, and
 * isPlayingCurrentPlaylist() gates most control updates so playback of another playlist leaves
 * this screen untouched. Context-menu actions add track-info dialogs, downloads and a permission
 * chain for setting a track as ringtone, notification or alarm sound.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio603788 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Added to every filter registered in onStart; an intent matches a filter only if each of its
	 * categories is listed there, so broadcasts with this category or with none pass.
	 */
	private static final String RECEIVER_CATEGORY = "android.intent.category.DEFAULT";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one on only
	 * one side makes the restore fall back to null, false or 0.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Launch-intent extras, read only when onCreate runs without saved state, so a recreated
	 * activity does not replay the requested track.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Keys for the track-info dialog contents, saved so the dialog can be rebuilt with the same
	 * text and scroll offset after recreation.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Preference keys holding enum names in the file from getPrefs(); loadShuffleMode and
	 * loadRepeatMode parse them with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound-setting request.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Maximum age, 86,400,000 ms or 24 hours, passed to loadPlaylist; onCreate passes 0 instead
	 * while a track-info dialog is shown or being fetched.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

	// Request codes for setting a track as ringtone, notification sound or alarm sound
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance shares one policy; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
	private int backgroundColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when no view was found; compared against
	 * the no_track string to decide whether a new title may overwrite it, and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Obtained in onCreate; onStart registers the receivers with it, so onCreate must have run
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is null while unregistered: onStart registers only a null one and onStop
	 * unregisters and nulls it, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset restored in onPrepareDialog; showTrackInfoDialog resets it to 0 for a freshly
	 * fetched item.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog texts filled by showTrackInfo and read by onPrepareDialog; an empty or null value
	 * hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while DIALOG_GETTING_TRACK_INFO is up; it is parcelled into
	 * the saved state so a recreated activity restarts the fetch when the dialog is prepared
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null; isNewHtml compares against
	 * it so that URI is not fetched again. volatile makes a write from any thread visible to the
	 * others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays describe an expandable playlist; then the list comes through the
	 * playlist manager service and is saved in onStop, otherwise onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are available; cleared
	 * after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * recreated for a configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Passed to NowPlayingFormatter for the fallback share text; stays -1 unless changed
	 * elsewhere.
	 */
	int nowPlayingIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; refreshSpinning remembers that the
	 * spinner was requested before the menu existed so it can be shown then.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton, pauseButton;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	/**
	 * The sound-setting request (a SET_* code and a list position) waiting on a permission; -1
	 * means none, and every outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Reused so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyThemeColors at the end of onCreate and whenever
	 * applyColors runs.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBindPending means bindService was called, serviceBound that onServiceConnected ran;
	 * onStop unbinds on either, because a bind that has not connected yet still has to be
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Set in onServiceConnected and nulled in onDestroy; absent until the first bind completes,
	 * hence the null checks throughout.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * blinkVisible is the visibility the next tick applies, so successive ticks alternate the
	 * current-time label between shown and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Reads the service position once a second and reposts itself only while playing, so the loop
	 * ends on pause or stop. A position of -1 means none and the label falls back to 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				// onStop nulls seekBar, so a tick that arrives after the activity stops returns
				// without reposting.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private SeekBar seekBar;

	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the player controls from service broadcasts, but only while the service holds this
	 * activity's playlist; playback of another playlist never touches these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button and zeroes the progress before a duration
					// is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped blanks the title unless it already shows the no_track text, which is
					// kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}
						break;

					// Playing re-reads duration and position through refreshPlaybackUi, which also
					// restarts the one-second updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					// Paused starts the blinking current-time label; every other state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				// Rebinds every row after any state change so rows that depend on playback state
				// are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes straight from the SEEK_POSITION extra, defaulting to 0 when
				// it is absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. Otherwise, if the service is stopped and
				// the title is not no_track, the title is blanked: with a stopped service and
				// title "Song", text "Next" becomes "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Clear the title if playback has stopped and a status is already shown
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null) {
						String noTrack = getString(R.string.no_track);
						if (!statusText.equals(noTrack)) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
				// The error text replaces the title; a broadcast without a message leaves the
				// title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for the toasts in setAsSound; any other type
	 * throws, so callers pass only ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int soundType)
	{
		int strId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(strId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: the permission is checked again, a pending
		// request moves on to the storage-permission step, and a refusal drops it.
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestRingtonePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}

				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; the service instance comes from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync below so controls reflect the service state as soon as
			// it is reachable.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			// Sync our playlist with the one held by the service
			if (playlist != null && audioService != null) {
				// If the service holds a non-empty playlist that isSamePlaylist reports as ours,
				// this activity adopts the service's object so both share one current index and
				// order; if the service has none or an empty one, it receives ours. A different
				// non-empty playlist is left alone.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Each hand-off in this class sets startPosition to 0 and turns auto-play
						// off before any explicit play request.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launch intent takes precedence over pendingAutoPlay;
				// both are cleared so the request plays once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Done last, after the playlist may have been replaced by the service's copy.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Switches the service to the shared audio_cache.dat before passing it the
			// activity-specific file name to merge and delete.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio603788_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	@Override
	public void onDestroy()
	{
		// Cancels any running track-info fetch and drops the pending item before the base class
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on each start so a changed preference applies without recreating the activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action and BIND_AUTO_CREATE creates the service if needed; the
		// connection callback then syncs the playlist.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			// Bind to the audio service; onServiceConnected() syncs the playlist
			Intent bindIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The return value of bindService is kept, so a bind that failed is not unbound in
			// onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Filters cover every action that AudioServiceReceiver tests; an action left out here
		// would never reach it.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
			broadcastFilter.addCategory(RECEIVER_CATEGORY);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(RECEIVER_CATEGORY);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Covers every result the playlist manager reports; PlaylistManagerReceiver handles
		// loaded, not-loaded, expanded and error.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(RECEIVER_CATEGORY);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the bind completes this shows whatever state the current service reference
		// allows; on a first start it shows the disabled 0:00 state until onServiceConnected calls
		// it again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saves an expandable playlist on each stop unless the manager is already saving, so two
		// saves never run at once.
		if (playlistExpandable) {
			boolean playlistBusy = Audio603788_PlaylistManager.isBusySaving(this);
			if (! playlistBusy) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds before unregistering receivers; after this no service callbacks or broadcasts
		// reach the activity until the next onStart.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next use looks both views up again, and so any pending progress tick
		// stops.
		trackTitleView = null;
		seekBar = null;

		resetBlink();
		hideRefreshProgress();
	}

	private void refreshPlaybackUi()
	{
		// Looks the seek bar up on each call, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// If the service is playing our playlist, enable the seek bar
			// and show the current playback state.
			boolean enable = (audioService != null && isPlayingCurrentPlaylist());
			if (enable) {

				seekBar.setEnabled(true);

				// Only a prepared track has a duration; unprepared ones just show progress 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title is set or it reads no_track, so an
					// error message from the ERROR broadcast stays visible.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					int currentPosition = audioService.getPosition();
					String currentPositionText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					setCurrentTimeText(currentPositionText);

					String totalTimeText;
					int trackDuration = audioService.getDuration();
					// -1 from getDuration or getPosition means unknown and is shown as 0:00.
					if (trackDuration != -1) {
						totalTimeText = TimeFormatter.format(trackDuration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					// Only schedule progress updates while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on each call. Only user drags seek, and only while our playlist is
				// loaded; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Called with the enabled branch only, since audioService is known to be non-null
				// there.
				updatePlayPauseButtons(audioService.isPlaying());
			}

			// Otherwise disable the seek bar and reset the time labels.
			else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				// Redraws the rows so none keeps a playing highlight while another playlist plays.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * A missing TelephonyManager counts as telephony; otherwise PHONE_TYPE_NONE, as on a device
	 * without a phone radio, gives false and hides or refuses the ringtone option.
	 */
	private boolean hasTelephony()
	{
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephony;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// ANDed with isPlayingCurrentPlaylist, so the play button shows whenever the service plays
		// another playlist; exactly one of the two buttons is visible after each call.
		playing = playing && isPlayingCurrentPlaylist();

		// Show either the play or the pause button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Null is never new. After a failed fetch for URI X sets lastBadHtml to X, asking again for X
	 * returns false and the dialog opens with empty metadata without fetching.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the fetch state first so a cancel or save arriving afterwards sees nothing
		// pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// Posted to the main handler so the dialog work happens on the UI thread whichever
			// thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void resetBlink()
	{
		// Forces the label visible after stopping, so a blink stopped in its hidden phase does not
		// leave the time invisible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even if the view is missing, so later comparisons and the saved
		// state still see the new title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Both time setters look their views up lazily and do nothing when the layout lacks them.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands our playlist to the service and starts it with the current index, or 0
			// without a playlist; startService keeps the service running beyond this binding.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				int playlistPosition = 0;
				if (playlist != null) {
					playlistPosition = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlistPosition);
				intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio603788_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603788");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		// Previous and next go through the service while it plays our playlist,
		// otherwise they only move the selection in the list.
		else if (viewId == R.id.prev) {
			// isPlayingCurrentPlaylist implies a non-null service, so these branches can use it
			// directly.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			if (playlist != null) {
				// With no playback of ours, previous and next only move the selection and rebind
				// the rows.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603788_activity_title);

		// The controls layout is inflated into the stub before the buttons below are looked up,
		// since they live in it.
		ViewStub rootView = (ViewStub) findViewById(R.id.music_controls);
		if (rootView != null) {
			rootView.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			rootView.setInflatedId(View.NO_ID);
			if (rootView.inflate() == null) {
				rootView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean waitingForTrackInfo;
		if (savedInstanceState != null) {
			// waitingForTrackInfo is true when the info dialog was showing or a fetch was still
			// pending at save time.
			waitingForTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = waitingForTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A pending item means the track info was still being fetched
			if (pendingTrackInfoItem != null) {
				waitingForTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			waitingForTrackInfo = false;
		}

		// Only a fresh launch reads the extras, so a rotation does not replay the requested track.
		Intent launchIntent = getIntent();
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra(AUTOPLAY_TRACK, -1);
			launchIntent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;

		// If the manager is not already loading: an expandable playlist is loaded with a 24-hour
		// limit on a plain start or 0 while track info is involved; otherwise the playlist is
		// built at once from the resource arrays and shown.
		if (! Audio603788_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio603788_track_types,
				R.array.Audio603788_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !waitingForTrackInfo
					? PLAYLIST_EXPIRATION_MILLISECS
					: 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio603788/playlist_59";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio603788_track_files,
					R.array.Audio603788_track_titles,
					R.array.Audio603788_track_descriptions,
					R.array.Audio603788_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshTrackList();
			}
		} else {
			// With a load already running its result arrives through PlaylistManagerReceiver once
			// onStart registers it; flags are recomputed only on a fresh start, and the spinner
			// shows while it expands.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio603788_track_types,
					R.array.Audio603788_track_files);
			}
			if (Audio603788_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are rechecked. An EXPANDED status triggers a fresh expansion
		// and skips loading; SAVED reloads the file with the 24-hour limit; other statuses change
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio603788_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position on every pause so a later restoreListScroll returns to it.
		saveListScroll();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field for onPrepareDialog and
				// onSaveInstanceState; OK and cancel both clear showingTrackInfo so the dialog is
				// not restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, clears the pending item and
				// removes the dialog, so the next showDialog builds a new one and onPrepareDialog
				// starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, including automatic re-showing after recreation, which is why
		// the fetch below starts here and not in onCreateDialog.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					trackInfoTitleView.setText(
						(trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title)
					);
				}
				// Each of the five sections below shows its heading, divider and text only when
				// the value is non-empty, and hides all three otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the dialog is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A live stream gets a metadata fetch unless its URI last failed; an asset gets an
			// AssetInfoTask on an opened descriptor; anything else gets a FileInfoTask on its URI.
			// Each path ends in showTrackInfoDialog.
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;

						MetadataFetchTask.LoadCallback metadataCallback = new MetadataFetchTask.LoadCallback()
						{
							@Override
							public void onLoaded(TrackMetadata metadata)
							{
								if (metadata == null) {
									// Remember the failing page so it is not fetched again
									lastBadHtml = pendingItem.uri;
									showTrackInfoDialog(pendingItem, TrackMetadata.empty());
								} else {
									showTrackInfoDialog(pendingItem, metadata);
								}
							}
						};
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{pendingItem.uri});
						return;
					}
					showTrackInfoDialog(pendingItem, TrackMetadata.empty());
					return;
				}
				pendingTrackInfoItem = pendingItem;
				TrackInfoListener fileInfoCallback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// File tags are not shown: the dialog keeps the item's title and
						// description.
						showTrackInfoDialog(pendingItem, null);
					}
				};
				if (pendingItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
					trackInfoTask = assetInfoTask;
					try {
						String filename = pendingItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a
						// null or empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// Without a pending item the progress dialog is dismissed without fetching.
			if (handler != null) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	private void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String trackTitle;
		// TrackMetadata.empty() is compared by reference. Real metadata appends a blank line and
		// the song title when present, and fills the status section with online state and listener
		// and bitrate counts.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLineSymbol = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0
				? item.title + newLineSymbol + newLineSymbol + metadata.getSongTitle()
				: item.title;
			trackInfoTitle = trackTitle;
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newLineSymbol + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
				+ newLineSymbol + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
				+ newLineSymbol + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
				+ newLineSymbol + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
		// description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as a row no longer bound to an item, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio603788_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603788");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the list position; onContextItemSelected
		// decodes both. The ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Checks the cache state of the playlist's tracks in the background.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Read and written from the background thread in doInBackground.
		 */
		Audio603788 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles each track's cache record with the files on disk and the service's
			// playback state, and returns whether any record changed so onPostExecute can redraw
			// the list.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another playlist, the current track is
					// AudioItem.empty(), so no entry counts as the playing track.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack
						= playing
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null) {
							String setupUrl = entry.uri;
							boolean isCurrentPlayingTrack = entry.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(setupUrl)) {
								CacheItem item = activity.cacheService.getItem(setupUrl);
								if (item.cached) {
									// A cached flag survives only if caching is enabled and the
									// file still exists. A DOWNLOADED record becomes cached when
									// its file exists, or falls back to NONE when it is missing.
									if (!(keepCache && activity.cacheFileExists(item.fileName))) {
										activity.cacheService.setItemFlag(setupUrl, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(setupUrl, true);
									} else {
										activity.cacheService.setItemStatus(setupUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued items start downloading when auto-download is on, but
								// only downloadable, non-live tracks.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (entry.isDownloadable() && !entry.type.isLiveStream()) {
										activity.cacheService.downloadWithDefaults(entry.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playing || !isCurrentPlayingTrack)) {
									activity.cacheService.setItemStatus(setupUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing track gets STREAMING, PLAYING or PAUSED from the
							// service; a track neither playing nor paused keeps its record as is.
							if (playing && isCurrentPlayingTrack) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(setupUrl, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the cached-flag and DOWNLOADED
					// reconciliation runs.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry == null) continue;
						String setupUrl = entry.uri;
						if (activity.cacheService.hasItem(setupUrl)) {
							CacheItem item = activity.cacheService.getItem(setupUrl);
							if (item.cached) {
								if (keepCache && activity.cacheFileExists(item.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(setupUrl, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCache && activity.cacheFileExists(item.fileName)) {
									activity.cacheService.setItemFlag(setupUrl, true);
								} else {
									activity.cacheService.setItemStatus(setupUrl, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			Boolean cacheChanged = (Boolean) arg;
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean cacheFileExists(String path)
	{
		// A null or empty name counts as missing; the on-disk path comes from the cache service.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getItemPath(path)).exists();
	}

	private void showRefreshProgress()
	{
		// With the refresh item present the spinner replaces it at once; otherwise refreshSpinning
		// records the request for onCreateOptionsMenu.
		boolean needRefreshSpin = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needRefreshSpin = false;
		}
		refreshSpinning = needRefreshSpin;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	@Override
	protected final void applyColors(int background, int foreground)
	{
		// A background of -1 leaves the controls' background as it was; the foreground goes to
		// applyThemeColors, where -1 means use the theme.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(foreground);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio603788_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar when sharing is enabled and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The shuffle items leave handled false, so the base class also receives them; the repeat
		// items count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				handled = true;
				String text = "";
				// Share text comes from the prepared service: "listening to" plus the title unless
				// it is no_track, then the item's URI if it has one. Without a prepared service it
				// uses the playlist's current item, and an empty result falls back to
				// NowPlayingFormatter.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrackText = getString(R.string.no_track);
						if (! trackTitle.equals(noTrackText)) {
							text = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildTrackDescription(audioItem);
					}
				}
				// Default listening message if there's no item specific text
				if (text.length() == 0) {
					text = getString(R.string.listening_to, NowPlayingFormatter.format(this, nowPlayingIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;

			case R.id.refresh:
				// Saving the scroll first lets refreshTrackList return to the same row once the
				// expanded playlist arrives.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio603788_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio603788");
				handled = true;
				break;

			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Applied to the service, our playlist, the indicator and the preferences; commit writes
		// synchronously, and the stored value wins in later getRepeatMode calls.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void applyThemeColors(int color)
	{
		// For -1 the colour comes from the toolbar theme's text colour, or the previous
		// activeColor stays if that theme attribute does not resolve. inactiveColor is the theme's
		// secondary text colour, or activeColor when there is no theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		}
		int activeColor = this.activeColor;

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		int inactiveColor = this.inactiveColor;
		// The mode indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator later retint them by mode.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			// Created once with empty text and updated in place, so repeated toggles do not stack
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Our playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
		// reshuffled only when hasSameOrder reports that its order differs from ours.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					sameOrder = audioPlaylist.hasSameOrder(playlist);
				}
				if (! sameOrder) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			Resources resources = getResources();
			int imageColor;
			// SHUFFLE tints the icon with the active colour; SEQUENTIAL resets the icon and uses
			// the inactive colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageColor = inactiveColor;
					break;

				case SHUFFLE:
					imageColor = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			Resources resources = getResources();
			int imageColor;
			// ONE_TRACK switches to the repeat-one icon; OFF uses the inactive colour and both
			// repeating modes the active one.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageColor = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageColor = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageColor = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position set when the menu was built, and the group id
		// selects the action.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// For groups 1 to 3, with write-settings access the flow goes straight to the
				// storage-permission step; without it the settings screen opens first and
				// onActivityResult resumes the request.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE, position);
						}
					}
					break;

				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(SET_NOTIFICATION, position);
						}
					}
					break;

				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(SET_ALARM, position);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackDescription = buildTrackDescription(audioItem);
								// A track with no title or URI falls back to the generic
								// listening_to text.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, NowPlayingFormatter.format(this, nowPlayingIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only records the item; onPrepareDialog for the progress dialog
							// starts the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Builds a PendingIntent that plays this track with its playlist id and title,
				// plus a nested one that reloads the playlist file, for the cache service to fire
				// after the download. Each uses a fresh RequestCodes value, because with flags 0
				// an equal PendingIntent would return the existing one with its old extras.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
							&& ! audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent autoplayIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null,
								this, AudioService.class);
							autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
							autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
								Audio603788_PlaylistManager.getActionPrefix());
							if (trackTitle != null && ! trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", trackTitle);
							}
							Intent playlistIntent = Audio603788_PlaylistManager.createLoadIntent(this,
								"Audio603788_playlist.json");
							autoplayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
							PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode,
								autoplayIntent, 0);
							if (autoplayPendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent carries the same URI and auto-play
								// intent.
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.uri, false, true, autoplayPendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio603788_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio603788");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
							&& ! audioItem.type.isLiveStream()) {
							// Unbound, the download goes through a DOWNLOAD intent with auto-play
							// off; bound, it uses the service's default settings.
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadWithDefaults(audioItem.uri);
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getString(R.string.Audio603788_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603788");
					break;

				case 16: // Pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 18: // Reset playback position
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The current track is rewound to 0 in the player and in its saved
						// progress; any other track only has its saved progress cleared, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;

				default:
					// Unknown groups, and items without a position, go to the base class.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are non-empty, adds the URI for web
	 * links, and uses the URI when there is no title. For example, title "Song" with artist "Band"
	 * and no album or year gives "Song (Band)". A non-empty result is wrapped in the listening_to
	 * string; an empty one stays empty.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String trackDescription = "";
		// For a titleless item that has a URI, the description is the URI itself.
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			trackDescription = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				trackDescription += " (";
				if (hasAlbum) {
					trackDescription += album;
					if (hasArtist) {
						trackDescription += ", " + artist;
					}
					if (hasYear) {
						trackDescription += ", " + year;
					}
				} else
				if (hasArtist) {
					trackDescription += artist;
					if (hasYear) {
						trackDescription += ", " + year;
					}
				} else
				if (hasYear) {
					trackDescription += year;
				}
				trackDescription += ")";
			}
			if (audioItem.hasUrl()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += audioItem.uri;
			}
		} else
		if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			trackDescription = audioItem.uri;
		}
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	private void requestRingtonePermission(int setType, int position)
	{
		// Recorded first so the rationale dialog and onRequestPermissionsResult know which sound
		// and row to set.
		pendingType = setType;
		pendingIndex = position;
		String writable = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, writable);
		// Without storage permission the request goes out with setType as its request code, after
		// a rationale dialog when the system asks for one; with it, the sound is set at once and
		// the pending request is cleared.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writable)) {
				// Explain why the permission is needed before requesting it
				DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio603788.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, cancel, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
			return;
		}
		switch (setType) {
			case SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	private void requestWriteSettingsPermission(int setType, int position)
	{
		// Kept until onActivityResult or a dismissal clears it.
		pendingType = setType;
		pendingIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this package; the result
						// returns to onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, cancel, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the SET_* values passed by requestRingtonePermission. For a ringtone
		// on row 4, pendingIndex 4 leads to setAsSound(4, TYPE_RINGTONE). Other codes go to the
		// base class, and the pending request is cleared in every case.
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	private void setAsSound(int position, int soundType)
	{
		// Checks in order: storage mounted, a playlist, a valid row, not a live stream, and
		// telephony for ringtones. Each failure shows its own toast before the work is handed to
		// SetRingtoneService with the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					// A live stream can't be used as a sound
					if (selectedItem.type.isLiveStream()) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
							.show();
						return;
					}
					if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast
							.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast
						.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast
					.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
				.show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				// Checks the submenu entries that match the current modes; the repeat choice
				// defaults to off.
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(itemId);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				switch (playlistRepeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatSubMenuItem = repeatSubMenu.findItem(itemId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// loadShuffleMode returns a value whenever preferences are available, defaulting to
		// SEQUENTIAL, so the playlist and service are consulted only without preferences. An
		// unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// As with shuffle, the stored mode or OFF wins; the playlist and service are consulted
		// only without preferences.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private SharedPreferences getPrefs()
	{
		// Shared by both stored modes and separate from getPreferences, which holds this
		// activity's list position.
		return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
			);
		}
		return repeatMode;
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself is passed through
		// Audio603788_PlaylistManager.setCurrentPlaylist just before the service starts.
		Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.action.SAVE", null,
			this, Audio603788_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603788_playlist.json");
		Audio603788_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshTrackList()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only receives the new playlist; the saved
		// scroll position is then restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio603788));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist == null || audioService == null)
			return;

		// Start a requested track unless the service is already playing our playlist
		Playlist audioServicePlaylist = audioService.getPlaylist();
		// Plays only when the service is stopped, or paused on a different playlist, since &&
		// binds before ||. Paused on our own playlist, nothing restarts.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
			if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else
		if (pendingAutoPlay) {
			boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
			if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}

		pendingAutoPlay = false;
	}

	private void saveListScroll()
	{
		if (layoutManager != null) {
			// A list with no fully visible row stores 0. The player state and current index are
			// saved with the position.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds the same playlist, whatever its playback state,
		// including paused or stopped.
		boolean selected = audioService != null
				&& playlist != null;
		if (selected) {
			selected = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return selected;
	}

	private void playTrack(int position)
	{
		if (playlist != null) {
			// The index is set before the item is read back from the adapter; the recycler must
			// already exist.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// Without a connection, binding with the play intent itself lets onServiceConnected
			// refresh the controls.
			if (! serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio603788_PlaylistManager.class);
		// The manager receives a playlist built only from the key, modes and owner class, plus the
		// resource-array ids to fill it. SAVE_AFTER_EXPANDING asks it to write the JSON file, and
		// the result arrives as PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio603788/playlist_59";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio603788_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603788_track_files);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603788_track_titles);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603788_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603788_track_types);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603788_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAge)
	{
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
		// an expansion.
		Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.action.LOAD", null,
			this, Audio603788_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603788_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if possible
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Unless isIdentical reports the service's playlist matches ours, a loaded
				// playlist that is not the same playlist is not handed over. If it is, the
				// service's current track is located in it by item, then by URI, and becomes its
				// index when valid.
				if (! servicePlaylist.isIdentical(playlist)) {
					if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1
							|| ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = loadedPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(position)) {
						loadedPlaylist.setCurrentIndex(position);
					}
				}
				// Copies the service's playback state onto the loaded playlist before the service
				// receives it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Keep the current shuffle and repeat modes on the loaded playlist.
				boolean serviceSame = (audioService != null);
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or the same one as before the load.
				if (serviceSame) {
					serviceSame = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Modes come from the preferences and override whatever the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio603788_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					// Writes the loaded playlist, with the current modes, back to the file.
					savePlaylist();

					// If the service was on the same playlist, give it the new one
					if (serviceSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old file triggers a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceSame = (audioService != null);
				if (serviceSame) {
					serviceSame = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio603788_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();

					// If the service was on the same playlist, give it the new one
					if (serviceSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion already saved the file because of SAVE_AFTER_EXPANDING, so only the
				// spinner is cleared here.
				hideRefreshProgress();
			} else if ("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev528355.app506243.Audio603788.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING affects the
					// screen by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

}
