/*
 * Shows a track list with music controls, and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * Audio603727_PlaylistManager intents. onCreate either builds the playlist from resource arrays or
 * asks the manager for it. The manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into the shown playlist, which is then handed to the service. onStart binds both services
 * and registers the receivers; onStop saves, unbinds and unregisters them. Player state comes back
 * as broadcasts, which AudioServiceReceiver applies only while the service holds this activity's
 * playlist.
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

public class Audio603727 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of the activity; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdPolicy helper = new MivorioActivity.AdPolicy();

	/**
	 * Primary color last passed to applyColors, used as the background of the music controls bar.
	 */
	private int backgroundColor;

	/**
	 * Text last given to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it against the no_track string to decide whether the current title may be
	 * overwritten, and it is saved in the instance state so the title survives recreation.
	 */
	private String statusText;

	/**
	 * @return class names from the activity_000_classes array
	 */
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can be null before the first
	 * bind completes; nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside dialog 2, read from the live dialog in
	 * onSaveInstanceState and reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts dialog 2 shows. showTrackInfo sets them, and they go
	 * through the saved instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value restored in
	 * onCreate also marks that a fetch was under way, which turns off the 24-hour reload age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it,
	 * so asking again for that same stream skips the network fetch and shows the dialog with empty
	 * metadata.
	 */
	volatile String lastHtml;

	/**
	 * True when the track arrays call for expansion by the playlist manager. In that mode the
	 * playlist is loaded, saved and refreshed through the manager, and onStop and onRestart act on
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, or null when the menu is not built yet or the refresh entry was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh entry; onCreateOptionsMenu removes the entry when
	 * this is false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be shown. It is cleared by the dialog's OK button or by
	 * cancelling it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist this activity shows. It is replaced when the manager reports a loaded or expanded
	 * playlist, and on service connection it may be swapped for the service's own instance of the
	 * same list.
	 */
	private Playlist playlist;
	private AudioCacheService audioCacheService;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheState;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to NowPlayingFormatter.format as the fallback share text when no track text can be
	 * built; starts at -1.
	 */
	int playingIndex = -1;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission step, or
	 * -1 when nothing is pending. Both survive the permission dialog and the settings screen round
	 * trip so the result handlers know what to set, and they are reset after each outcome.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the previous one instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Defaults used until applyThemeColors resolves the real accent and secondary colors.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
	 * bindService is called, so onStart and playTrack do not bind twice; onStop unbinds if either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the rows' context menu entries and the share action in the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the AutoPlayTrack extra of a fresh launch, or -1. It is played once both the
	 * playlist and the service are available, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void applyColors(int primaryColor, int accentColor) {
		// -1 means no primary color was given, so the controls keep their background; the accent
		// is passed on, where -1 means it is read from the toolbar theme.
		if (primaryColor != -1) {
			this.backgroundColor = primaryColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(accentColor);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the app's ServiceBinder; the service comes from its serviceRef, and
			// the checks that follow allow it to be null.
			ServiceBinder s = (ServiceBinder) binder;
			audioService = (AudioService) s.serviceRef.get();
			serviceBound = true;
			// Refreshing first makes the seek bar, times and buttons reflect the service as soon
			// as it is connected.
			refreshPlaybackUi();

			// A service paused on this playlist makes the current time blink, just as a Paused
			// broadcast would.
			if (audioService != null && isServicePlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. If the service has none, it gets this one. If it holds
			// the same list, the activity adopts the service's instance so both share one current
			// index and one set of modes. Otherwise the service keeps its other playlist
			// untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Place snap-shot of current playlist in service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto play runs after the reconciliation so playTrack hands over the playlist
				// that is now shared. A launch track wins over autoPlayPending, and both are
				// cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed because the mode getters can fall back to the service's modes,
			// which are only known now.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder s = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) s.serviceRef.get();
			// Also set from the return of bindService in onStart; onStop unbinds whenever it is
			// true.
			cacheBound = true;
			// The current cache is switched before mergeAndDeleteCache runs, so the merge happens
			// with audio_cache.dat already current.
			audioCacheService.switchCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio603727_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	// Misc stuff for flashing current time text
	private BlinkTimer blinkHelper = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Each tick flips visibility. blinkVisible starts false, so the first tick
					// hides the time and the next shows it again; stopBlinking forces it back to
					// visible.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								(blinkVisible ?
										View.VISIBLE :
										View.INVISIBLE
								)
						);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity; showTrackInfo and onPrepareDialog post
	 * dialog changes to it.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself on the seek bar every 1000 ms while the service plays and stops
			// as soon as it does not. A position of -1 means none is known, and the time shows
			// 0:00.
			if (audioService != null) {
				if (progressBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * With the menu built, the refresh item's action view is swapped for a spinner; otherwise
	 * refreshSpinning records the request so onCreateOptionsMenu starts it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			// Menu not created yet; start the progress once it is
			refreshSpinning = true;
		}
	}

	/**
	 * Clearing the action view restores the plain refresh icon; refreshSpinning is cleared too, so
	 * a menu built later starts no spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
	 * again on each call because onStop drops it, and nothing happens if the layout has none.
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) return;

		// Controls are live only while the service holds this playlist; otherwise everything is
		// reset in the else branch.
		if (audioService != null && isServicePlayingPlaylist()) {
			progressBar.setEnabled(true);
			if (audioService.isPrepared()) {
				progressBar.setMax(audioService.getDuration());

				// The title is overwritten only when no title view is cached, no status is known,
				// or the status is the no_track text. playTrack drops titleView for this reason,
				// so a new track gets its now-playing text while an error text stays.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Example: position 65000 ms fills the bar to 65000 of the duration and, through
				// TimeFormatter, shows the elapsed time; -1 shows 0:00 with an empty bar.
				int position = audioService.getPosition();
				String positionText;
				if (position != -1) {
					progressBar.setProgress(position);
					positionText = TimeFormatter.format(position);

				} else {
					progressBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTime(positionText);

				int totalTime = audioService.getDuration();
				String totalTimeString;
				if (totalTime != -1) {
					totalTimeString = TimeFormatter.format(totalTime);
				} else {
					totalTimeString = "0:00";
				}
				setTotalTime(totalTimeString);

				// Starts the once-a-second progressUpdater loop; a paused service leaves the bar
				// still.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				progressBar.setProgress(0);
			}

			// The listener is replaced on each refresh. Only drags by the user seek, and only when
			// the service still holds this playlist; the time text follows the drag either way.
			progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isServicePlayingPlaylist()) {
										audioService.seekTo(position);
									}

									setCurrentTime(TimeFormatter.format(position));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar) {
						}
					}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Notifying the adapter clears any playing-row marks in the list; recyclerView is set
			// in onCreate before any refresh.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is placed with setCurrentPlaylist before the SAVE intent is started, so it is
	 * in place when the manager handles the intent; the file name matches the one loadPlaylist and
	 * expandPlaylist use.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.action.SAVE",
				null,
				this,
				Audio603727_PlaylistManager.class
		);
		saveIntent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603727_playlist.json");
		Audio603727_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text from the track's tags. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". Remote items add a space and the uri. An empty title
	 * falls back to the uri alone, and a null item gives an empty string. A non-empty result is
	 * then put into the listening_to string.
	 */
	private String describeTrack(final AudioItem item) {
		String s = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				String infoList = title;
				// Other combinations follow the same pattern: album and year only give "Song (B,
				// 2001)", year only gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					infoList = title + " (";
					if (hasArtist) {
						infoList += artist;
						if (hasAlbum) {
							infoList += ", " + album;
						}
						if (hasYear) {
							infoList += ", " + year;
						}
					} else if (hasAlbum) {
						infoList += album;
						if (hasYear) {
							infoList += ", " + year;
						}
					} else if (hasYear) {
						infoList += year;
					}
					infoList += ")";
				}

				final boolean isStreaming = item.hasUrl();
				if (isStreaming) {
					// The title is non-empty on this path, so a space always separates the text
					// from the uri.
					s = (infoList.length() > 0 ? infoList + " " : infoList) + item.uri;
				} else {
					s = infoList;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}

		// Empty results stay empty so callers can tell that no description was built and pick
		// their own fallback.
		if (s.length() > 0) {
			s = getString(R.string.listening_to, s);
		}

		return s;
	}

	/**
	 * The age limit goes to the manager in milliseconds; onCreate and onRestart pass 1000*60*60*24
	 * = 86,400,000 (one day), and onCreate passes 0 while a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMilisecs) {
		final Intent loadIntent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.action.LOAD",
				null,
				this,
				Audio603727_PlaylistManager.class
		);
		loadIntent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603727_playlist.json"
		);
		loadIntent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilisecs
		);

		startService(loadIntent);
	}

	/**
	 * Clears the fetch state first, so a recreation after this point no longer restarts the fetch.
	 * The dialog swap is posted to run after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) {
			return; // we must be shutting down
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Progress dialog 3 is removed before info dialog 2 is shown, so the two never
				// stack.
				removeDialog(3);

				// Compared by reference with TrackMetadata.empty(); only real stream metadata
				// builds the status block.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					// Live stream
					final String lineSeparator =
							System.getProperty("line.separator");
					// With a song title the dialog title becomes two paragraphs, e.g. "Radio" +
					// blank line + "Song"; without one it is just the item title.
					trackInfoTitle = metadata.getSongTitle().length() > 0 ?
							item.title + lineSeparator + lineSeparator +
									metadata.getSongTitle() : item.title;

					// One line each for online or offline (from a nonzero status), current and
					// unique listeners, peak, maximum and bitrate, joined with the platform line
					// separator.
					String info = getString(
							(metadata.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline)) +
							lineSeparator +
							getString(
									R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners) +
							lineSeparator +
							getString(
									R.string.metadata_peak_listeners,
									metadata.peakListeners) +
							lineSeparator +
							getString(
									R.string.metadata_max_listeners,
									metadata.maxListeners) +
							lineSeparator +
							getString(
									R.string.metadata_bitrate,
									metadata.bitrate);

					trackInfoShoutcast = info;

				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blanked here, so dialog 2 shows only the
				// title, stream block and description.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
				// Remembers a live stream that gave no metadata, so isNewHtml returns false for it
				// next time and no new fetch starts.
				if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
					lastHtml = item.uri;
				}
			}
		});
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only while playing and while the
		// service holds this playlist; in every other case Play shows. Both buttons are looked up
		// lazily and cached.
		final boolean isPlayingExpandedPlaylist =
				playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingExpandedPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingExpandedPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new, so the dialog is shown with empty metadata rather than
	 * fetching.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastHtml));
	}

	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm, and the same number is used as the
	 * permission request code so onRequestPermissionsResult can map the answer back. Without
	 * storage permission it asks and returns; the ringtone is set later from the permission
	 * result. With permission it sets the ringtone at once.
	 */
	private void requestRingtonePermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog comes first; OK
			// requests the permission, while Cancel, back or dismiss drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio603727.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which switches on the button id it receives; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener yesnoListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesnoListener)
				.setNegativeButton(android.R.string.cancel, yesnoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * OK opens the system screen that grants this package write-settings access, with request code
	 * 50. onActivityResult then resumes with the stored pending type and row; any other answer
	 * drops them.
	 */
	private void requestWriteSettingsPermission(
			final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.mivorio.dev528355.app506243"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this reports true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true);
	}

	private boolean hasPhoneHardware() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware; only a device reporting
		// PHONE_TYPE_NONE gives false. This hides the ringtone entry and blocks setting a ringtone
		// on such devices.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The view is looked up once and cached; onStop does not drop this cache.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * With -1, the accent is read from the toolbar theme's text color when R.attr.toolbar_theme
	 * resolves; otherwise accentColor keeps its previous value. The secondary color starts equal
	 * to the accent and is replaced by the theme's secondary text color when the theme resolves.
	 * The accent tints the play, pause, prev and next icons and the title and time texts; the
	 * secondary color tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int toolbarFgColor) {
		if (toolbarFgColor == -1) {
			final int barResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (barResId != 0) {
				final Context barThemeId =
						ThemeUtils.wrapTheme(this, barResId);
				toolbarFgColor =
						ThemeUtils.getTextColor(barThemeId);
				accentColor = toolbarFgColor;
			}
		} else {
			accentColor = toolbarFgColor;
		}
		secondaryColor = accentColor;

		final int barResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (barResId != 0) {
			final Context barThemeId =
					ThemeUtils.wrapTheme(this, barResId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(barThemeId, accentColor);
		}

		// Icons
		final ImageView playButton =
				(ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		final ImageView pauseButton =
				(ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		// Text
		final TextView titleView =
				(TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		final TextView currentTimeView =
				(TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		// Icons
		final ImageView prevButton =
				(ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		final ImageView nextButton =
				(ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		final ImageView shuffleButton =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(
					secondaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		final ImageView repeatButton =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(
					secondaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		// Text
		final TextView totalTimeView =
				(TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary color. SHUFFLE
	 * keeps whatever drawable is set and tints it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
	 * in the accent; ALL_TRACKS shows the plain icon in the accent. The final filter at the end of
	 * the switch sets the tint for the three named modes.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, stores it under
	 * PLAYLIST_MODE and shows the message if one is given; a null or empty message shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When the service's playlist is the same instance as ours, which onServiceConnected
			// arranges, it already has our new order, and shuffling it again would reorder it a
			// second time. Only a differently ordered or unmatched list is shuffled separately.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told first, then the local playlist, the icon and the preference under
	 * REPEAT_MODE, so every reader agrees on the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
	 * phone hardware for the ringtone type only. Each failure shows its own toast and stops. The
	 * actual work is done by SetRingtoneService, which receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsRingtone(final int trackIndex, final int playlistType) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(playlistType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		final AudioItem item;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		} else {
			item = null;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			// Live streams cannot be set as ringtone
			String message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(playlistType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneHardware() && playlistType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Set up background service to ringtone
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", playlistType);
		startService(intent);
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * The item is taken from the adapter at the same index, and nothing is played unless that item
	 * exists and the service is known. The service receives the whole playlist together with
	 * TRACK_INDEX. If it is not bound yet, binding with the same intent makes onServiceConnected
	 * refresh the UI; otherwise the UI is refreshed now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem current = null;
		if (adapter != null) {
			current = (AudioItem) adapter.getItem(index);
		}

		if (current != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi replace the title with the
			// new track's now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Recorded even when no title view exists, so instance state and later comparisons still
		// see it.
		statusText = trackTitle;
		if (titleView == null) {
			titleView =
					(TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		final int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion of the resource track arrays by the manager, using the application
	 * context. An empty playlist carrying the key, modes and owner class is placed with
	 * setCurrentPlaylist; the intent carries the ids of the four track arrays, the file name and a
	 * flag asking the manager to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio603727_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio603727/playlist_35";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio603727_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio603727_track_files);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio603727_track_titles);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio603727_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio603727_track_types);
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
				"Audio603727_playlist.json");
		intent.putExtra(
				"com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use with this activity as click and context menu listener;
	 * later calls only swap in the current playlist. The saved scroll position is restored on
	 * every call.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio603727
					)
			);
		} else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist =
						playlist.isSamePlaylist(servicePlaylist);
				// Precedence is isStopped() || (isPaused() && !samePlaylist). Example: a service
				// paused on this same playlist is left alone, so its paused position survives; a
				// service paused on another list or stopped starts the requested track.
				final boolean shouldStartPlay = audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist;

				if (shouldStartPlay) {
					playTrack(autoPlayTrack);
				}

				// The launch track is cleared whether or not it played, so it is tried only once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist =
						playlist.isSamePlaylist(servicePlaylist);
				final boolean shouldStartPlay = audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist;

				if (shouldStartPlay) {
					playTrack(0);
				}
			} else {
				// Neither auto play request is set, so the flag reset below is skipped.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev528355.app506243.AudioActivity",
				Context.MODE_PRIVATE
		);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode returns the stored name or OFF, so the playlist and service fallbacks are
		// reached only when no preferences object is available.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: stored value first, then the playlist, the service and
		// finally SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs == null) return null;

		// valueOf throws IllegalArgumentException if the stored name matches no constant.
		Playlist.RepeatMode mode =
				Playlist.RepeatMode.valueOf(
						prefs.getString(
								"REPEAT_MODE",
								Playlist.RepeatMode.OFF.name()
						)
				);
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs == null) return null;

		Playlist.ShuffleMode mode =
				Playlist.ShuffleMode.valueOf(
						prefs.getString(
								"PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()
						)
				);
		return mode;
	}

	private void restoreListPosition() {
		// Scrolls to the first row saved by saveListPosition, or to row 0 if none was saved.
		final SharedPreferences prefs = getPreferences(
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final int defaultIndex = 0;

			int index = prefs.getInt(
					"listIndex",
					defaultIndex
			);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible, e.g. an empty list) is stored as 0. The player
			// state and current track are saved next to the scroll position when a playlist
			// exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(
					Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True means the service holds a playlist that isSamePlaylist with ours, whether it is
		// playing, paused or stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Hands a new playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers assign the new list to playlist before calling, so this compares the
				// service's list with the new one; when they are identical there is nothing to
				// carry over. A service on an unrelated list is left untouched by the early
				// return.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item there is the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. Example: service playing b.mp3, which sits at row 5 of
					// the new list, makes 5 the new current index; an index that stays -1 leaves
					// the new list's own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored while the service holds another playlist, so this screen
			// never shows another list's state.
			if (!isServicePlayingPlaylist()) return;

			if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra(
						"com.mivorio.dev528355.app506243.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
						0);
				// valueOf needs the STATE extra to name a PlaybackState constant; an unknown name
				// throws.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing:
						// Playing runs a full refresh, which also restarts the progress loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;

					case Stopped:
						if (progressBar == null) {
							progressBar =
									(SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();

						break;

					case Preparing:
						// Preparing shows the new track's text and the pause button at once and
						// zeroes the bar before the track starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Every state change repaints the rows, so playing marks follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates happen only while a seek bar is bound; onStop drops it.
				if (progressBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the player is stopped and the title shows a
				// track, the new text is replaced by a blank title instead.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
				// No action on track changes

			} else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
				// Errors replace the title, so refreshPlaybackUi keeps them until a new track
				// starts.
				if (message != null) {
					setTrackTitle(message);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service follows this screen if it has
				// no playlist or holds the previous one.
				boolean serviceIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap and applied to the loaded list, so stored
				// preferences override whatever modes were saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist lastPlaylist = Audio603727_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading writes the list back with the current modes.
					savePlaylist();
					// Only a service that followed the previous list is switched to the new one;
					// an unrelated service keeps its own list.
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null &&
							isServicePlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without a save (the expand intent asked the
				// manager to save) and without a playback UI refresh.
				boolean serviceIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist lastPlaylist = Audio603727_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner cannot stay up.
				hideRefreshProgress();
			} else if ("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignored
			} else if ("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra(
						"com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only an
					// expanding error needs the spinner removed.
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the row, which onContextItemSelected reads back with
		// getItemId. A null item gets a generic header and no info entry, while the other entries
		// are still offered.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption) {
				// The ringtone entry is offered only on devices with phone hardware.
				if (hasPhoneHardware()) {
					menu.add(
							1,
							position,
							0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationOption) {
				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio603727_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603727");
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio603727_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// Ads depend on the shared AdPolicy with the key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen. When access is now granted and a
		// request is still pending, the flow goes on to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {

		// Dispatches by view id. Play hands the current playlist to the service and plays its
		// current row (0 without a playlist). Prev and next command the service only when it holds
		// this playlist, and otherwise just move the selection in the list.
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play) {
			// Start playback of current track
			if (audioService != null) {
				// Place snap-shot of current playlist in service
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				final Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio603727_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603727");
			}

		} else if (id == R.id.pause) {
			// Pause current playback
			if (audioService != null) {
				startService(
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				startService(
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(
						new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row set in onCreateItemContextMenu; -1 is passed to the base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Ringtone
					if (showRingtoneOption) {
						// Write-settings access is checked first, then storage permission, so both
						// grants are in place before SetRingtoneService runs.
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}

				case 2: {
					// Notification sound
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}

				case 3: {
					// Alarm sound
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}

				case 4: {
					// Share
					Intent intent = null;
					if (showShareOption) {
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// describeTrack is empty only when the item has neither title nor
								// uri; then NowPlayingFormatter supplies the text.
								final String description = describeTrack(audioItem);
								final String message = description.length() == 0 ?
										getString(R.string.listening_to,
												NowPlayingFormatter.format(this, playingIndex)) :
										description;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 6: {
					// Track Info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Storing the item and showing dialog 3 starts the fetch, because
							// onPrepareDialog for dialog 3 reads pendingTrackInfoItem.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Play
					playTrack(position);
					getEventName();
					getString(R.string.Audio603727_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603727");
					break;
				}

				case 16: {
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the row that is current in the service's copy
						// of this playlist.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: {
					// Restart
					if (audioService != null && playlist != null) {
						boolean playingExpanded = false;
						// The current row is rewound and its saved progress reset. Any other row
						// only has its saved progress reset, which needs the bound cache service;
						// the list is repainted only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							playingExpanded = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								playingExpanded = true;
							}
						}

						if (playingExpanded) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 12: {
					// Download
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						// Only downloadable, non-live items are fetched. Without a bound cache
						// service the download goes through a DOWNLOAD intent with autoplay off;
						// otherwise the bound service is called directly.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								// Cache service not bound; start it with an intent
								final Intent intent = new Intent(
										"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.mivorio.dev528355.app506243.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev528355.app506243.extra.AUTOPLAY",
										false);
								startService(intent);

							} else {
								audioCacheService.downloadWithDefaults(audioItem.uri);
							}
						}
					}
					break;
				}

				case 11: {
					// Download and Play
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							PendingIntent resultPendingIntent;
							{
								// The PendingIntent plays this row in AudioService once the
								// download ends. It carries the playlist id, the manager's action
								// prefix, the title and a nested PendingIntent that loads the
								// saved playlist. Each PendingIntent gets its own request code
								// from RequestCodes.next(), so the system does not match it with
								// another one.
								final int requestCode = RequestCodes.next();
								final Playlist currentPlaylist =
										playlist;
								final String name = audioItem.title;
								final Intent playIntent =
										new Intent(
												"com.mivorio.dev528355.app506243.audio.action.PLAY",
												null,
												this,
												AudioService.class);
								playIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
										position);
								playIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
										0);
								if (currentPlaylist != null) {
									playIntent.putExtra(
											"com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
										Audio603727_PlaylistManager.getActionPrefix());
								if (name != null && !name.isEmpty()) {
									playIntent.putExtra(
											"com.mivorio.dev528355.app506243.extra.TITLE",
											name);
								}

								final Intent loadIntent =
										Audio603727_PlaylistManager.createLoadIntent(this,
												"Audio603727_playlist.json");
								playIntent.putExtra(
										"com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent,
												0));
								resultPendingIntent =
										PendingIntent.getService(
												this,
												requestCode,
												playIntent,
												0);
							}
							if (resultPendingIntent != null) {
								// With the cache service unbound, the DOWNLOAD intent carries
								// autoplay on and the PendingIntent; otherwise downloadItem
								// receives it directly.
								if (audioCacheService == null) {
									// Cache service not bound; start it with an intent
									final Intent intent = new Intent(
											"com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra(
											"com.mivorio.dev528355.app506243.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra(
											"com.mivorio.dev528355.app506243.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
											resultPendingIntent);
									startService(intent);

								} else {
									audioCacheService.downloadItem(
											audioItem.uri,
											false,
											true,
											resultPendingIntent);
								}
								getEventName();
								getString(R.string.Audio603727_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio603727");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							// Deletion goes through a DELETE intent when the cache service is
							// unbound.
							if (audioCacheService == null) {
								// Cache service not bound; start it with an intent
								Intent intent = new Intent(
										"com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.mivorio.dev528355.app506243.extra.FROM_URI",
										audioItem.uri);
								startService(intent);

							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603727_activity_title);

		// The controls are inflated before any button lookup, since all the controls live in that
		// layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it instead of taking
			// the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks from here on, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean retainedPlaylist = false;
		// Restores the dialog texts, title, spinner and refresh flags that onSaveInstanceState
		// wrote.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way counts as retained, which later turns off the one-day
			// reload age.
			retainedPlaylist = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so a recreated activity does not auto
		// play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so none is requested here.
		if (!Audio603727_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio603727_track_types,
					R.array.Audio603727_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000*60*60*24 = 86,400,000 ms. The age is 0 while a track info dialog is shown
				// or a fetch was under way.
				final boolean autoRefresh =
						!(showingTrackInfo || retainedPlaylist);
				loadPlaylist(autoRefresh ?
						(long) (1000 * 60 * 60 * 24) :
						(long) 0);

			} else {
				// A list that needs no expansion is built from the four resource arrays right here
				// and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.key = "Audio603727/playlist_35";

				expander = expander.addTracks(
						this,
						R.array.Audio603727_track_files,
						R.array.Audio603727_track_titles,
						R.array.Audio603727_track_descriptions,
						R.array.Audio603727_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		} else {
			// On a fresh start the refresh entry is kept if the tracks are expandable; a running
			// expansion also shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio603727_track_types,
						R.array.Audio603727_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio603727_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display currentDisplay = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			lastRotation = currentDisplay.getRotation();
		}

		// -1 makes the accent come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info; dialog 3 is the progress shown while the info is fetched. Any
		// other id goes to the base class.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				final AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;

			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is placed in the action bar if there is room; with showShareMenu off it is
		// removed.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final int flags = MenuItem.SHOW_AS_ACTION_IF_ROOM;
				item.setShowAsAction(flags);
				if (item != null) {
					item.setShowAsAction(flags);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a spinner requested earlier starts now
		// that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); // Keeps it from taking space
		}

		// Finishes through the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished info fetch so its callback no longer shows a dialog; audioService
		// is dropped so later checks see no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that are handled here return true; shuffle items and unknown ids fall through to
		// the base class.
		boolean returnToCaller = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio603727_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio603727");
				returnToCaller = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				returnToCaller = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat entries act only while a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnToCaller = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnToCaller = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnToCaller = true;
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				returnToCaller = true;
				break;
			}

			case R.id.share: {
				String message = "";

				// A prepared service gives "listening_to" with its now-playing text, then a space
				// and the uri for items that have one. Without it the selected row is described by
				// describeTrack, and if both give nothing, NowPlayingFormatter supplies the text.
				if (audioService != null && audioService.isPrepared()) {
					// Currently playing/paused track
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Currently selected track
					final AudioItem selectedItem = playlist.getCurrentItem();
					message = describeTrack(selectedItem);
				}

				if (message.length() == 0) {
					// No track available
					message = getString(R.string.listening_to,
							NowPlayingFormatter.format(this, playingIndex));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				returnToCaller = true;
				break;
			}

			default:
				break;
		}

		return returnToCaller || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream block, description) shows its heading, line
		// and text only when its text is non-empty; an empty title is replaced with
		// track_has_no_title.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			// Initialize message based on item
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title)));
			}

			View label = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scroller
							= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						// Posted so the saved scroll offset is applied after the dialog has been
						// laid out.
						scroller.post(
								new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				}
			} else {
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		} else if (id == 3 && pendingTrackInfoItem != null) {
			final AudioItem item = pendingTrackInfoItem;
			// Live streams fetch metadata only for a uri not already known to give none. Other
			// items read their tags from an asset or a file; asset names are prefixed with the
			// playlist folder when one is set.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingTrackInfoItem = item;
					final MetadataFetchTask metadataTask = new MetadataFetchTask(
							new MetadataFetchTask.LoadCallback() {
								@Override
								public void onLoaded(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							}
					);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				pendingTrackInfoItem = item;
				final TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// File tags are not shown: the dialog keeps the item's title and
						// description.
						showTrackInfo(item, null);
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
					} catch (IOException ioe) {
						// If the asset cannot be opened, the fetch is dropped and the dialog shows
						// with empty metadata.
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(
									new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									}
							);
						}
					}
				} else {
					final FileInfoTask fileTask = new FileInfoTask(callback);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{item.uri});
				}
			}
		} else if (id == 3) {
			// No item to show info for
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes; unknown
		// repeat modes check "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int menuId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				item = sub.findItem(menuId);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;

				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				item = sub.findItem(menuId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from requestRingtonePermission. Denial does
		// nothing, and the pending request is cleared after every result, including codes passed
		// to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: a list that was expanded is expanded again, and a saved
		// one is reloaded if it is at most a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status =
					Audio603727_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((long) (1000 * 60 * 60 * 24));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action; onServiceConnected completes it. bindRequested blocks a
		// second bind while the first is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent(
					"com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether binding started, and onStop unbinds based on that value.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app506243.Audio603727.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs the controls with whatever the service already knows; onServiceConnected refreshes
		// again later.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on each stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio603727_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind was requested, then resets both flags so onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Dropping the cached views makes the next refresh find them again, and the receivers can
		// no longer update a stopped screen.
		titleView = null;
		progressBar = null;

		hideRefreshProgress();
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio603727 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;

			if (activity.playlist == null ||
					activity.audioCacheService == null) {
				return Boolean.valueOf(dirty);
			}

			final boolean ignoreName =
					CacheSettings.isCacheEnabled();
			final boolean autoResumeDnd =
					CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				final boolean currentSongIsExpanded =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Only with the service on this playlist can a row be the current song; otherwise
				// the empty item matches nothing.
				final AudioItem currentItem =
						currentSongIsExpanded ?
								activity.audioService.getCurrentItem() :
								AudioItem.empty();

				final int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount; ++i) {
					if (isCancelled()) {
						break;
					}

					final AudioItem item =
							activity.playlist.getItem(i);
					if (item == null) continue;
					final String uri = item.uri;
					final boolean isCurrentSong = item.isSameAs(currentItem);

					if (activity.audioCacheService.hasItem(uri)) {
						final CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);
						if (cacheItem.cached) {
							boolean exists = false;
							if (ignoreName &&
									activity.audioCacheService != null) {
								if (cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									final File f = new File(
											activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (f.exists()) {
										exists = true;
									}
								}
							}

							if (!exists) {
								activity.audioCacheService.setItemFlag(
										uri, false);
								dirty = true;
							}

						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = false;
							if (ignoreName &&
									activity.audioCacheService != null) {
								if (cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									final File f = new File(
											activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (f.exists()) {
										exists = true;
									}
								}
							}

							if (!exists) {
								activity.audioCacheService.setItemStatus(
										uri, CacheItem.CacheState.NONE);
							} else {
								activity.audioCacheService.setItemFlag(
										uri, true);
							}

							dirty = true;
						}

						final CacheItem.CacheState state =
								cacheItem.state;
						// Queued downloads are resumed only when
						// CacheSettings.isAutoDownloadEnabled() allows it, and only for cacheable
						// items that are not live streams.
						if (autoResumeDnd &&
								state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService
										.downloadWithDefaults(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!currentSongIsExpanded || !isCurrentSong)) {
							activity.audioCacheService.setItemStatus(
									uri, CacheItem.CacheState.STOPPED
							);
							dirty = true;
						}
					}

					// The current song's state comes from the player: PLAYING or STREAMING while
					// playing, PAUSED while paused.
					if (currentSongIsExpanded && isCurrentSong) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(
										uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(
										uri, CacheItem.CacheState.PLAYING);
							}

							dirty = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(
									uri, CacheItem.CacheState.PAUSED);

							dirty = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; rows whose files still match are
				// skipped, so they do not mark the list dirty.
				final int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount; ++i) {
					if (isCancelled()) {
						break;
					}

					final AudioItem item =
							activity.playlist.getItem(i);
					if (item == null) continue;
					final String uri = item.uri;

					if (!activity.audioCacheService.hasItem(uri)) {
						continue;
					}

					final CacheItem cacheItem =
							activity.audioCacheService.getItem(uri);
					if (cacheItem.cached) {
						boolean exists = false;
						if (ignoreName &&
								activity.audioCacheService != null) {
							if (cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
								final File f = new File(
										activity.audioCacheService.getItemPath(cacheItem.fileName));
								if (f.exists()) {
									exists = true;
								}
							}
						}

						if (!exists) {
							activity.audioCacheService.setItemFlag(
									uri, false);
						} else {
							continue;
						}

					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						boolean exists = false;
						if (ignoreName &&
								activity.audioCacheService != null) {
							if (cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
								final File f = new File(
										activity.audioCacheService.getItemPath(cacheItem.fileName));
								if (f.exists()) {
									exists = true;
								}
							}
						}

						if (!exists) {
							activity.audioCacheService.setItemStatus(
									uri, CacheItem.CacheState.NONE);
						} else {
							activity.audioCacheService.setItemFlag(
									uri, true);
						}
					} else {
						continue;
					}

					dirty = true;
				}
			}
			return Boolean.valueOf(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Only an uncancelled task that changed something repaints the list.
			if (!isCancelled()) {
				boolean dirty = (Boolean) result;

				// Repaint the list if anything changed
				if (dirty && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
