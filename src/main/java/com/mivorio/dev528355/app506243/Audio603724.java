/*
 * Audio playlist screen that fills a RecyclerView from a playlist and drives a separate playback
 * service through start-service intents, while a bound connection lets it read that service's
 * state directly. The playlist is either built in place from resource arrays or loaded, expanded
 * and saved by a playlist manager service, which hands results back through a static getter and
 * local broadcasts. The shared state is the playlist field, audioService and cacheService. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters.
 * Context-menu actions reach caching, sharing, track-info dialogs and ringtone setting, which
 * passes through write-settings and storage permission steps.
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
import android.content.res.AssetManager;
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
 * Activity that is also the click, item-click and context-menu listener for its own controls and
 * list rows; refreshAdapter passes this instance to PlaylistAdapter in all three listener roles.
 */
public class Audio603724 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled, passing the fixed
     * key "none".
     */
    private static MivorioActivity.AdPolicy licenseChecker = new MivorioActivity.AdPolicy();
    private static boolean ready = true;
    private AudioService audioService;
    /**
     * Managed dialog id for the indeterminate "getting track info" progress dialog;
     * onPrepareDialog starts the fetch for gettingTrackInfoItem when this dialog is shown.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, and applied in onPrepareDialog through a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved and restored through the instance
     * bundle, and read by onPrepareDialog, where a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. When the saved state holds one, onCreate treats the
     * info dialog as showing; when it is null, onPrepareDialog just closes the progress dialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info-fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info was shown without metadata. isNewHtml returns false for it,
     * so a repeat request for the same live stream skips the network fetch; it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int controlsBackgroundColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. It selects loading over in-place building in onCreate, and drives saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist, in
     * refreshAdapter or onServiceConnected; either path clears it afterwards.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu is created or when the refresh
     * action is removed; startProgress and stopProgress swap a progress view into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startProgress call made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner once the item appears; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * preserved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. isSamePlaylist comparisons against the service's playlist decide
     * whether service state and controls apply to this screen.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoader;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Managed dialog id for the dialog that shows the collected track details.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    // Context menu groups
    private static final int SET_RINGTONE = 1;
    /**
     * Group ids of context-menu entries; the entry's item id carries the list position, so
     * onContextItemSelected reads the action from the group and the row from the id.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_MEDIA = 4;
    private static final int GET_TRACK_INFO = 6;
    private static final int LOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_MP3 = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_HERE = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TRACK = 18;
    private static final int DELETE_MP3 = 19;
    /**
     * Activity result code used when opening the system screen where the user allows this app to
     * modify system settings.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * These three values serve as runtime permission request codes and as pendingPermissionType.
     * onRequestPermissionsResult and requestStoragePermission map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int WRITE_AND_SET_RINGTONE_REQUEST = 1;
    private static final int WRITE_AND_SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int WRITE_AND_SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Sentinel for "no pending ringtone request", held by both pending fields whenever no
     * permission flow is in progress.
     */
    private static final int INVALID_REQUEST_CODE = -1;
    /**
     * pendingPermissionType and pendingPermissionTrack carry the requested action and list
     * position across the confirm dialog, the system settings screen and the permission prompt.
     * Every cancel, denial or completion path resets both to -1.
     */
    private int pendingPermissionType = INVALID_REQUEST_CODE;
    private int pendingPermissionTrack = INVALID_REQUEST_CODE;
    /**
     * List index handed to NowPlayingFormatter.format when the share text would otherwise be
     * empty.
     */
    int currentIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast created lazily by showToast and re-texted on each call, so quick successive
     * messages reuse one toast object.
     */
    private Toast toast = null;
    /**
     * Colors as ARGB ints; both start as white with alpha 0xdf and are replaced in
     * applyThemeColors before the controls are tinted.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call
     * already issued, so onStart and playTrack do not bind twice. onStop unbinds when either flag
     * is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the share action; all start enabled and
     * are checked where the menus are built and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite or clear the title, and it survives recreation through the
     * bundle.
     */
    private String statusText;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop, which prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread; it is used to close and show dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * It is played once both playlist and service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reacts to the playlist manager's results. NOT_LOADED starts an expansion, LOADED and
     * EXPANDED adopt the manager's playlist, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the field is replaced. It is true when the service has no
                // playlist or is playing the old copy of this one, so the service can be moved
                // onto the newly loaded object below.
                boolean serviceUsesCurrent = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the playlist is swapped because getRepeatMode and
                // getShuffleMode can fall back to the current playlist; the loaded playlist then
                // keeps the user's choices instead of the stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through this static holder; a null result leaves
                // the screen unchanged.
                Playlist saved = Audio603724_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track index into the new object,
                    // before the adapter redraws and before refreshAdapter decides about
                    // auto-play.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back with the modes just applied.
                    savePlaylist();

                    // startPosition is reset to 0 on every hand-over in this class, so the
                    // service's start offset does not carry over to the new object.
                    if (serviceUsesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // updatePlayerUi does not restart blinking, so a paused track on this playlist
                    // gets its blinking time label back here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        setTrackPlaybackBlink();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsesCurrent = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist saved = Audio603724_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh spinner always stops
                // after an expansion finishes.
                stopProgress();
            } else if (!"com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra does not name
                    // a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    // Only a failed expansion matters here: it stops the spinner that
                    // expandPlaylist started; other error statuses leave the screen as it is.
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; it takes no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is dropped while the service
     * plays a playlist other than this screen's, so another list's state never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // A new track is starting: show its title, the pause button and a zeroed position,
                // and stop any blinking left over from a pause.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinkingTimer();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinkingTimer();
                    break;
                // Paused shows the play button and blinks the time label until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    setTrackPlaybackBlink();
                    break;
                case Stopped:
                    // onStop clears the seekBar field, so it is looked up again before resetting
                    // the position.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinkingTimer();

                    // Clears the title only when it shows something other than no_track, leaving
                    // the "no track" text in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change, since their look depends on the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and a real title is already shown becomes a blank title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service once per second. It re-posts itself through the seek bar only while the
     * service reports playing, so the chain ends by itself on pause or stop, or when the service
     * or seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the bar then receives -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tick action for the pause blink: it toggles the current-time label between visible and
     * invisible; BlinkTimer decides the timing.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Stops the timer only once the label view is known, and forces the label visible so a stop
     * between ticks does not leave it hidden.
     */
    private void stopBlinkingTimer() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackPlaybackBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Replaces the refresh action with a progress view. Without a menu yet, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startProgress() {
        boolean pending = false;
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            pending = true;
        startProgressWhenReady = pending;
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service's state. Without a service, or when it plays
     * another playlist, everything resets to zero with the no_track title; otherwise the bar,
     * times, title, seek listener and buttons follow the service.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTimer();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // Duration and position are only asked for once the service reports the track
            // prepared; before that the bar stays at 0 while seeking is enabled.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is copied only when nothing meaningful is shown yet, so errors
                // and stream titles set by broadcasts are not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                // A duration of -1 means unknown and shows as 0:00; the same -1 check applies to
                // the position above.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setTotalTime(time);

                // Starts the one-second polling chain when playback is already running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Re-attached on each call. User drags seek the service only when it plays this
            // playlist, but the time label follows the drag in every case; programmatic progress
            // changes are ignored.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller says playing and
     * the service is on this playlist, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (!isPlaying || !isPlayingCurrentPlaylist())
            isPlaying = false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a service or playlist; otherwise compares playlist identity with the service's
     * playlist through isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the title view cannot be found yet, so later comparisons and
     * the saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * From API 23 on, changing system settings needs a per-app grant from the user; older versions
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings
     * screen, whose result comes back to onActivityResult with code 50; Cancel and dismissal drop
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI targets this app's own entry on the settings screen, so
                        // the string must match the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = INVALID_REQUEST_CODE;
                        pendingPermissionTrack = INVALID_REQUEST_CODE;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = INVALID_REQUEST_CODE;
                pendingPermissionTrack = INVALID_REQUEST_CODE;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, okListener, cancelListener);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Null or empty text is ignored, so callers can pass optional messages straight through.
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
     * Receives the service instance through the binder's serviceRef. It then refreshes controls,
     * restores the pause blink, reconciles the two playlists, performs any pending auto-play and
     * refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        setTrackPlaybackBlink();
                    }

                    // A service with no or an empty playlist takes this one. When both hold the
                    // same playlist, the screen adopts the service's object, so index and state
                    // stay shared, and the adapter is pointed at it.
                    if (playlist != null && audioService != null) {
                        Playlist service_playlist = audioService.getPlaylist();
                        if (service_playlist == null || service_playlist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(service_playlist)) {
                            playlist = service_playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(service_playlist);
                            }
                        }

                        // Auto-play waits until the service exists; a specific requested track
                        // takes precedence over playing the first one, and both requests are
                        // cleared once handled.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        } else if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the flag is cleared; audioService keeps pointing at the last instance.
                    serviceBound = false;
                }
            };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it makes "audio_cache.dat" the current cache file and folds the older
     * per-activity file "Audio603724_cache.dat" into it, deleting that file.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    cacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;

                    cacheService.switchCurrentCache("audio_cache.dat");
                    cacheService.mergeAndDeleteCache("Audio603724_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheBound = false;
                    pendingLoader = null;
                }
            };

    // Hands the current playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service does not already hold the screen's current object, it keeps its
                // own list unless that list is the same playlist as newPlaylist; in that case the
                // current index is carried over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the item is looked up in newPlaylist by
                    // identity, then by URI; for example, an item playing at index 4 of the old
                    // list that sits at index 2 of the new one gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no match is found (-1), newPlaylist keeps whatever current index it
                    // already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the playlist, where saveListPosition
                // stores it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file on disk at the path the
     * service maps that name to.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * The color 0xffffffff means "use the theme": the accent comes from the toolbar theme's text
     * color. The secondary color, used for the mode indicators, comes from the theme's secondary
     * text color based on that accent, or equals the accent when the theme is absent.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current icon tinted with the accent; SEQUENTIAL resets the icon and dims
     * it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent, and
     * ALL_TRACKS the plain icon; both active modes end tinted with accentColor through the last
     * setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Also true when no TelephonyManager is available, so only devices that report no phone radio
     * lose the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones, a phone radio, showing a toast and stopping at the first failure. It then hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The pending fields are stored first because the permission answer arrives later in
     * onRequestPermissionsResult. When permission is already granted, the ringtone is set at once
     * and the pending fields are cleared.
     */
    private void requestStoragePermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Without the grant, a rationale dialog is shown when the platform asks for one; otherwise
        // the permission is requested directly, with the action type as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType holds the same value as type here, unless
                            // another request replaced it while the dialog was open.
                            ActivityCompat.requestPermissions(Audio603724.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = INVALID_REQUEST_CODE;
                            pendingPermissionTrack = INVALID_REQUEST_CODE;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = INVALID_REQUEST_CODE;
                        pendingPermissionTrack = INVALID_REQUEST_CODE;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns with the pending fields still set, so the later permission result can act on
            // them.
            return;
        }

        switch (type) {
        case WRITE_AND_SET_RINGTONE_REQUEST:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case WRITE_AND_SET_NOTIFICATION_SOUND_REQUEST:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case WRITE_AND_SET_ALARM_SOUND_REQUEST:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingPermissionType = INVALID_REQUEST_CODE;
        pendingPermissionTrack = INVALID_REQUEST_CODE;
    }

    /**
     * Publishes an empty playlist shell with this screen's key and modes through the static
     * holder, then asks the manager to expand it from the resource arrays and save the result. The
     * spinner runs until EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603724_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603724/playlist_33";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio603724_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603724_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603724_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603724_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603724_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603724_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The playlist goes to the manager through the static holder before the save request starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.action.SAVE", null,
                this, Audio603724_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603724_playlist.json");
        Audio603724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The second argument is the maximum age in milliseconds passed to the manager; callers use 24
     * hours (3600000 * 24 = 86,400,000 ms) or 0.
     */
    private void loadPlaylist(long refreshAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.action.LOAD", null,
                this, Audio603724_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603724_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                refreshAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603724));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        // A requested track is played only when the service is stopped, or paused on another
        // playlist, so playback in progress is not interrupted. The request is cleared even when
        // it is not played.
        if (autoPlayTrack >= 0) {
            boolean playingNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && playingNewPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (!autoPlayFirst) {
            return;
        } else {
            boolean playingNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && playingNewPlaylist)) {
                playTrack(0);
            }
        }

        autoPlayFirst = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index in the activity's private preferences; nothing is
     * written without a layout manager.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Repeat and shuffle choices live in this fixed-name preference file, so any code using the
     * same name reads and writes the same values.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * With a non-null preferences object the result is never null, because OFF is the default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The fallbacks to the playlist, the service and finally OFF apply only when readRepeatPref
     * returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the stored preference, then
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both playlists. The service's copy is shuffled separately only when there
     * is no local playlist or the two orders differ, so one shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The index is a list row: it becomes the playlist's current index, and the adapter supplies
     * the item. The service is asked to play that index, and a bind starts when none exists yet;
     * otherwise the controls refresh.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String buildEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Inflates the control bar, wires its buttons and the list, restores saved dialog and progress
     * state, then either waits for a running manager, asks it to load, or builds the playlist
     * directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603724_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID tells the stub to leave the inflated layout's own id unchanged.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field. It also turns true when a fetch was in progress, while the
        // field receives only the saved flag; both feed the refresh-age choice below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation, for example after rotation,
        // does not request the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file; otherwise the playlist is built straight from the resource arrays and shown at
        // once.
        if (Audio603724_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603724_track_types, R.array.Audio603724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // Implies showing refresh button and updating icon
                long refreshAge = 0;
                // While a track-info dialog is being restored the load passes age 0; otherwise it
                // passes 24 hours.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    refreshAge = 3600000 * 24;
                }
                loadPlaylist(refreshAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603724/playlist_33";
                expander = expander.addTracks(this, R.array.Audio603724_track_files,
                        R.array.Audio603724_track_titles, R.array.Audio603724_track_descriptions,
                        R.array.Audio603724_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy: its broadcast will deliver the playlist, and the
            // spinner is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603724_track_types, R.array.Audio603724_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603724_PlaylistManager.isExpanding(this) == true) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel white selects the theme-derived colors.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: with the grant now present, the storage permission step
        // follows; without it, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != INVALID_REQUEST_CODE && pendingPermissionTrack != INVALID_REQUEST_CODE) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = INVALID_REQUEST_CODE;
                pendingPermissionTrack = INVALID_REQUEST_CODE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the ringtone type; on a grant the stored row is used. Every outcome,
     * other codes included, clears the pending fields afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case WRITE_AND_SET_RINGTONE_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case WRITE_AND_SET_NOTIFICATION_SOUND_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case WRITE_AND_SET_ALARM_SOUND_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = INVALID_REQUEST_CODE;
        pendingPermissionTrack = INVALID_REQUEST_CODE;
    }

    @Override
    protected final void applyColors(int defaultColor, int color) {
        // 0xffffffff for defaultColor leaves the control bar background unchanged; the color
        // argument is always applied to the controls.
        if (defaultColor != 0xffffffff) {
            controlsBackgroundColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and Next go to the service only when it plays this list; otherwise they just
     * move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getString(R.string.Audio603724_activity_title);
                // Logs a Play event with category "Audio" and label "Audio603724".
                Analytics.logEvent("Audio", "Play", "Audio603724");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds the row's menu, with the row position as each entry's item id, only for a valid row
     * of an existing playlist; the track-info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(SHARE_MEDIA, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the entry does not come from a playlist row, so the base class handles it.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        Intent intent;
        switch (group) {
        // Records the item and opens the progress dialog; onPrepareDialog then starts the fetch.
        case GET_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;
        case STOP_TRACK:
            // Stop and pause act only on the row that is current in the service's playlist, and
            // only while that playlist is this one.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case PAUSE_TRACK:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case REWIND_TRACK:
            // For the row playing now, it seeks to 0 and clears cached progress; for any other row
            // it clears only the cached progress, which needs the cache service.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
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
        case PLAY_HERE:
        case PLAY_TRACK:
            playTrack(position);

            buildEventName();
            getString(R.string.Audio603724_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603724");
            break;
        // Live streams are skipped. For other downloadable items, a play request wrapped in a
        // PendingIntent is handed to the cache download, so the service plays the item once it is
        // available.
        case LOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Separate request codes keep the play and playlist-load PendingIntents from
                    // matching each other, so neither replaces the other.
                    int reqCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    intent = new Intent(
                            "com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio603724_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio603724_PlaylistManager.createLoadIntent(this,
                            "Audio603724_playlist.json");
                    PendingIntent pendingIntent =
                            PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    PendingIntent pendingSvcIntent =
                            PendingIntent.getService(
                                    this,
                                    reqCode,
                                    intent,
                                    0);

                    if (pendingSvcIntent != null) {
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with the auto-play extras starts the cache service.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true, pendingSvcIntent);
                        } else {
                            Intent reqIntent =
                                    new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            reqIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            reqIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                            reqIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
                                    pendingSvcIntent);
                            startService(reqIntent);
                        }

                        buildEventName();
                        getString(R.string.Audio603724_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603724");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Downloads only downloadable, non-live items, directly through the bound cache service or
        // through a DOWNLOAD intent without auto-play.
        case DOWNLOAD_MP3:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        intent = new Intent(
                                "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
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
        case DELETE_MP3:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Without a bound cache service the delete goes through a DELETE intent.
                    if (cacheService == null) {
                        intent = new Intent(
                                "com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        case CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; otherwise nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case SHARE_MEDIA:
            if (shareContextEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    String nowPlayingText;
                    if (audioItem != null) {
                        nowPlayingText = buildNowPlayingText(audioItem);
                        // An item that yields no text falls back to NowPlayingFormatter with
                        // currentIndex.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    NowPlayingFormatter.format(this, currentIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
        case SET_ALARM_SOUND:
            // Each ringtone-type action first makes sure system settings can be written, then goes
            // through the storage permission step before setRingtone runs.
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(WRITE_AND_SET_ALARM_SOUND_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(WRITE_AND_SET_ALARM_SOUND_REQUEST, position);
                }
            }
            break;
        case SET_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(WRITE_AND_SET_NOTIFICATION_SOUND_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(WRITE_AND_SET_NOTIFICATION_SOUND_REQUEST,
                            position);
                }
            }
            break;
        case SET_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(WRITE_AND_SET_RINGTONE_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(WRITE_AND_SET_RINGTONE_REQUEST, position);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year) url" with missing parts dropped, then wraps it in the
     * listening_to string. Example: title "Song", artist "Band", no album and year "1999" give
     * "Song (Band, 1999)", followed by a space and the URL when hasShareableUrl. Without a title
     * only the URL is used; with neither, or for a null item, the text stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String artistAlbumYear = null;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one part exists. For example, no artist,
                // album "Live" and year "2001" give "(Live, 2001)", and only a year "1999" gives
                // "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbumYear = "(";
                    if (hasArtist) {
                        artistAlbumYear += artist;
                        if (hasAlbum) {
                            artistAlbumYear += ", " + album;
                        }
                        if (hasYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbumYear += album;
                        if (hasYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAlbumYear += year;
                    }
                    artistAlbumYear += ")";
                }
                text = title;
                if (artistAlbumYear != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += artistAlbumYear;
                }

                // The URL is appended only when hasUrl allows it; an item without a title uses any
                // non-empty URI instead.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for length 0 to
        // apply their own fallback.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Runs off the UI thread through host, which must be set before execute. It reconciles each
     * row's cache record with the files on disk and with playback, and reports whether any record
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603724 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            if (currentPlaylist != null && host.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuedCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // The service's current item is used only while it plays this playlist;
                    // otherwise AudioItem.empty() is compared against the rows instead.
                    boolean currentListPlaying =
                            host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            currentListPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);

                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                // A record marked cached loses the mark when caching is off or its
                                // file is missing. A DOWNLOADED record that is not marked gets the
                                // mark when its file is present and caching is on, and otherwise
                                // drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !host.isCachedFilePresent(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && host.isCachedFilePresent(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when auto-download is on. PLAYING
                                // or STREAMING records of rows that are not playing now are set to
                                // STOPPED.
                                if (queuedCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentListPlaying || !isCurrent)) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row playing now gets STREAMING or PLAYING according to the
                            // service, or PAUSED while paused.
                            if (currentListPlaying && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cache-file reconciliation runs.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !host.isCachedFilePresent(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && host.isCachedFilePresent(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled in onStop does not touch the list.
            if (isCancelled())
                return;
            if (changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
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

    /**
     * Reads the player type, binds the playback service with a START intent, binds the cache
     * service and registers the three receivers, then refreshes the controls; each step is skipped
     * when it is already done.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent =
                        new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this,
                                AudioService.class);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true while a bind is pending
            // and onStop will unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves the list position on every pause, so a later restoreListPosition returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG: {
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
        }
        case GET_TRACK_INFO_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the fetch and removes the dialog, so the next
                            // request builds a fresh one; without a task the dialog just closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                            .description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the content height is known.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case GET_TRACK_INFO_DIALOG: {
            AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch metadata from their URL, unless this URL last produced no
                // metadata, in which case the dialog opens at once with empty metadata. Other
                // items read their tags from an asset or a file.
                if (audioItem.type.isLiveStream()) {
                    String url = audioItem.uri;
                    if (!isNewHtml(url)) {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(audioItem, metadata);
                    } else {
                        gettingTrackInfoItem = audioItem;
                        MetadataFetchTask.LoadCallback loader = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(loader);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener loader = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            showTrackInfo(audioItem, null);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(loader);
                        trackInfoTask = assetInfoTask;
                        AssetManager assetManager = getAssets();
                        try {
                            String audioPath;
                            AssetFileDescriptor assetFd = null;

                            audioPath = audioItem.uri;

                            // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder, or no playlist yet, opens the url as it is.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                audioPath = dir + "/" + audioPath;
                            }
                            // openFd throws an IOException when the asset cannot be opened, for
                            // example when it is missing.
                            assetFd = assetManager.openFd(audioPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(loader);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * May be called from task callbacks: it clears the fetch state at once, then on the UI thread
     * closes the progress dialog, fills the info fields and opens the info dialog. A URL that gave
     * no metadata is remembered in lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            String shoutcastInfo = "";
                            if (metadata != null && metadata != TrackMetadata.empty()) {
                                // With metadata, the song title is added after a blank line; for
                                // example, item title "Radio" and song "Song" give "Radio", two
                                // line separators, then "Song". A metadata block of status,
                                // listeners, peak, maximum and bitrate lines fills the extra
                                // section.
                                String eol = System.getProperty("line.separator");
                                trackInfoTitle = item.title;
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle += eol + eol + metadata.getSongTitle();
                                }
                                String status =
                                        getString(metadata.status != 0 ? R.string.metadata_status_online :
                                                R.string.metadata_status_offline);
                                String listeners =
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners);
                                String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                                String maxlisteners =
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners);
                                String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                                shoutcastInfo = status + eol + listeners + eol + peak + eol + maxlisteners + eol + bitrate;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcastInfo;
                            // Artist, album and year are always cleared, so those sections stay
                            // hidden; the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOW_TRACK_INFO_DIALOG);
                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                lastBadHtml = item.uri;
                            }
                        }
                    });
    }

    /**
     * False for a null URL or for the URL that last returned no metadata.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);

    }

    /**
     * For expandable playlists it refreshes ads and reloads by the manager's last status: EXPANDED
     * re-expands, SAVED reloads with a 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio603724_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600000 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and unregisters the receivers. Cached views are dropped so they are
     * found again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio603724_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is also undone, so the connection cannot arrive after
        // the stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // With cacheService null, later menu actions fall back to their intent-based paths.
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;
        stopProgress();
        stopBlinkingTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the base class
        // finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroupItem != null) {
            SubMenu shuffleSubMenu = shuffleGroupItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu repeatSubMenu = repeatGroupItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
        // Refresh saves the scroll position, then re-expands the playlist from the resource
        // arrays.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();

            buildEventName();
            getString(R.string.Audio603724_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603724");
            handled = true;
            break;
        }
        case R.id.goto_current_track: {
            // Shows only the no_current_track message.
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
        }
        case R.id.share: {
            String nowPlayingText = "";
            // With a prepared service, the share text uses its now-playing text, unless that is
            // no_track, plus the current item's URL. Otherwise it uses this playlist's current
            // item, and finally the formatter fallback.
            if (audioService != null && audioService.isPrepared()) {
                String podcastText = audioService.getNowPlayingText();
                if (podcastText != null && podcastText.length() > 0) {
                    if (!podcastText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, podcastText);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        NowPlayingFormatter.format(this, currentIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            handled = true;
            break;
        }
        case R.id.repeat_mode_off: {
            // The repeat entries apply only when a playlist exists and are marked handled; the
            // shuffle entries are applied but left unmarked, so the base class also receives them.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        default:
            break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        buildEventName();
        getString(R.string.Audio603724_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603724");
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    // For track info
    View trackInfoView;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603724_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isEnabled(this, "none");
    }
}
