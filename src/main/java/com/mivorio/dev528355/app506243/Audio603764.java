/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloads and
 * per-item cache state. The playlist is built directly from resource arrays in onCreate, or it is
 * loaded or expanded in the background by Audio603764_PlaylistManager and delivered through
 * PlaylistManagerReceiver, which also hands it to the service. Commands reach the service as
 * intents passed to startService. State comes back as local broadcasts to AudioServiceReceiver,
 * which updates the seek bar, the time labels, the title and the play and pause buttons. Shuffle
 * and repeat modes are stored in shared preferences and copied onto both the activity's playlist
 * and the service's playlist. Bindings and receivers are set up in onStart and released in onStop.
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
 * The activity is its own click listener for the control buttons and its own listener for playlist
 * row clicks and row context menus. PlaylistAdapter receives it through its constructor in
 * setupPlaylistView.
 */
public class Audio603764 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog with DIALOG_PROGRESS_TASK starts the track-info
     * fetch in onPrepareDialog, and the fetch result later opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS_TASK = 3;

    /**
     * Context menu actions travel as the group id of a menu item, and the track index travels as
     * its item id, so onContextItemSelected switches on these values.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_STREAM_AUTOPLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_STREAM_PAUSE = 16;
    private static final int MENU_STREAM_STOP = 17;
    private static final int MENU_STREAM_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Each kind is also passed as the request code to requestPermissions, which lets
     * onRequestPermissionsResult map the code back to a ringtone type. The write-settings screen
     * uses the separate code 50 with startActivityForResult.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * 86400000 ms is 24 hours. It is sent as the maximum-age extra of a load request; onCreate
     * sends 0 instead when the track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean logEnabled = true;
    /**
     * Shared by all instances of this activity and consulted in shouldShowAds.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop has unbound. Callers null-check it before every use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop or on disconnect.
     * It controls whether onStop calls unbindService for the cache connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation task, if any. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track-info dialog. It is saved in the
     * instance state and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the track-info dialog shows. They are written by
     * setTrackInfo and survive recreation through the instance-state bundle, so the dialog can be
     * rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_PROGRESS_TASK), because onPrepareDialog reads it to pick the fetch task.
     * It is cleared when the result is shown, the fetch is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    /**
     * The fetch task that is running. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info was shown without metadata. isNewInfoUrl compares
     * against it so the same stream is not fetched twice in a row. Declared volatile, so a write
     * from one thread is visible to reads on any other.
     */
    volatile String lastInfoUrl;
    /**
     * True when the track resource arrays call for expansion through the playlist manager rather
     * than a direct build. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. It is
     * consumed by setupPlaylistView or onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Both dialog buttons and cancel reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It can be replaced by the service's instance when the
     * identities match, or by the manager's output after a load or expansion.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingFormatter to build the fallback share text when no track text is
     * available.
     */
    int lastIndex = -1;
    /**
     * Kind and track index waiting on a permission answer. The value -1 in either field means
     * nothing is pending, and every permission path resets both fields to -1 once it finishes or
     * is declined.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyIconColor, called at the end of onCreate, overwrites activeColor when it can resolve a
     * color, and it always assigns inactiveColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound marks a live connection. serviceBinding marks a bind call already made, so
     * onStart and playTrackAt do not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu and the share action. onCreateItemContextMenu and
     * onCreateOptionsMenu read them, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Next visibility the blink runnable applies to the current-time label. It flips on every
     * tick.
     */
    boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start. The
     * value -1 means none, and it is reset to -1 once it has been acted on or skipped.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Any later use of audioService null-checks it, which covers the case where the
            // binder's reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync the UI
            updatePlaybackUi();

            // A service already paused on this playlist when the screen binds starts the blinking
            // time label right away.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Both playlist and service are required before the two copies can be reconciled or
            // any deferred auto-play can run.
            if (playlist != null && audioService != null) {

                Playlist listService = audioService.getPlaylist();

                if (listService != null && listService.size() != 0) {

                    // Take over the service's copy of the same playlist
                    if (playlist.isSamePlaylist(listService)) {
                        // Adopting the service's own instance makes later index and order changes
                        // on either side visible to both. The adapter is repointed so the rows
                        // show that same object.
                        playlist = listService;
                        // The start offset and auto-play request are reset so this handshake asks
                        // the service for no particular start.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listService);
                        }
                    }

                } else { // Just set it directly
                    // A service with a null or empty playlist simply receives this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play deferred until binding: a specific track index takes precedence over
                // autoPlayPending, which plays track 0, and both requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here. onStop still decides whether to unbind from
            // serviceBound or serviceBinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the service first switches to the shared cache file, and only then is
            // the activity's own cache file passed to mergeAndDeleteCache.
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603764_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped together with the connection, so nothing keeps observing a
            // cache service that is gone.
            cacheObserver = null;
        }
    };

    // Toggles the current time label while paused
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies titleVisible and then inverts it. Starting from false, the first
            // tick hides the label, the next one shows it, and so on while the timer runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // Self-rescheduling poll that runs once a second and only while the service reports
            // playing. It stops on its own once playback stops or seekBar has been cleared by
            // onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    // A position of -1 means the service has none. The negative value still goes
                    // to the SeekBar, which clamps progress to its range, and the label reads
                    // 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    private void startRefreshProgress() {
        // Show the progress indicator, or defer it until the menu exists
        boolean isDeferred;
        // Without a menu item there is nowhere to attach the spinner, so the request is recorded
        // in startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            isDeferred = false;
        } else {
            isDeferred = true;
        }
        startProgressWhenReady = isDeferred;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh icon. The deferred flag is also
            // cleared, so a later menu creation does not start a spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {

        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Live controls appear only when the service is working on this activity's playlist.
            // Any other case falls through to the idle reset below.
            if (audioService != null && isServicePlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // Progress and duration share the service's time units, so the bar's maximum
                    // is the track duration and progress equals the position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when it has no text to keep: no
                    // cached view, no status, or the no-track text. A null titleView forces the
                    // refresh, which playTrackAt relies on after starting a new track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second ticker only while playing. Pausing or stopping lets it
                    // lapse at its next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks the service only while
                // it still holds this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: no service, or the service is on another playlist. The seek bar is
            // disabled, the labels are reset, the title shows the no-track text, the blinking
            // stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setCurrentPlaylist, which must
        // happen before startService so the manager's save request finds it. The file name matches
        // the one used by loadPlaylist and expandPlaylist.
        Intent saveIntent = new Intent("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.SAVE", null,
                this, Audio603764_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603764_playlist.json");
        Audio603764_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink() {
        if (titleBlinkTask != null && currentTimeView != null) {
            // The label is made visible after the timer stops, because a tick may have left it
            // hidden.
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (titleBlinkTask != null) {
            titleBlinkTask.start();
        }
    }

    /**
     * Builds the share text: the title, then any non-empty album, artist and year in parentheses,
     * then the source if the item is shareable. For example, title "T", album "A" and year "Y"
     * with no artist give "T (A, Y)", or "T (A, Y) src" when shareable. With no title, the source
     * alone is used. With no item or no source, the text stays empty; any other text is passed
     * to R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {

        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Null and empty strings both count as absent for album, artist and year.
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }

                // Append the source so it can be shared
                if (item.hasUrl()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackTitle = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // When there is no title, the URI is used whether or not hasUrl is true.
                trackTitle = item.uri;
            }
        }

        // An empty result is returned as "" rather than formatted, and callers test its length to
        // pick a fallback.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to read the saved playlist file. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.LOAD", null,
                this, Audio603764_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603764_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata meta) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata. Any other non-null instance fills the title line and the listener statistics.
        if (meta != null && meta != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. Item "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            // Without a song title, only the item title is used.
            trackInfoTitle = meta.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + meta.getSongTitle() : item.title;
            // Five lines joined with the platform line separator: status online if meta.status is
            // non-zero and offline otherwise, current and unique listeners, peak, maximum, and
            // bitrate.
            shoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(meta.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        // The description always comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {

        // The fetch is over once this runs, so the task and pending item are released first. This
        // keeps a later progress-dialog cancel from cancelling a finished task.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler, so it runs on the handler's thread whichever
            // thread delivered the fetch result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instance, so the next info request
                    // builds a fresh one.
                    removeDialog(DIALOG_PROGRESS_TASK);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Recording the URI of a live stream shown without metadata makes isNewInfoUrl
                    // false for it next time, so the same stream shows the empty info at once
                    // instead of fetching again.
                    if (item.type.isLiveStream() && (meta == null || meta == TrackMetadata.empty())) {
                        lastInfoUrl = item.uri;
                    }
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current
            // icon and uses the active tint. Any other value resets the icon with the inactive
            // tint and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Shuffling reorders the activity's list. Switching back to SEQUENTIAL only changes the
        // mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also set it on the service's playlist, for the next time it is played
        Playlist listManaged = audioService != null ? audioService.getPlaylist() : null;
        if (listManaged != null) {
            listManaged.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from the activity's list. A service holding the very instance adopted in
            // onServiceConnected is therefore not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !listManaged.hasSameOrder(playlist) : true)) {
                listManaged.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null) {
                // Stored by enum name under PLAYLIST_MODE. savedShuffleMode parses it back with
                // valueOf. commit writes synchronously before the toast shows.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // ONE_TRACK is the only mode with the repeat-one icon. OFF uses the inactive tint,
            // ONE_TRACK and ALL_TRACKS the active tint, and any other value resets to the plain
            // icon and inactive tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode is set on the service first and then on the activity's playlist, so a track
        // change on the service already follows it. It is stored under REPEAT_MODE for
        // currentRepeatMode to read back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Dismissing
        // with back or outside the dialog goes only to the cancel listener, so callers clear their
        // pending state in both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible when both views exist. Pause appears only while
        // playing on this activity's playlist, so a service playing another list still shows play
        // here.
        boolean showPause = playing && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // Returns false when the cache service is unbound or the name is null or empty; otherwise
        // the answer depends on whether the service's path for that name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean isNewInfoUrl(String url) {
        // A null URL is never new. While lastInfoUrl is still null, any non-null URL counts as
        // new.
        return url != null && !url.equals(lastInfoUrl);
    }

    private void requestStoragePermissionThenSet(int kind, int index) {

        // The kind and index are stored before any dialog or request, because the rationale dialog
        // and onRequestPermissionsResult both read them later instead of receiving them.
        pendingPermissionKind = kind;
        pendingPermissionIndex = index;

        // Without the storage permission the flow stops here and continues in
        // onRequestPermissionsResult, which receives the kind as its request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Explain first, if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionKind is read at click time as the
                                        // request code, which is the same kind stored at entry
                                        // unless another request replaced it.
                                        ActivityCompat.requestPermissions(Audio603764.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionKind);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionKind = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionKind = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, kind);
            return;
        }

        // Permission already granted: the ringtone is set at once and the pending state is
        // cleared. An unknown kind does nothing but clear it.
        switch (kind) {
            case PERMISSION_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionKind = -1;
        pendingPermissionIndex = -1;
    }

    // Keeps the service's playlist in step with a newly loaded one of the same identity
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist listManaged = audioService.getPlaylist();
            if (listManaged != null) {

                // The playlist consistency check runs before any identity comparison.
                Playlist.checkConsistency();

                // When the service already holds the activity's current playlist object, no index
                // mapping is needed. Otherwise the new list must share its identity with the
                // service's list, or the service is left untouched.
                if (!listManaged.isIdentical(playlist)) {
                    if (!listManaged.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only if its item matches what the service is
                    // actually on. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. If the service has no current item, the index
                    // becomes -1.
                    int index = listManaged.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(listManaged.getItem(index), audioService.getCurrentItem())) {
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

                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player state, so rows and saved state show what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached with or without an existing service playlist, so a service with none simply
            // receives the new list with a zero start offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and then reused, so each call replaces the text of the same
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestSettingsPermissionThenSet(int kind, int index) {

        pendingPermissionKind = kind;
        pendingPermissionIndex = index;

        // Asks before opening the system screen where the user can let this app write settings.
        // The answer comes back through onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues with the storage-permission
        // step.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionKind = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionKind = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void setTotalTime(String text) {
        // Lazy lookup that fills the cached view once. A missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyIconColor(int color) {
        // A color of -1 means take the toolbar theme's text color. Since -1 is also the int value
        // of opaque white, white cannot be passed as an explicit color. If the theme attribute
        // does not resolve, activeColor keeps its previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color,
        // derived from activeColor, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeRes), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat buttons start with the inactive tint. updateModeIndicators later
        // gives the active tint to any mode that is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setAsRingtone(int index, int ringtoneType) {

        // Checks run in this order: external storage mounted, playlist present, index valid, not a
        // live stream, and telephony present for the ringtone type. Each failure shows its own
        // long toast and stops.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set a ringtone on wifi-only devices
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type, and its result is broadcast to SetRingtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int index) {

        // The index is set on the playlist before the handoff, so the service receives a list that
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and a service reference
        // exists. Otherwise only the playlist's current index has moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next updatePlaybackUi refresh the title from the
            // service instead of keeping the old text.
            titleView = null;
            // When not connected, binding with the same intent defers the UI refresh to
            // onServiceConnected. Otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so it still reaches the instance
        // state and the checks in updatePlaybackUi.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Maps a RingtoneManager type to its label. Alarm, ringtone and notification are accepted;
        // any other type throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private static String audioEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {

        // Uses the application context rather than the activity for the manager intent.
        Intent refreshIntent = new Intent("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603764_PlaylistManager.class);

        // A skeleton playlist carrying only the key, the expand mode, the current modes and the
        // owner class is published through setCurrentPlaylist before startService, so the manager
        // can read it when it handles EXPAND.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603764/playlist_51";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Publish it so it's available to the playlist manager
        Audio603764_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays and the file name tell the manager what to expand and where to
        // save it. SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler in
        // PlaylistManagerReceiver does not call savePlaylist itself.
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603764_track_files);
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603764_track_titles);
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603764_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603764_track_types);
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603764_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, reaches PlaylistManagerReceiver.
        startRefreshProgress();
    }

    private void setupPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only repointed at the new playlist, so the list
        // view does not rebuild its adapter on each reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603764));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by saveListScroll.
        restoreListScroll();

        // Auto-play needs both the playlist and the service. Without the service, the request
        // stays pending until onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. A service that is playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when playback was skipped, so it never
                // fires later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch has run, so the pending flag is cleared even when the
            // service state vetoed playback.
            autoPlayPending = false;
        }
    }

    private void resetProgress() {
        // Lazy lookup for cases where onStop has cleared the cached seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SharedPreferences getAppPreferences() {
        // An app-wide preferences file that holds the shuffle and repeat modes. It is separate
        // from the activity-private getPreferences file used for the list scroll.
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode falls back to OFF whenever the preferences exist, so the playlist and
        // service fallbacks apply only when getAppPreferences returns null.
        Playlist.RepeatMode mode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same precedence as currentRepeatMode: the stored value, else the playlist, else the
        // service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
        return appPreferences != null
                ? Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        return appPreferences != null
                ? Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListScroll() {
        SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
        if (activityPreferences != null) {
            // Defaults to the top row when nothing has been saved.
            int index = activityPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // When no row is fully visible the result is -1, which is stored as 0 so
            // restoreListScroll gets a usable position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
            if (activityPreferences != null) {
                SharedPreferences.Editor prefsEditor = activityPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    // The player state and current track are stored beside the scroll index, but
                    // only while a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    // True when the service is working with this activity's playlist
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // The write-settings check applies from API 23. Earlier versions always count as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only an explicit
        // PHONE_TYPE_NONE reports no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        // A background of -1 keeps the current background. The icon color is passed on unchanged,
        // so -1 there means the theme color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyIconColor(iconColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Invalid indexes get no menu entries at all. A null item at a valid index still gets the
        // action entries, under a generic header.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null) {
                // menu.add takes the group id, the item id, the order and the title; the action
                // goes in the group id and the track index in the item id.
                menu.setHeaderTitle(trackItem.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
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
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        audioEventName();
        getString(R.string.Audio603764_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603764");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603764_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout must contain the music_controls stub and the recycler view, which
        // onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If permission is now granted and a request is
        // pending, the storage-permission step follows. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionKind != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionKind, pendingPermissionIndex);
                }
            } else {
                pendingPermissionKind = -1;
                pendingPermissionIndex = -1;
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

        if (v != null) {

            int id = v.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist. Nothing happens before a service reference exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(play);

                    audioEventName();
                    getString(R.string.Audio603764_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603764");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {

                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the rows are redrawn; no playback
                // starts.
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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

                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Shuffle indicator
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. currentShuffleMode gives the stored mode, so the
                // toggle follows what was last saved.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Repeat indicator cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = currentRepeatMode();

                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu entries carry the playlist index as the item id and the action as the group
        // id, as added in onCreateItemContextMenu. The branches below therefore switch on the group
        // id, and every handler reads the track index from the item id.
        int index = item.getItemId();

        // An item id of -1 carries no track index and goes straight to the superclass.
        if (index != -1) {

            int groupId = item.getGroupId();

            if (groupId == MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the fetch. With no item, the dialog is not shown.
                        pendingItem = trackItem;
                        showDialog(DIALOG_PROGRESS_TASK);
                    }
                }
                return true;
            }

            switch (groupId) {
                case MENU_RINGTONE:
                    // Each sound type first needs write-settings permission, then storage
                    // permission, before setAsRingtone runs. The settings step comes first only
                    // when the app cannot already write settings.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_RINGTONE, index);
                        } else {
                            requestSettingsPermissionThenSet(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_NOTIFICATION, index);
                        } else {
                            requestSettingsPermissionThenSet(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_ALARM, index);
                        } else {
                            requestSettingsPermissionThenSet(PERMISSION_ALARM, index);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = getNowPlayingText(trackItem);
                                // An item with no usable text falls back to the formatted text for
                                // lastIndex.
                                String trackTitle = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, NowPlayingFormatter.format(this, lastIndex))
                                        : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_STREAM_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                            // A fresh request code for each PendingIntent keeps a new autoplay
                            // intent from matching, and so replacing, an earlier one made with the
                            // same intent and flags.
                            int requestCode = RequestCodes.next();
                            Playlist listLocal = playlist;
                            String title = trackItem.title;

                            // Play action to run once the download has finished
                            Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (listLocal != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", listLocal.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio603764_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603764_PlaylistManager.createLoadIntent(this, "Audio603764_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the same URI and autoplay intent starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                audioEventName();
                                getString(R.string.Audio603764_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603764");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadWithDefaults(trackItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. Without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case MENU_PLAY:
                case MENU_RESUME:
                    playTrackAt(index);
                    audioEventName();
                    getString(R.string.Audio603764_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603764");
                    break;

                case MENU_STREAM_PAUSE:
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track. Any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_STREAM_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_STREAM_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, the service also seeks to 0. For any other row,
                        // only the cached progress is reset, and only when the cache service is
                        // bound. The rows are redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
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

                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, and through a direct call when it is.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603764_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout. If inflation yields nothing, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id it has in its own layout. Later
            // lookups by R.id.music_controls depend on that layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached play and pause views are filled here. updatePlayPauseButtons reuses them.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so the recycler can skip some relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the track-info dialog text, the last info URL, the title text and the menu and
        // refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A fetch cut short by recreation counts as restoring track info, which sets the max
            // age of the reload to 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connection exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launching extras are read only on a fresh start, so a rotation or other recreation
        // does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is started. Flags are
        // derived on a fresh start, and the spinner shows if an expansion is running.
        if (!Audio603764_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603764_track_types,
                    R.array.Audio603764_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload from storage unless restoring the track info dialog
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the current modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603764/playlist_51";
                Playlist.PlaylistExpander resources = builder.addTracks(this, R.array.Audio603764_track_files,
                        R.array.Audio603764_track_titles,
                        R.array.Audio603764_track_descriptions,
                        R.array.Audio603764_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = currentRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603764_track_types,
                        R.array.Audio603764_track_files);
            }
            if (Audio603764_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // The icons are first colored from the toolbar theme. applyColors can later pass explicit
        // colors.
        applyIconColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS_TASK: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the running fetch and discards the dialog. If no task is running,
                // the cancel leaves the state unchanged.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TASK);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with the share icon. Otherwise the item
        // is removed.
        if (shareOptionEnabled) {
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

        // The refresh item is kept only when expandable. A spinner that was requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled and the service reference dropped, so late callbacks find no
        // pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the refresh, so setupPlaylistView can
                // restore it when the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                audioEventName();
                getString(R.string.Audio603764_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603764");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String trackTitle = "";

                // A prepared service gives its now-playing text plus the current item's URI when
                // it has one. Otherwise the playlist's current item is formatted. If both are
                // empty, the text for lastIndex is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, NowPlayingFormatter.format(this, lastIndex))
                        : trackTitle;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll and player state are written on every pause, so they survive the activity
        // being killed.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. Each section of the track-info dialog is shown only when its
        // text is non-empty, and it is hidden again otherwise, so earlier content does not linger.
        if (id == DIALOG_TRACK_INFO) {

            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_PROGRESS_TASK) {

            // Picks a fetch by item kind: metadata for a new live-stream URL, an immediate empty
            // result for a repeated one, asset tags for packaged assets, and file tags for
            // anything else.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {
                    if (isNewInfoUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // File tags are not shown: the dialog keeps the item's title and
                        // description.
                        showTrackInfo(item, null);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        // Assets may live in a subfolder of the playlist
                        String assetName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI, so folder
                        // "sounds" and URI "a.mp3" give "sounds/a.mp3". A null or empty folder
                        // uses the URI alone.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the dialog still opens, showing the
                        // item's own title and description.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, there is nothing to fetch. The progress dialog is removed in a
            // posted runnable, which runs after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_TASK);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu items that match the stored modes, so the submenus open with the
        // current choice marked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem submenuItem = shuffleMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                int userId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        userId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        userId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem submenuItem = repeatMenu.findItem(userId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // An empty grantResults, as when the request was interrupted, counts as not
                // granted. The index comes from the pending field set before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including unrelated codes passed on to the superclass.
        pendingPermissionKind = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: the manager's EXPANDED status leads to a
        // new expansion and SAVED to a reload. Any other status leaves it as it is.
        if (playlistExpandable) {
            ContentAds.reset();
            PlaylistStatus status = Audio603764_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change path. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is open.
        // Otherwise the stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, unless already bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes the return value of bindService, so a failed bind is retried
            // on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if missing, and onStop unregisters them and nulls the
        // fields, so registrations stay paired.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever service reference is already held.
        // onServiceConnected refreshes them again after binding.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio603764_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bound or pending connection is unbound; both flags reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset these when the activity restarts
        titleView = null;
        seekBar = null;

        // The refresh spinner and the blinking label are stopped while the screen is hidden.
        stopRefreshProgress();
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Matches the two actions registered for this receiver in onStart.
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist. A service holding no playlist also counts.
                boolean serviceAlreadyExists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current modes on the new playlist
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlistOutput = Audio603764_PlaylistManager.getCurrentPlaylist();

                if (playlistOutput != null) {
                    playlist = playlistOutput;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: the service copy is reconciled, the rows are rebuilt, the indicators
                    // are set, and then the list is saved back.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (serviceAlreadyExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service already paused on the newly loaded playlist starts the blinking
                    // label.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, so it needs expanding
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED, except nothing is saved here, because the
                // expand request already asked the manager to save. The spinner is stopped whether
                // or not a playlist was delivered.
                boolean serviceAlreadyExists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlistOutput = Audio603764_PlaylistManager.getCurrentPlaylist();

                if (playlistOutput != null) {
                    playlist = playlistOutput;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();

                    if (serviceAlreadyExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
                return;
            }

            if (!"com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603764.PlaylistManager.broadcast.ERROR".equals(action)) {

                // PlaylistStatus.valueOf throws on an unknown status name. Only ERROR_EXPANDING
                // stops the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles state, position and title updates from the audio playback service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service works on a different playlist.
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {

                // valueOf throws if the state extra is missing or names no PlaybackState.
                String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // During preparation, pause shows at once and the position resets before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, the title is blanked unless it is the no-track text, which
                        // stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so they can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A missing or empty text becomes the no-track text. A real title is blanked while
                // the service is stopped and the current status is not the no-track text.
                String trackTitle = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");

                if (trackTitle != null && trackTitle.length() != 0) {
                    // Don't show the title while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }

            if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line. Without a message the
                // title is left as it is.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist, services and cache helpers the task reads from its
         * background thread.
         */
        Audio603764 activity;

        @Override
        protected final Boolean doInBackground(Object... arguments) {
            Playlist playlistLocal = activity.playlist;
            boolean changed = false;

            if (playlistLocal != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, the selected item is
                    // AudioItem.empty(), which makes sameTrack false for every row.
                    AudioItem selected = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean sameTrack = item.isSameAs(selected);

                            if (activity.audioCacheService.hasItem(id)) {

                                CacheItem cache = activity.audioCacheService.getItem(id);

                                // A cached flag whose file is missing, or whose cache is disabled,
                                // is cleared. A DOWNLOADED item that is not yet flagged gets the
                                // flag when its file exists and is reset to NONE otherwise.
                                if (cache.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cache.fileName))) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cache.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started. This does not count as a change. Rows
                                // left PLAYING or STREAMING that are not the player's current
                                // track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the player's state on the current item
                            if (sameList && sameTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(id, newState);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Without a service, only the cached flag and DOWNLOADED state are brought in
                    // line with the files on disk. Play states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;

                            if (activity.audioCacheService.hasItem(id)) {

                                CacheItem cache = activity.audioCacheService.getItem(id);

                                if (cache.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(id, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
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

            // True only when some item's cache state was written.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
