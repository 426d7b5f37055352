/*
 * Runs a screen that lists audio tracks and drives playback, binding to AudioService for playback
 * and to AudioCacheService for downloads. The playlist is either built here from resource arrays
 * or loaded, expanded and saved by Audio603813_PlaylistManager, which reports back through local
 * broadcasts to PlaylistManagerReceiver; the result is then handed to the playback service through
 * syncServicePlaylist. The player bar follows the service through AudioServiceReceiver broadcasts
 * and a one-second progress poller, which only acts while this screen's playlist is the one the
 * service holds. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local and the service playlist. Setting a track as a sound goes through a write-settings step
 * and a storage-permission step, with pendingRingtoneType and pendingTrackIndex carrying the
 * request across them; services and receivers are bound and registered in onStart and released in
 * onStop.
 */
package com.mivorio.dev528355.app506243;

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
import android.graphics.PorterDuff;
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

import com.mivorio.dev528355.app506243.Playlist.AdvanceReason;
import com.mivorio.dev528355.app506243.Playlist.ExpandMode;
import com.mivorio.dev528355.app506243.Playlist.RepeatMode;
import com.mivorio.dev528355.app506243.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio603813 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled;
	/**
	 * Shared by all instances; shouldShowAds asks it whether banners are enabled.
	 */
	private static MivorioActivity.AdPolicy adsHelper;
	private int backgroundColor;
	private String statusText;
	/**
	 * Set when the binding connects and set to null in onDestroy; nearly every caller checks it
	 * for null first, because it is null before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again on connect, and cleared in
	 * onStop together with audioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
	 * after the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the text shown by dialog 2; they are written before
	 * showDialog(2), saved with the instance state and restored in onCreate, so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup behind dialog 3 is in progress; non-null means a lookup is pending,
	 * and it is saved as a parcelable so the lookup can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Written from the metadata callback and read by isNewFailedUrl, so a stream whose metadata
	 * fetch came back empty is not fetched again; volatile because the two may run on different
	 * threads.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track arrays need expanding by the playlist manager; decides the loading path
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready; cleared after
	 * it is acted on.
	 */
	private boolean playFirstPending;
	private boolean retainingConfig;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; removed from the menu when false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Passed to NowPlayingFormatter for the fallback share text; stays at -1 in this code.
	 */
	int trackIndex = -1;
	private TrackInfoLoader cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound type and track position of a set-as-sound request waiting on a settings screen, a
	 * dialog or a permission result; -1 means none pending.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;
	private PlayerType playerType;
	private Toast toast;
	private int tintColor;
	private int inactiveTintColor;
	/**
	 * serviceBound is true once connected; serviceBinding is true from the bindService call on, so
	 * onStart does not bind twice and onStop knows to unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareTrackEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Next visibility for the blinking time label; flipped on each blink tick.
	 */
	private boolean titleBlinkVisible;
	/**
	 * Created with the activity, so it posts to the thread the activity was built on; results of
	 * background lookups are posted through it before touching dialogs.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra; played once both the service and
	 * the playlist are available, then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer titleBlinker;
	private Runnable progressUpdater;

	/**
	 * Starts with no pending request, stream player type, both tints at white with alpha 0xdf and
	 * every context-menu action enabled.
	 */
	public Audio603813() {
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		tintColor = 0xdfffffff;
		inactiveTintColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareTrackEnabled = true;
		shareMenuEnabled = true;
		titleBlinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		// Runs on each bind: takes the service object, refreshes the player bar, restarts the
		// blink if our playlist is paused, then reconciles playlists and plays any pending track.
		audioServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(
					ComponentName componentname, IBinder ibinder) {
				// The binder carries a reference to the service; the cast assumes the binder comes
				// from this app's ServiceBinder.
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef
						.get();
				serviceBound = true;
				// Called before playlists are reconciled, so the bar reflects the service as
				// found; later broadcasts refresh it again.
				updatePlayerUi();
				if (audioService != null
						&& isOurPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused
						&& titleBlinker != null) {
					titleBlinker.start();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this screen's playlist
					// without starting playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList
								.getAdapter();
						if (playlistadapter != null) {
							playlistadapter.setPlaylist(servicePlaylist);
						}
					}
					// An auto-play index from the intent wins over playFirstPending; both are
					// cleared so the track starts only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstPending = false;
					} else if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
				// The indicators are redrawn here because getShuffleMode and getRepeatMode may now
				// fall back on the service's values.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentname) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(
					ComponentName componentname, IBinder ibinder) {
				// The cache service is reached the same way, through the binder's service
				// reference.
				audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef
						.get();
				cacheBound = true;
				// Switches the service to the shared cache file first, then calls
				// mergeAndDeleteCache with the file named after this activity.
				audioCacheService
						.switchCurrentCache("audio_cache.dat");
				audioCacheService
						.mergeAndDeleteCache("Audio603813_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentname) {
				cacheBound = false;
				// Drops the pending cache request, since it belonged to the lost connection.
				cacheRequest = null;
			}
		};
		// Blinks the current time while playback is paused.
		titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// Example: titleBlinkVisible starts false, so the first tick hides the label
					// and sets the flag to true, and the next tick shows it again.
					if (titleBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
		// Polls the service for the playback position and reposts itself every 1000 ms only while
		// the service is playing, so it stops by itself after pause or stop.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					int curPos = audioService.getPosition();
					// A position of -1 means the service has none yet.
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter
								.format(curPos));
					} else {
						// A progress of -1 is clamped by the SeekBar to its minimum, so the bar
						// reads as empty while the label shows 0:00.
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	static {
		enabled = true;
		// Created once per process and shared by every instance.
		adsHelper = new MivorioActivity.AdPolicy();
	}

	/**
	 * Shows the spinner layout in place of the refresh item when the item exists; otherwise it
	 * records the request so onCreateOptionsMenu can show it later.
	 */
	private void startRefreshing() {
		boolean deferred;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			deferred = false;
		} else {
			deferred = true;
		}
		startProgressWhenReady = deferred;
	}

	/**
	 * Also clears any deferred request, so a spinner asked for before the menu existed is not
	 * started later.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the player bar from the service. The seek bar is looked up again on each call
	 * because onStop sets it to null.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service or a different playlist playing, the bar is reset to an idle state
			// and the list is redrawn so no row shows as playing.
			if (audioService == null || !isOurPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration, position and title are only read once the service reports the track as
				// prepared; before that the bar just sits at zero.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view
					// was found yet, no text was set, or it shows no_track, so an error or status
					// text set by a broadcast is kept.
					if (trackTitleView == null
							|| statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int pos = audioService.getPosition();
					// -1 means no position; both the bar and the label then show zero.
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Starts the one-second poller only while playing; the poller keeps itself
					// going from then on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only drags by the user act: they seek the
				// service when our playlist is playing, and the time label follows the thumb
				// either way.
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(
									SeekBar seekbar, int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isOurPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter
											.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekbar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekbar) {
							}

						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the action and the file name; the playlist itself is placed with
	 * setCurrentPlaylist just before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.action.SAVE",
				null, this, Audio603813_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603813_playlist.json");
		Audio603813_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then the URL after a space
	 * for items that have one. Title "Song", artist "A", year "2001" gives "Song (A, 2001)".
	 * Without a title only the URI is used, or "" if it is empty too. A non-empty text is wrapped
	 * in listening_to; "" stays "".
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				// Example: title "Song" with album "B" and year "2001" but no artist gives "Song
				// (B, 2001)"; the first part present has no comma before it.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					details = details + ")";
					text = details;
				}
				// The URI is appended only for items whose hasUrl is true, with one space between.
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					result = text + item.uri;
				} else {
					result = text;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, new Object[] { result }) : "";
	}

	/**
	 * Builds the lowercase event name "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Audio".toLowerCase() + "_" + "event");
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAgeMillis is 0 or 0x5265c00
	 * (86,400,000 ms, one day) at the call sites.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.action.LOAD",
				null, this, Audio603813_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603813_playlist.json");
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Places a playlist shell with this screen's key, modes and owner class, but no tracks, then
	 * passes the resource ids of the track arrays so the manager can fill and save it. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio603813_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		// The same key is used when the playlist is built directly in onCreate.
		playlistexpander.key = "Audio603813" + "/" + "playlist_67";
		playlistexpander.expandMode = ExpandMode.AUTOMATIC;
		playlistexpander.shuffleMode = getShuffleMode();
		playlistexpander.repeatMode = getRepeatMode();
		playlistexpander.ownerClassName = getClass().getName();
		Audio603813_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio603813_track_files);
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio603813_track_titles);
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio603813_track_descriptions);
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio603813_track_types);
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603813_playlist.json");
		intent
		.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Shows dialog 2 for a stream once its metadata lookup ends. The lookup state is cleared at
	 * once and the dialog work is posted to the handler, since the callback may run off the
	 * handler's thread.
	 */
	private void showTrackInfo(final AudioItem audioitem,
			final TrackMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);
					// TrackMetadata.empty() is compared by identity as the no-data marker, so only
					// real metadata fills the listener lines.
					if (metadata != null
							&& metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title "Radio" with song title "Song" gives "Radio", two
						// line separators, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioitem.title
									+ newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioitem.title;
						}
						// A status of 0 reads as offline; any other value as online.
						int statusId = metadata.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online;
						// The lines are status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, one per line.
						trackInfoShoutcast = getString(statusId)
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										new Object[] {
												Integer
														.valueOf(metadata.currentListeners),
												Integer
														.valueOf(metadata.uniqueListeners) })
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										new Object[] { Integer
												.valueOf(metadata.peakListeners) })
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										new Object[] { Integer
												.valueOf(metadata.maxListeners) })
								+ newline
								+ getString(
										R.string.metadata_bitrate,
										new Object[] { Integer
												.valueOf(metadata.bitrate) });
					} else {
						trackInfoTitle = audioitem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are not taken from stream metadata, so those sections
					// are hidden when dialog 2 is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioitem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which reads the fields just set.
					showDialog(2);
					isNewFailedUrl(audioitem.uri);
				}
			});
		}
	}

	// Brings the service's copy of the playlist in line with a newly loaded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service holds no playlist, only the final setPlaylist below applies.
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service already holds this very instance, nothing has to be remapped.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A different playlist in the service is left untouched and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the track the service is on: its own current index is used when it
					// still points at the service's current item; otherwise the new playlist is
					// searched for that item, then for its URI. Example: service on item "b.mp3",
					// which was reordered to index 3 in the new list, gives index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new playlist so rows show the
				// right state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist; startPosition is reset either way.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound and the path it maps the name to exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores it
	 * under REPEAT_MODE and shows the message when it is not empty.
	 */
	private void setRepeatMode(RepeatMode repeatmode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIndicator(repeatmode);
		SharedPreferences sharedpreferences = getAudioPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				// commit writes synchronously, so a later getRepeatMode reads the new value at
				// once.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins. loadRepeatMode returns null only when getAudioPrefs gives null,
	 * so the playlist, service and OFF fallbacks are consulted only then.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatmode = loadRepeatMode();
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	/**
	 * Sets the mode on the local and service playlists and shuffles them when turned on, then
	 * redraws the indicator, stores it under PLAYLIST_MODE and shows the message.
	 */
	private void setShuffleMode(ShuffleMode shufflemode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			// The service copy is shuffled only when its order differs from the local one; when
			// both are the same instance, adopted on connect, the local shuffle already covered
			// it.
			if (shufflemode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist)
							: true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shufflemode);
		SharedPreferences sharedpreferences = getAudioPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same order of sources as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shufflemode = loadShuffleMode();
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	/**
	 * Stores the first fully visible row (0 when none is, where the layout manager returns -1),
	 * plus the player state and current track index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			// getPreferences is a per-activity file, separate from the audio preferences used for
			// the modes.
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				android.content.SharedPreferences.Editor editor = sharedpreferences
						.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only listIndex is read back here; missing data scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences == null) {
			return;
		}
		int position = sharedpreferences.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * A missing key gives OFF; a stored name that matches no RepeatMode value makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences sharedpreferences = getAudioPrefs();
		RepeatMode repeatmode = null;
		if (sharedpreferences != null) {
			repeatmode = RepeatMode.valueOf(sharedpreferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatmode;
	}

	/**
	 * A missing key gives SEQUENTIAL; an unknown stored name throws as in loadRepeatMode.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences sharedpreferences = getAudioPrefs();
		ShuffleMode shufflemode = null;
		if (sharedpreferences != null) {
			shufflemode = ShuffleMode.valueOf(sharedpreferences.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shufflemode;
	}

	/**
	 * SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the current icon and
	 * applies the active tint; any other value gets the inactive look and returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int color = 0;
			switch (shufflemode) {
			case SEQUENTIAL: {
				imagebutton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveTintColor;
				break;
			}

			case SHUFFLE:
				color = tintColor;
				break;

			default:
				imagebutton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveTintColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon, ONE_TRACK uses the single-track icon; only
	 * OFF and values outside the three get the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			int color = 0;
			switch (repeatmode) {
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveTintColor;
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageview
						.setColorFilter(ThemeUtils.resolveColor(this,
								R.attr.colorPrimary));
				color = tintColor;
				break;

			default:
				imageview.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveTintColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * All mode preferences go to this one named file, shared by every screen that uses the same
	 * name.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The same click listener serves both buttons, so it must tell them apart by the button value;
	 * dismissing by back or outside touch calls only the cancel listener.
	 */
	private void showConfirmDialog(String message,
			android.content.DialogInterface.OnClickListener onclicklistener,
			android.content.DialogInterface.OnCancelListener oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener)
				.setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Play and pause swap visibility; pause shows only when the service plays and our playlist is
	 * the active one. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isOurPlaylistActive()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the request, then asks whether to open the system screen for changing system
	 * settings. The positive button starts it with request code 50, which onActivityResult checks
	 * before resuming the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface,
							int which) {
						switch (which) {
						// Any button other than positive clears the pending request.
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * position is a playlist index and soundType a sound type (1, 2 or 4). Live streams can never
	 * be set, and type 1 is refused on devices without telephony.
	 */
	private void setAsRingtone(int position, int soundType) {
		// The storage check comes first; with no mounted external storage no sound can be set.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(position)) {
					audioitem = playlist.getItem(position);
				}
				if (audioitem != null) {
					// Live streams are refused with a message naming the sound type.
					if (audioitem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										new Object[] { getSoundTypeName(soundType) }),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == 1) {
						Toast
								.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type; its
						// outcome comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent
								.putExtra(
										"com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM",
										audioitem);
						intent
								.putExtra(
										"com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						intent
								.putExtra(
										"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
										soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The view is looked up on first use and cached; a missing view leaves the text unset.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local current index, takes the item from the adapter at that position and, if both
	 * it and the service exist, hands the playlist over and sends a play request with the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList
				.getAdapter();
		AudioItem audioitem = null;
		if (playlistadapter != null) {
			audioitem = (AudioItem) playlistadapter.getItem(position);
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent
					.putExtra(
							"com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
							position);
			startService(intent);
			// Cleared so the next setTrackTitle finds the view again and updatePlayerUi treats the
			// title as not yet set.
			trackTitleView = null;
			// Without a connection, the play intent is also used to bind, and the bar is refreshed
			// on connect instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * statusText is kept even when no view is found, because updatePlayerUi and the broadcast
	 * handlers compare it with no_track and it is saved with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Opaque white means no color given: the toolbar theme's text color is used instead when the
	 * theme attribute resolves, otherwise tintColor keeps its previous value. The inactive tint is
	 * the theme's secondary text color derived from tintColor, falling back to tintColor itself.
	 */
	private void applyThemeColors(int color) {
		if (color == 0xffffffff) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		inactiveTintColor = tintColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this,
					themeId), tintColor);
		}
		// Controls and time labels take the active tint; the shuffle and repeat indicators start
		// with the inactive one until their update methods run.
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(tintColor);
		}
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(tintColor);
		}
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null) {
			imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null) {
			imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null) {
			imageview.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(tintColor);
		}
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException with the value
	 * in the message.
	 */
	private String getSoundTypeName(int type) {
		int textId;
		switch (type) {
		case 1:
			textId = R.string.ringtone;
			break;
		case 2:
			textId = R.string.notification_sound;
			break;
		case 4:
			textId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(textId);
	}

	/**
	 * Creates the adapter on first call and only swaps its playlist afterwards, then restores the
	 * saved scroll position.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio603813));
		} else {
			PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList
					.getAdapter();
			if (playlistadapter != null) {
				playlistadapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// A pending auto-play starts only when the service is stopped, or paused on another
		// playlist, so playback already running is not interrupted; the pending index is cleared
		// either way.
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing pending: playFirstPending is left as it is.
				return;
			}
			playFirstPending = false;
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603813_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * The "none" argument is passed to the shared policy along with this activity.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adsHelper
				.isEnabled(this, "none");
	}

	/**
	 * Opaque white as header color leaves the controls background unchanged; the accent always
	 * goes through applyThemeColors.
	 */
	@Override
	protected final void applyColors(int headerColor, int accentColor) {
		if (headerColor != 0xffffffff) {
			backgroundColor = headerColor;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the text instead of queueing; empty
	 * or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		if (telephonymanager != null
				&& telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * False for null or for the URL whose metadata last came back empty; true otherwise.
	 */
	private boolean isNewFailedUrl(String url) {
		boolean result = true;
		if (url == null || url.equals(lastFailedUrl)) {
			result = false;
		}
		return result;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist; the player bar, the seek bar and the receivers all act only then.
	 */
	private boolean isOurPlaylistActive() {
		boolean result = true;
		if (audioService == null || playlist == null
				|| !playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = false;
		}
		return result;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				// The track-info entry appears only for an existing item; the header falls back to
				// a generic title otherwise.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the list, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getString(R.string.Audio603813_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603813");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; -1 is passed to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);

		// Groups 1 to 3 go straight to the storage-permission step when system settings can be
		// written, otherwise through the write-settings screen first.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareTrackEnabled) {
				// Shares describeTrack text for the row, or the listening_to text with
				// NowPlayingFormatter's output when that is empty.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0) {
							text = getString(
									R.string.listening_to,
									new Object[] { NowPlayingFormatter
											.format(this, trackIndex) });
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent
								.putExtra(
										"android.intent.extra.TEXT",
										text);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Stores the item and shows progress dialog 3; onPrepareDialog starts the lookup for
		// pendingTrackItem.
		case 6:
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(position);
				if (audioitem != null) {
					pendingTrackItem = audioitem;
					showDialog(3);
				}
			}
			break;

		// Downloads a non-live downloadable track and plays it when done: the play intent carries
		// the index, player type 0, the playlist id, the manager's action prefix, the title and a
		// pending intent that reloads the playlist file.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each pending intent gets its own request code from RequestCodes, so earlier
					// ones with the same action are not reused.
					int downloadRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playItemAction = new Intent(
							"com.mivorio.dev528355.app506243.audio.action.PLAY",
							null, this, AudioService.class);
					playItemAction
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
									position);
					playItemAction
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
									0);
					if (currentPlaylist != null) {
						playItemAction
								.putExtra(
										"com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
										currentPlaylist.id);
					}
					playItemAction
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
									Audio603813_PlaylistManager
											.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playItemAction
								.putExtra(
										"com.mivorio.dev528355.app506243.extra.TITLE",
										trackTitle);
					}
					Intent loadPlaylistAction = Audio603813_PlaylistManager
							.createLoadIntent(this,
									"Audio603813_playlist.json");
					playItemAction
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadPlaylistAction, 0));
					PendingIntent autoPlay = PendingIntent.getService(
							this, downloadRequestCode, playItemAction, 0);
					if (autoPlay != null) {
						// With the cache service bound the download is asked for directly;
						// otherwise a DOWNLOAD intent with the URI and the auto-play intent starts
						// it.
						if (audioCacheService != null) {
							audioCacheService
									.downloadItem(
											audioItem.uri,
											false,
											true,
											autoPlay);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.mivorio.dev528355.app506243.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"com.mivorio.dev528355.app506243.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
											autoPlay);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getString(R.string.Audio603813_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio603813");
					} else {
						Toast
								.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a plain download with no auto-play, directly or through a DOWNLOAD intent when
		// the cache service is not bound.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.downloadWithDefaults(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent
								.putExtra(
										"com.mivorio.dev528355.app506243.extra.FROM_URI",
										audioItem.uri);
						downloadIntent
								.putExtra(
										"com.mivorio.dev528355.app506243.extra.AUTOPLAY",
										false);
						startService(downloadIntent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both groups play the row like a tap does.
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEvent();
			getString(R.string.Audio603813_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio603813");
			break;

		// Pause and stop act only when the row is the current track of the playlist the service
		// holds.
		case 16:
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;

		// Restart: for the playing track the service seeks to 0; for any row the cache's stored
		// progress is set to 0 when the cache service is bound. The list is redrawn only when
		// something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean playlistNeedsUpdate = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(position), 0);
					}
					playlistNeedsUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					playlistNeedsUpdate = true;
				}
				if (playlistNeedsUpdate) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached file of the row, directly or through a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent
								.putExtra(
										"com.mivorio.dev528355.app506243.extra.FROM_URI",
										audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		}
		return true;
	}

	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// When the permission is missing, the group number
		// itself is the request code, so onRequestPermissionsResult maps cases 1 to 3 back the
		// same way. The pending values stay set until that result arrives.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface,
							int which) {
						switch (which) {
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						// Any button other than positive, or a cancel, drops the
						// pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio603813.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRingtoneType);
							break;
						}
					}

				};
				DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						onclicklistener, oncancellistener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								ringtoneType);
			}
			return;
		}
		// Group numbers map to sound types: 1 to 1, 2 to 2 and 3 to 4, so the alarm group sets
		// type 4; other values do nothing.
		switch (ringtoneType) {
		case 1:
			setAsRingtone(trackIndex, 1);
			break;

		case 2:
			setAsRingtone(trackIndex, 2);
			break;

		case 3:
			setAsRingtone(trackIndex, 4);
			break;

		default:
			break;
		}
		// Cleared here because the request was handled without waiting on a permission result.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialoginterface,
								int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialoginterface) {
							showingTrackInfo = false;
						}

					}).create();
			break;

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(
								DialogInterface dialoginterface) {
							// Cancelling acts only while a lookup task exists; it cancels it,
							// clears the pending item and removes the dialog so the next
							// showDialog(3) builds it again.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}

					});
			dialog = progressdialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are written only when showingTrackInfo is true; otherwise the dialog
			// keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textview != null) {
					String title = trackInfoTitle;
					// An empty title shows track_has_no_title instead.
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					textview.setText(title);
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView
						.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				// Each of artist, album, year, trackInfoShoutcast and description has a heading, a
				// divider and a text view, all shown when its string has text and all hidden when
				// it is null or empty.
				if (artist != null && artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				View heading2 = trackInfoView
						.findViewById(R.id.album_heading);
				View line2 = trackInfoView
						.findViewById(R.id.album_line);
				TextView text2 = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (line2 != null) {
						line2.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoAlbum);
						text2.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (line2 != null) {
						line2.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}
				View heading3 = trackInfoView
						.findViewById(R.id.year_heading);
				View line3 = trackInfoView
						.findViewById(R.id.year_line);
				TextView text3 = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (heading3 != null) {
						heading3.setVisibility(View.VISIBLE);
					}
					if (line3 != null) {
						line3.setVisibility(View.VISIBLE);
					}
					if (text3 != null) {
						text3.setText(trackInfoYear);
						text3.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading3 != null) {
						heading3.setVisibility(View.GONE);
					}
					if (line3 != null) {
						line3.setVisibility(View.GONE);
					}
					if (text3 != null) {
						text3.setVisibility(View.GONE);
					}
				}
				View heading4 = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View line4 = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView text4 = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (heading4 != null) {
						heading4.setVisibility(View.VISIBLE);
					}
					if (line4 != null) {
						line4.setVisibility(View.VISIBLE);
					}
					if (text4 != null) {
						text4.setText(trackInfoShoutcast);
						text4.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading4 != null) {
						heading4.setVisibility(View.GONE);
					}
					if (line4 != null) {
						line4.setVisibility(View.GONE);
					}
					if (text4 != null) {
						text4.setVisibility(View.GONE);
					}
				}
				View heading5 = trackInfoView
						.findViewById(R.id.description_heading);
				View line5 = trackInfoView
						.findViewById(R.id.description_line);
				TextView text5 = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description == null || description.length() <= 0) {
					if (heading5 != null) {
						heading5.setVisibility(View.GONE);
					}
					if (line5 != null) {
						line5.setVisibility(View.GONE);
					}
					if (text5 != null) {
						text5.setVisibility(View.GONE);
					}
				} else {
					if (heading5 != null) {
						heading5.setVisibility(View.VISIBLE);
					}
					if (line5 != null) {
						line5.setVisibility(View.VISIBLE);
					}
					if (text5 != null) {
						text5.setText(trackInfoDescription);
						text5.setVisibility(View.VISIBLE);
						ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling before layout would have nothing to scroll.
							scrollview.post(new Runnable() {

								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioitem = pendingTrackItem;
			if (audioitem != null) {
				final AudioItem selectedItem = audioitem;
				// Live streams use MetadataFetchTask unless their URL is the last one that failed;
				// a failed URL gets the info dialog at once with empty metadata.
				if (audioitem.type.isLiveStream()) {
					if (isNewFailedUrl(audioitem.uri)) {
						pendingTrackItem = audioitem;
						MetadataFetchTask.LoadCallback metadataCallback = new MetadataFetchTask.LoadCallback() {

							@Override
							public void onLoaded(TrackMetadata metadata) {
								if (metadata == null
										|| metadata == TrackMetadata.empty()) {
									// An empty or missing result marks the URL as failed so the
									// next request for it skips the fetch.
									lastFailedUrl = selectedItem.uri;
								}
								showTrackInfo(selectedItem, metadata);
							}

						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								metadataCallback);
						infoTask = fetchTask;
						fetchTask.execute(new String[] { audioitem.uri });
						return;
					}
					showTrackInfo(audioitem, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = audioitem;
				TrackInfoListener infoCallback = new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									// The tags come from the task's result when present, otherwise
									// from the item as listed. The title and description always
									// come from the listed item.
									AudioItem details = selectedItem;
									trackInfoTitle = details.title;
									trackInfoArtist = info != null ? info.artist : details.artist;
									trackInfoAlbum = info != null ? info.album : details.album;
									trackInfoYear = info != null ? info.year : details.year;
									trackInfoShoutcast = "";
									trackInfoDescription = selectedItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}

				};
				// Files from the app's assets are read through an asset file descriptor;
				// everything else goes to FileInfoTask with the URI.
				if (audioitem.isAsset()) {
					AssetInfoTask assetinfotask = new AssetInfoTask(
							infoCallback);
					infoTask = assetinfotask;
					try {
						String fileName = audioitem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetinfotask
								.execute(new AssetFileDescriptor[] { getAssets()
										.openFd(path) });
					} catch (IOException ioexception) {
						// When the asset cannot be opened, the lookup state is cleared and the
						// progress dialog removed, so no info dialog follows.
						ioexception.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
								}

							});
						}
					}
					return;
				}
				FileInfoTask fileinfotask = new FileInfoTask(
						infoCallback);
				infoTask = fileinfotask;
				fileinfotask.execute(new String[] { audioitem.uri });
				return;
			}
			// With no pending item, such as a dialog restored after the lookup finished, the
			// progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes; any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int checkedId = R.id.shuffle_mode_off;
				if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int checkedId = R.id.repeat_mode_off;
				RepeatMode repeatmode = getRepeatMode();
				// OFF and any value outside the three keep the off entry checked.
				switch (repeatmode) {
				default:
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkedItem = repeatSubmenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		default:
			handled = false;
			break;
		// This item only shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		// Refresh saves the scroll position first, since expanding swaps the playlist and the list
		// is rebuilt afterwards.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio603813_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio603813");
			handled = true;
			break;
		// Repeat entries act only with a playlist loaded; otherwise they fall to the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			// With a prepared service the text is listening_to plus the now-playing text (unless
			// it is no_track) plus the item's URL; otherwise it comes from describeTrack for the
			// local current track.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, new Object[] { nowPlaying });
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			String shareText = text;
			// An empty result falls back to listening_to with NowPlayingFormatter's output, so the
			// share text is never empty.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, new Object[] { NowPlayingFormatter
						.format(this, trackIndex) });
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		// Items this method leaves unhandled go on to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon when sharing is on, and removed
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered for the spinner only when the playlist can be refreshed;
		// a spinner asked for earlier is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuinflater, menu);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio603813_activity_title);
		// The controls layout is inflated into the stub; if that yields nothing, the stub is
		// hidden.
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			viewstub.setInflatedId(View.NO_ID);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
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
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.next);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		// The list, its fixed size and its layout manager are set before any playlist is shown,
		// since refreshTrackList and restoreListPosition use both.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		boolean trackInfoPending = false;
		// Restores the dialog state, the failed URL, any pending lookup item, the title text and
		// the refresh flags; a pending item or a showing dialog marks track info as pending.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastFailedUrl = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification",
					false);
		}
		playFirstPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file; a
		// non-expandable one is built here from the four resource arrays and shown at once.
		if (!Audio603813_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio603813_track_types,
					R.array.Audio603813_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// With track info showing or pending the load is asked with a maximum age of 0,
				// otherwise with one day (0x5265c00 ms).
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0x0L;
				} else {
					maxAgeMillis = 0x5265c00L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
				base.key = "Audio603813" + "/" + "playlist_67";
				Playlist.PlaylistExpander playlistexpander = base.addTracks(this, R.array.Audio603813_track_files,
								R.array.Audio603813_track_titles,
								R.array.Audio603813_track_descriptions,
								R.array.Audio603813_track_types);
				playlistexpander.expandMode = ExpandMode.AUTOMATIC;
				playlistexpander.shuffleMode = getShuffleMode();
				playlistexpander.repeatMode = getRepeatMode();
				playlistexpander.ownerClassName = getClass().getName();
				playlist = playlistexpander.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist; only the flags
			// are set here, and the spinner is started if it is expanding.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603813_track_types,
						R.array.Audio603813_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio603813_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Stream 3 is the music stream in AudioManager, so the volume keys change music volume on
		// this screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Opaque white selects the toolbar theme's colors.
		applyThemeColors(0xffffffff);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expanded playlist is expanded again and a saved one reloaded
		// with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio603813_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(0x5265c00L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Any info lookup is cancelled so its callback cannot show a dialog for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so refreshTrackList can restore the scroll after a reload.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while bound or mid-bind. The START action with player type 0 brings
		// the service up before any play request.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null,
					this, AudioService.class);
			intent
					.putExtra(
							"com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
							0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is tracked separately; bindService's result is stored so a failed bind
		// is not unbound in onStop.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when none is held, and onStop unregisters
		// and drops them, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
			intentfilter
					.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentfilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
			ringtoneFilter
					.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.ERROR");
			playlistFilter
					.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistFilter);
			}
		}
		// Refreshes the bar right away; it is refreshed again once the service connects.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio603813_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or mid-bind; both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		stopTitleBlink();
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so updatePlayerUi and setTrackTitle look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is captured only while dialog 2 is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		// Request codes 1 to 3 are the menu groups passed by requestRingtonePermission; group 3
		// sets sound type 4. The pending request is cleared afterwards whatever the code or the
		// result.
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 4);
			}
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen: when writing is now allowed, the
		// stored request continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so this is true there.
		return android.os.Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		// Compares with the "mounted" value of Environment's storage state.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the local playlist to the service and asks it to play its current index,
			// or 0 with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent
							.putExtra(
									"com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
									0);
					startService(intent);
					getAnalyticsEvent();
					getString(R.string.Audio603813_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603813");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays our playlist; otherwise only
				// the local cursor moves and the list is redrawn, with no playback.
				if (isOurPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isOurPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a message
				// for the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatmode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatmode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Reconciles cache item states with the current playlist and playback state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the task reads; it must be set before execute.
		 */
		Audio603813 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Items count as current only when the service holds this playlist; otherwise
					// AudioItem.empty() stands in and no row matches.
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if (audioitem != null) {
							String uri = audioitem.uri;
							boolean isCurrentItem = audioitem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService
										.getItem(uri);
								// A cached entry loses its flag when downloads are off or the file
								// is gone; a DOWNLOADED entry becomes cached when its file is
								// present and downloads are on, or goes back to NONE.
								if (cacheitem.cached) {
									if (!(keepDownloads && activity
											.isCachedFileAvailable(cacheitem.fileName))) {
										activity.audioCacheService.setItemFlag(
												uri, false);
										changed = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloads && activity
											.isCachedFileAvailable(cacheitem.fileName)) {
										activity.audioCacheService.setItemFlag(
												uri, true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Uses the state read before the updates above. Queued items start
								// downloading when auto-download is on; a PLAYING or STREAMING
								// mark on any item that is not current is set to STOPPED.
								CacheItem.CacheState cacheState = cacheitem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioitem.isDownloadable()
											&& !audioitem.type.isLiveStream()) {
										activity.audioCacheService
												.downloadWithDefaults(audioitem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left as
							// it is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the cached flag and DOWNLOADED entries are
					// reconciled, by the same rules; playback marks are not touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if (audioitem != null) {
							String uri = audioitem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService
										.getItem(uri);
								if (cacheitem.cached) {
									if (keepDownloads && activity
											.isCachedFileAvailable(cacheitem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri,
											false);
								} else {
									if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity
											.isCachedFileAvailable(cacheitem.fileName)) {
										activity.audioCacheService.setItemFlag(uri,
												true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed
					&& activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The service keeps its playlist when it is missing or holds a different one; this
				// also keeps the later setPlaylist from running with no service.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// Modes from the preferences override whatever the loaded file carried.
				RepeatMode repeatmode = getRepeatMode();
				ShuffleMode shufflemode = getShuffleMode();
				Playlist loaded = Audio603813_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back with the new modes.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A paused track of this playlist restarts the blinking time.
					if (audioService != null
							&& isOurPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved file the playlist is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, but with no save, since the expand request already
				// asked for one, and the refresh spinner is stopped at the end.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatmode = getRepeatMode();
				ShuffleMode shufflemode = getShuffleMode();
				Playlist loaded = Audio603813_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
				return;
			}
			if (!"com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev528355.app506243.Audio603813.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// The status extra names a PlaylistStatus value; valueOf throws on an unknown
				// name. Only ERROR_EXPANDING has an effect.
				String status = intent
						.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshing();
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
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the player bar from playback broadcasts; all of them are ignored unless the
			// service plays this screen's playlist.
			String action = intent.getAction();
			if (!isOurPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
				// The state extra names an AudioService.PlaybackState value.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					// Preparing shows the new title, shows the pause button, stops the blink and
					// resets the bar to zero.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and buttons and clears the title to "" unless it already
				// reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes the whole bar, which also restarts the progress poller.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// Paused shows the play button and starts the blinking time.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The seek position extra defaults to 0; nothing happens before the seek bar has
				// been found.
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text arriving while the service is stopped
				// and a title is shown clears the title instead.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.mivorio.dev528355.app506243.broadcast.ERROR"
							.equals(action)) {
				// An error message replaces the title; a missing message leaves it as it was.
				String message = intent
						.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

}
