/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in a control bar with seek bar, times, play/pause, previous/next,
 * shuffle and repeat. Loading, saving and expanding the playlist run in
 * Audio603816_PlaylistManager, which answers through local broadcasts to PlaylistManagerReceiver,
 * while playback changes reach AudioServiceReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop releases them, so code that touches a
 * service first checks it for null. Shuffle and repeat modes live in shared preferences, which
 * take precedence over the playlist and the service. Per-track context menu actions set ringtones
 * after permission checks, share, show a track info dialog and drive cache downloads.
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

/**
 * Serves as the click listener for the control bar buttons and as PlaylistAdapter's row click and
 * context menu listener; refreshPlaylistUi passes this activity to the adapter for both roles.
 */
public class Audio603816 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the legacy showDialog mechanism. The progress dialog starts a track info fetch in
     * onPrepareDialog, and the fetch's callback replaces it with the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It is kept apart from the codes 1 to 3 that storage
     * permission requests use.
     */
    private static final int REQUEST_AUDIO_SETTINGS_PERMISSIONS = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; shouldShowAds asks it with the string none.
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    private int accentColor;
    private String currentTitle;
    /**
     * Bound AudioService, set in onServiceConnected and cleared only in onDestroy. It is null
     * until the first connection, so callers test it directly or through isPlayingThisPlaylist.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True from an accepted bindService in onStart until onStop unbinds; onServiceDisconnected
     * also clears it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; onStop sets it back to null, so cache actions fall back to starting
     * AudioCacheService with an intent when it is missing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of the track info dialog; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset while the dialog shows.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog displays. showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation. trackInfoScrollY is the description's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, so onCreate can tell that
     * a fetch was under way, and is cleared by showTrackInfo, the progress dialog's cancel
     * listener and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so that stream is not fetched again. Being volatile, a write from another thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource tracks must be expanded by the playlist manager. It decides between
     * loading and a direct build in onCreate, and whether onRestart and onStop involve the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both playlist and service exist; onServiceConnected and
     * refreshPlaylistUi clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before onCreateOptionsMenu runs and when
     * the menu drops the refresh item, and startRefreshProgress then falls back to
     * progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. The manager's loaded or expanded list replaces it, and
     * onServiceConnected swaps in the service's own object when isSamePlaylist matches, so both
     * then share index and state.
     */
    private Playlist playlist;
    private TrackInfoLoader adTask;

    /**
     * Index handed to NowPlayingFormatter.format when a share message would otherwise be empty.
     */
    int selectedIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission;
     * -1 means none. They survive the trip to the settings screen and back, and each refusal,
     * cancel or completion resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single toast reused by setTrackTitleToast, so rapid taps on shuffle or repeat replace its
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint values used until applyThemeColors, called from onCreate, replaces them with theme text
     * colours; primaryColor keeps this value when neither a text colour nor a toolbar theme is
     * found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true while connected; bindRequested marks a bindService call that may not
     * have connected yet. onStart binds only when both are false, and onStop unbinds when either
     * is set, so a bind still waiting to connect is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for per-track context menu entries. onCreateItemContextMenu adds an entry only when
     * its flag is set, the ringtone entry also needs a phone, and onContextItemSelected checks the
     * flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareContextEnabled governs the per-track share entry; shareMenuEnabled keeps or removes the
     * share item in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking the current time

    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so it posts work from task callbacks back to
     * the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistUi finds both the service and the playlist ready plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it redraws the control bar, starts the blink when
     * this playlist is paused, reconciles the activity's and the service's playlists, runs any
     * pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read through the binder's serviceRef; the following code
            // checks it for null before using it.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The control bar can only show position, duration and title once the service can be
            // queried, so it is drawn again here.
            refreshPlaybackUi();

            // If paused, blink the current time

            if (service != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = service.getState();
                    switch (playbackState) {
                        case Paused:
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // An empty service takes this playlist without auto-play. A service holding the same
            // playlist keeps it, and the activity adopts the service's object so both share the
            // current index and state; the adapter is then pointed at it. A service holding a
            // different playlist is left alone.
            if (playlist != null && service != null) {
                // This local shadows the playlist field, hence the Audio603816.this qualifiers
                // below.
                Playlist playlist = service.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    service.setPlaylist(Audio603816.this.playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                } else {
                    if (Audio603816.this.playlist.isSamePlaylist(playlist)) {
                        Audio603816.this.playlist = playlist;
                        service.startPosition = 0;
                        service.setAutoPlay(false);

                        // Update the list

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayPending. Both are cleared
                // after use, so a later reconnection does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the effective modes, the saved preferences first,
            // because the service and playlist may have been replaced above.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the service field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it clears adTask when the service disconnects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Immediately switch to the default cache

            cacheService.switchCurrentCache("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio603816_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adTask = null;
        }
    };

    /**
     * Toggles the current-time label on each tick; the Paused state starts it and stopBlinking
     * ends it. A label that has not been looked up yet makes the tick do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Self-rescheduling one-second tick. Each run copies the service position into the seek bar
     * and time label and, while the service is playing, posts itself again on the seek bar, so the
     * loop ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // A position of -1 means none is known; the label is reset to 0:00 in that
                    // case.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ==============================================================================
    // Load and save settings
    // ==============================================================================

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Returns null only when getPrefs yields null; otherwise the stored REPEAT_MODE name, or
        // OFF when none is stored, so getRepeatMode reaches its playlist and service fallbacks
        // only in the null case. A stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeString = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the
     * default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Named preference file shared by the shuffle and repeat settings, kept apart from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the listIndex written by saveListPosition, 0 when nothing was saved, and scrolls the
     * list there; refreshPlaylistUi calls this after each adapter change.
     */
    private void restoreListPosition() {
        // Restore the initial scroll position

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row. NO_POSITION, which comes from an empty list or one with no
            // fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // The playlist's player state and current index are stored next to the scroll
                    // position, but only when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, here on the main thread during onPause.
                    edit.commit();
                }
            }
        }
    }

    // ==============================================================================
    // Playlist manager
    // ==============================================================================

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks Audio603816_PlaylistManager, started as a service, to load
        // Audio603816_playlist.json no older than the given age. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and NOT_LOADED leads
        // to expandPlaylist. onCreate passes 0 when track info was showing and 86400000 ms (24
        // hours) otherwise.
        Context context = this;
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.action.LOAD",
                null,
                context,
                Audio603816_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603816_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself goes through the manager's
        // static setCurrentPlaylist, which is set just before the start.
        Context context = this;
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.action.SAVE",
                null,
                context,
                Audio603816_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603816_playlist.json");
        Audio603816_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Starts a fresh expansion from the track resources. A playlist built with the same key as
        // in onCreate and the current modes goes into the manager's static slot, and the resource
        // array ids travel in the intent with SAVE_AFTER_EXPANDING set. The result comes back as
        // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh progress
        // started at the end.
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.action.EXPAND",
                null,
                context,
                Audio603816_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key as the directly built playlist in onCreate.
        builder.key = "Audio603816/playlist_68";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio603816_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Audio603816_track_files;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Audio603816_track_titles;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = R.array.Audio603816_track_descriptions;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int trackTypesResId = R.array.Audio603816_track_types;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603816_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    // ==============================================================================
    // UI functions
    // ==============================================================================

    private void startRefreshProgress() {
        // If the menu does not exist yet, the request is remembered, and onCreateOptionsMenu
        // replays it once refreshItem is set.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a menu created later does not show a
     * stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * True only when the service and playlist both exist and isSamePlaylist matches. Many UI paths
     * gate on it, so playback of a different playlist is not reflected on this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Redraws the control bar. If another playlist or nothing is playing, it disables the seek bar
     * and resets the times, title and buttons. Otherwise, with a prepared service it loads
     * duration, position and title and restarts the one-second updater while playing, then
     * attaches the seek listener and sets the buttons. seekBar is looked up again on every call
     * because onStop clears it.
     */
    private void refreshPlaybackUi() {

        // Update the seek bar

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!isPlayingThisPlaylist()) {

                // Not our playlist playing

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the list

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    int max = service.getDuration();
                    seekBar.setMax(max);
                    // The title comes from the service only when no title view is cached or the
                    // title is missing or the no_track placeholder. playTrack and onStop clear
                    // titleView, which forces the refresh after those.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        String nowPlaying = service.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // Update the progress

                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = service.getDuration();
                    // -1 means the duration is unknown; it is shown as 0:00.
                    String totalTimeText = (total != -1) ?
                            TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // Keep updating while playing

                    if (service.isPlaying()) {
                        // Starts the progressUpdater loop, which stops itself once the service no
                        // longer plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update the seek bar slider

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(position);
                            }

                            // Change the text immediately

                            String currentTimeText = TimeFormatter.format(position);
                            setCurrentTimeText(currentTimeText);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Update the play / pause buttons

                boolean playing = service.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Looks the label up once and caches it; does nothing when the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the time_total label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // currentTitle is kept even without a view, because it is saved as StatusText and compared
        // against no_track elsewhere.
        currentTitle = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTrackTitleToast(String text) {
        // Null or empty text shows nothing.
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
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted primaryColor. The colour chosen in the switch is
     * applied with SRC_IN after it; the default case sets its own tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and
     * tints it primaryColor, so the tint tells which mode is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the activity's playlist, then the service's own playlist object, redraws the
     * indicator, stores PLAYLIST_MODE and toasts any message. Switching to SHUFFLE reshuffles the
     * local list; the service's list is reshuffled only when there is no local list or
     * hasSameOrder reports a different order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to the playlist of the service too

        Playlist servicePlaylist;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            setTrackTitleToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, unlike shuffle, where the service's playlist is
     * edited directly; the local playlist, indicator, REPEAT_MODE preference and toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            setTrackTitleToast(message);
        }
    }

    /**
     * An accent colour of -1 leaves the control bar background as it is; text and icon colours are
     * applied through applyThemeColors either way.
     */
    @Override
    protected final void applyColors(int accentColor, int primaryTextColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * Sets primaryColor and secondaryColor and tints the control bar with them. Play, pause,
     * title, times and previous/next take primaryColor; shuffle and repeat start with
     * secondaryColor until their update methods tint them for the current mode.
     */
    private void applyThemeColors(int primaryTextColor) {
        // Use the given text color if there is one, otherwise derive it from the toolbar theme

        if (primaryTextColor != -1) {
            primaryColor = primaryTextColor;
        } else {
            // An id of 0 is taken as no toolbar theme, which leaves primaryColor unchanged.
            int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, attributeId));
            }
        }

        // The secondary color starts as the primary and becomes the toolbar theme's secondary
        // text color when the theme defines one. Shuffle and repeat use it.
        secondaryColor = primaryColor;
        int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            Context toolbarTheme = ThemeUtils.wrapTheme(this, attributeId);
            // The primary colour is passed in as well, and the secondary colour starts out equal
            // to it.
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        // Current time

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        // Previous track button

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * The pause button shows only when playing is true and this playlist is the service's; in
     * every other case the play button shows. For example, playing true for a different playlist
     * leaves play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        // Update the play button

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = thisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        // Update the pause button

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = thisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stops the timer and forces the label visible, so it is not left hidden mid-blink; nothing
     * happens while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, the last live stream URI whose
     * metadata came back null.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False without the cache service or a non-empty file name; otherwise checks the file at the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the service's place.
     * If the service still holds the activity's current playlist (isIdentical), only the playback
     * state is copied. If it holds some other list, nothing changes unless isSamePlaylist says it
     * is this playlist in another form; then its current track is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist oldPlaylist = service.getPlaylist();

            // Update index and playback state only if it is the same playlist

            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track that the service is playing in the new playlist

                    int track = oldPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(oldPlaylist.getItem(track), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copied whenever the service had a playlist, so the new list carries the
                // service's current state.
                newPlaylist.playerState = service.getState();
            }

            // Update the service - this will copy the state

            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm, as the switch below and
     * onRequestPermissionsResult map them. With WRITE_EXTERNAL_STORAGE already granted the sound
     * is set at once. Otherwise the permission is requested, after an explaining dialog when the
     * platform suggests one, with the type as request code, and onRequestPermissionsResult
     * continues.
     */
    private void requestStoragePermissionAndSet(final int type, int trackIndex) {
        // Remembered because the dialog and the system prompt answer later; every refusal or
        // cancel path resets both to -1.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {

                // Show an explanation to the user

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can pick the matching sound.
                                        ActivityCompat.requestPermissions(
                                                Audio603816.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 does nothing here, and the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The pending values stay set when OK opens the settings screen, because onActivityResult
     * needs them to continue to the storage step once write access is given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI that names the
                                // app whose access is shown.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, REQUEST_AUDIO_SETTINGS_PERMISSIONS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts as
     * none. The ringtone option is hidden and refused when this is false.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();

            // No phone detected?

            available = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return available;
    }

    /**
     * Before API 23 (M) apps do not need per-user approval to write settings, so true is returned;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that a phone exists. Each failure shows a
     * long toast naming it. Success hands the item, the playlist folder and the sound type to
     * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int errorStringResourceId = R.string.unable_to_set_live_stream;
                        // soundTypeName fills the kind of sound into the message, for example
                        // ringtone.
                        String errorText = getString(errorStringResourceId, soundTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        int errorStringResourceId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorStringResourceId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    int errorStringResourceId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorStringResourceId, Toast.LENGTH_LONG).show();
                }

            } else {
                int errorStringResourceId = R.string.error_no_playlist;
                Toast.makeText(this, errorStringResourceId, Toast.LENGTH_LONG).show();
            }
        } else {
            int errorStringResourceId = R.string.unable_to_set_no_external_storage;
            String errorText = getString(errorStringResourceId, soundTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int type) {
        int stringResourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringResourceId);
    }

    /**
     * Callback target of every info fetch. It clears the task and pending item at once, then on
     * the main thread removes the progress dialog, fills the dialog fields and shows
     * DIALOG_TRACK_INFO. Artist, album and year are set to empty, so only title, listener
     * statistics and description can appear.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog

                    removeDialog(DIALOG_PROGRESS);

                    // Show the track metadata in the dialog

                    String shoutcast = "";
                    // Null and the shared empty instance, compared by reference, both mean no
                    // statistics, and the title is the item's alone. Otherwise the song title is
                    // added after a blank line, and the shoutcast block lists status, listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle += delimiter + delimiter + trackMetadata.getSongTitle();
                        }

                        // A status of 0 reads as offline; any other value as online.
                        String statusText = getString((trackMetadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast = statusText + delimiter;
                        String currentListenersText = getString(
                                R.string.metadata_current_listeners,
                                trackMetadata.currentListeners,
                                trackMetadata.uniqueListeners);
                        shoutcast += currentListenersText + delimiter;
                        String peakListenersText = getString(
                                R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners);
                        shoutcast += peakListenersText + delimiter;
                        String maxListenersText = getString(
                                R.string.metadata_max_listeners,
                                trackMetadata.maxListeners);
                        shoutcast += maxListenersText + delimiter;
                        String bitrateText = getString(
                                R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                        shoutcast += bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Show the dialog

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored instance brings back an
                    // older scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // ==============================================================================
    // Util functions
    // ==============================================================================

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        // OK and Cancel share one listener, which tells them apart by the which argument; Back or
        // a touch outside goes to cancelCallback instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private static String eventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // ==============================================================================
    // Context menu interface implementation
    // ==============================================================================

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        // itemId is the row's playlist index and becomes each entry's item id, while the group id
        // encodes the action read back in onContextItemSelected: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                int groupId = 6;
                contextMenu.add(
                        groupId,
                        itemId,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, since setAsSound refuses ringtones without
            // telephony.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                int groupId = 1;
                contextMenu.add(
                        groupId,
                        itemId,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                int groupId = 2;
                contextMenu.add(
                        groupId,
                        itemId,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                int groupId = 3;
                contextMenu.add(
                        groupId,
                        itemId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                int groupId = 4;
                contextMenu.add(
                        groupId,
                        itemId,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics

        eventName();
        getString(R.string.Audio603816_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603816");
    }

    /**
     * Marks the track current in the playlist, then needs both an adapter item at that position
     * and a service. It hands this playlist to the service and sends a play intent with
     * TRACK_INDEX. A bound service gets the bar redrawn at once; otherwise the same intent is
     * bound and onServiceConnected redraws. Without a service nothing is sent, though the playlist
     * index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoPlay(false);

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi take the title from the
                // service again.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }

    }

    // ==============================================================================
    // Service receivers
    // ==============================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's local broadcasts; each one is ignored unless the service is
            // playing this activity's playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // A STATE extra that is missing or not a PlaybackState name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button, resets the position to 0:00 and
                    // takes the title from the service.
                    case Preparing:
                        if (service != null) {
                            String nowPlaying = service.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows no_track.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full redraw restarts the progress loop and sets duration and title for
                        // the newly playing track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time; Playing,
                        // Preparing and Stopped stop the blink.
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTimeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeText);
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title while
                // the service is Stopped and a real title is shown, which matches the Stopped
                // handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (service != null) {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a missing message changes nothing.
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
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's static playlist, NOT_LOADED falls back to
            // expanding, and ERROR with ERROR_EXPANDING stops the refresh progress.
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist, before it is replaced. A resync happens only
                // when a service exists and holds either no playlist or one that isSamePlaylist
                // with this activity's, so a different playlist in the service is not overwritten.
                boolean shouldResyncService = true;
                if (service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    shouldResyncService = false;
                }

                // Cache repeat and shuffle mode because they could have changed since before loading

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio603816_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The modes captured above override whatever the stored playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the player to reflect playlist changes

                    syncServicePlaylist(playlist);

                    refreshPlaylistUi();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist for next time

                    savePlaylist();

                    // Load the new playlist into the audio service

                    if (shouldResyncService) {
                        // shouldResyncService is false whenever service is null, so this call
                        // cannot meet a null service.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    // Redraws the control bar for the new list, then restarts the blink if the
                    // service is paused on it.
                    refreshPlaybackUi();

                    // Blink the current time

                    if (service != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = service.getState();
                        switch (playbackState) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            else if ("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built again from the resources.
                expandPlaylist();
            }

            else if ("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same resync decision as for PLAYLIST_LOADED, taken before the playlist field
                // changes.
                boolean shouldResyncService = true;
                if (service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    shouldResyncService = false;
                }

                // Cache repeat and shuffle mode because they could have changed since before loading

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio603816_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the player to reflect playlist changes

                    syncServicePlaylist(playlist);

                    refreshPlaylistUi();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only load the service playlist if needed

                    if (shouldResyncService) {
                        // Guarded by shouldResyncService as in the LOADED branch; no save follows
                        // here because expandPlaylist asked the manager to save after expanding.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                // Also runs when getCurrentPlaylist returns null, so the refresh indicator always
                // stops after an expand broadcast.
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.ERROR".equals(action)) {
                // No STATUS extra means nothing is done; a status name that is not a
                // PlaylistStatus constant makes valueOf throw.
                String statusText = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // ==============================================================================
    // Update the cache
    // ==============================================================================

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist and services the task reads from its background thread;
         * onPostExecute reads its recycler view back on the main thread.
         */
        Audio603816 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {

            // Returns true if changes were made that
            // need to be reflected in the UI

            Playlist playlist = activity.playlist;
            // Becomes true when any cache entry changed in a way the list must redraw;
            // onPostExecute acts on it. Each loop also checks isCancelled, so onStop's cancel ends
            // the work early.
            boolean refresh = false;

            if (playlist != null && activity.cacheService != null) {

                // keepCached decides whether a file on disk still counts as cached; downloadQueued
                // decides whether QUEUED entries are started.
                boolean keepCached = CacheSettings.isCacheEnabled();

                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.service != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // the !thisPlaylist test below then marks every PLAYING or STREAMING entry for
                    // stopping.
                    AudioItem trackItem = (thisPlaylist) ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String queueUri = item.uri;
                            boolean current = item.isSameAs(trackItem);

                            if (activity.cacheService.hasItem(queueUri)) {
                                // If the cached file was removed, remove the tracking

                                CacheItem cacheItem = activity.cacheService.getItem(queueUri);
                                // A flagged entry keeps its flag only while caching is on and its
                                // file exists; otherwise the flag is dropped.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(queueUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(queueUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(queueUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Check the download queue

                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }

                                // Items that are no longer playing are stopped

                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !current)) {
                                    activity.cacheService.setItemStatus(queueUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // even if the cache did not track it before. A track that is neither
                            // playing nor paused keeps its entry unchanged.
                            if (thisPlaylist && current) {
                                if (activity.service.isPlaying()) {
                                    CacheItem.CacheState state = (activity.service.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(queueUri, state);
                                    refresh = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(queueUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {

                    // No service - only update the download state

                    int count = activity.playlist.size();
                    // Without a service only the flag reconciliation runs; playback states are
                    // left as they are.
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String queueUri = item.uri;
                            if (activity.cacheService.hasItem(queueUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(queueUri);
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(queueUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(queueUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(queueUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // Skipped after a cancel; the adapter is notified only when doInBackground reported a
            // change and the list view exists.
            if (!isCancelled() && refresh && activity.recyclerView != null) {

                // Refresh the playlist if the cache state changed

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // MivorioActivity overrides
    // --------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds the banner in contentAdLayout after the base class has loaded its ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ads show when the shared policy allows them for the string none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * The layout holds the recycler, the music_controls stub and the ad container used below.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603816_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters: the control bar stub is inflated before its buttons are looked up, the
     * recycler and its layout manager exist before any playlist is shown, and saved state is read
     * before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title

        int activityTitleId = R.string.Audio603816_activity_title;
        setActivityTitle(activityTitleId);

        // Buttons, shuffle / repeat indicators

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is replaced by the music_controls layout; with NO_ID as inflated
        // id, the inflated view keeps the id its layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list itself, so layout can skip measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means a fetch was under
        // way, so trackInfoPending is set even when the dialog itself was not showing yet.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = AudioItem.class.cast(savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                // Shows the saved title right away, before the service reconnects.
                setTrackTitle(currentTitle);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only read on a fresh start, so recreating the activity, for example on rotation, does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is still loading or expanding for an earlier instance, its broadcast
        // will deliver the playlist, so nothing new starts; an ongoing expansion only brings the
        // progress spinner back.
        if (!Audio603816_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603816_track_types, R.array.Audio603816_track_files);

            if (playlistExpandable) {
                // Enable menu refresh
                refreshNeeded = true;

                // Example: recreated while track info was showing or being fetched gives a max age
                // of 0, otherwise 86400000 ms (24 hours).
                boolean fastInitialBackoff = (showingTrackInfo || trackInfoPending);
                long maxAgeMilliseconds = (fastInitialBackoff) ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Build the playlist from the tracks in the resources

                int trackFilesResId = R.array.Audio603816_track_files;
                int trackTitlesResId = R.array.Audio603816_track_titles;
                int trackDescriptionsResId = R.array.Audio603816_track_descriptions;
                int trackTypesResId = R.array.Audio603816_track_types;

                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603816/playlist_68";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, trackFilesResId
, trackTitlesResId, trackDescriptionsResId, trackTypesResId);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();

                playlist = tracks.build();

                refreshPlaylistUi();
            }
        } else {
            // Only on a fresh start; after recreation both flags came from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603816_track_types, R.array.Audio603816_track_files);
            }
            if (Audio603816_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show any banner ads

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no text colour is given, so the toolbar theme decides.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done,
     * which pairs with the releases in onStop. The final refreshPlaybackUi shows the idle state
     * until onServiceConnected redraws with real data.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Retrieve the player type and bind to the service

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Records whether the bind was accepted, before the connection callback arrives; the
            // callback sets the flag again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603816.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Make sure the UI is up to date for the service we re-connect to

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Only for expandable playlists. The manager's stored status decides: EXPANDED leads
            // to a fresh expansion, SAVED to a load that accepts a file up to 24 hours old, any
            // other status to nothing.
            AdManager.refresh();

            PlaylistStatus status = Audio603816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, cancels the cache
        // task, unbinds both services and unregisters the receivers. Cached views are forgotten so
        // onStart looks them up again, and no blink or spinner is left running.
        super.onStop();

        // Save the playlist if needed

        if (playlistExpandable && !Audio603816_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the service so it may stop itself when no longer needed

        if (serviceBound || bindRequested) {
            // Unbinding also when only bindRequested is set releases a bind still waiting to
            // connect.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared here, while service keeps its reference until onDestroy.
            cacheService = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch, so its callback does not arrive after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu items that match the effective modes. Any shuffle mode other than
        // SEQUENTIAL ticks shuffle_mode_on; any repeat mode other than ONE_TRACK or ALL_TRACKS
        // ticks repeat_mode_off.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int attributeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemMode = modeSubMenu.findItem(attributeId);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int attributeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        attributeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        attributeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem itemMode = repeatSubMenu.findItem(attributeId);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then keeps or drops the share and refresh items according to
        // their flags.
        int optionsMenuResId = R.menu.audio_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(optionsMenuResId, menu);

        if (shareMenuEnabled) {
            int shareMenuItemId = R.id.share;
            MenuItem item = menu.findItem(shareMenuItemId);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int shareIconResId = R.drawable.ic_share_black_24dp;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(shareIconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With refresh kept, a spinner requested before the menu existed is shown now.
        if (refreshNeeded) {
            // Refresh toolbar option - may show progress
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            int refreshMenuItemId = R.id.refresh;
            menu.removeItem(refreshMenuItemId);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * getSavedShuffleMode yields a value whenever preferences exist, SEQUENTIAL by default, so the
     * fallbacks below apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Check the saved value first. That will take
        // precedence over both the playlist and service.

        shuffleMode = getSavedShuffleMode();

        // No saved value - check the playlist and service

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved value, which is OFF by default, then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Check the saved value first. That will take
        // precedence over both the playlist and service.

        repeatMode = getSavedRepeatMode();

        // No saved value - check the playlist and service

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items apply only when a playlist exists. The shuffle items leave handled false,
        // so the base class sees them as well.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;

                // This will create a new shuffle order

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;

                // This will create a new shuffle order

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                // Stop goes to the service as an intent; without a service the item still counts
                // as handled.
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text and the current item's URL when the service
            // is prepared; else describes the playlist's current item; if still empty, falls back
            // to listening_to with NowPlayingFormatter's text. Example: a now-playing title X with
            // URL u gives listening_to(X), a space, then u.
            case R.id.share:

                // Include the current track in the message if there is one

                String message = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                message = (message.length() == 0) ?
                        getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex)) :
                        message;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            // The position saved first is restored by refreshPlaylistUi when the expanded list
            // arrives.
            case R.id.refresh:

                // Save the scroll position to reload it later

                saveListPosition();

                // Re-expand the playlist

                expandPlaylist();

                // Analytics

                eventName();
                getString(R.string.Audio603816_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603816");

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control bar buttons by view id; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Hands this playlist to the service and plays the playlist's current index; with no
        // playlist, index 0 is sent.
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;

                // If no track selected, it is OK to start with the first track

                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();
                getString(R.string.Audio603816_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603816");
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // Skip to the previous track

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            } else {

                // Navigate using the playlist

                if (playlist != null) {
                    playlist.previous();

                    // Update the list

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            // Skip to the next track

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            } else {

                // Navigate using the playlist

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the list

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggle shuffle mode

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Advance the repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF

            Playlist.RepeatMode mode = getRepeatMode();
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

    // ==============================================================================
    // onCreateDialog handlers
    // ==============================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog is built once per id and reused until removeDialog. The progress dialog is
        // removed after every use, so it is rebuilt, and onPrepareDialog runs on every show.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with Back stops the fetch and removes the dialog, so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(layoutId, null);

                DialogInterface.OnClickListener callback;
                callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing by OK or by cancel clears the flag, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener dialogCancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, callback)
                        .setOnCancelListener(dialogCancelCallback)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The progress case starts the fetch for pendingItem; the track info case fills the dialog
        // from the trackInfo fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                // Start fetching the track info

                final AudioItem item = pendingItem;
                // Live streams use MetadataFetchTask unless their URI equals lastBadHtml, in which
                // case the dialog opens with empty metadata. Assets use AssetInfoTask and
                // everything else uses FileInfoTask. Each task calls showTrackInfo when it
                // finishes.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata trackMetadata) {
                                    if (trackMetadata == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackMetadata);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            // The returns skip the trailing removeDialog; the fetch callback
                            // removes the progress dialog through showTrackInfo.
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
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // else the uri alone. Example: folder sounds and uri a.mp3 give
                        // sounds/a.mp3. If openFd fails, the dialog still opens, with empty
                        // metadata.
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                // No pending item: the progress dialog is removed on the next pass of the main
                // loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, shoutcast and description, shows its heading,
                // divider and text only when its text is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View heading;
                    View line;

                    // Artist

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show the description

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll amount if showing the track again

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has given the ScrollView
                                // its content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // ==============================================================================
    // Permissions
    // ==============================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the types used by requestStoragePermissionAndSet; a grant sets that
        // sound for pendingTrackIndex, a refusal does nothing. Other codes go to the base class.
        // The pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted, the storage step continues for
        // the remembered type and track; without it, the pending request is dropped.
        if (requestCode == REQUEST_AUDIO_SETTINGS_PERMISSIONS) {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ==============================================================================
    // Context menu
    // ==============================================================================

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Group ids encode the action and item ids are playlist indexes. Groups 1 to 3 go through
        // write-settings and storage permission, 4 shares, 6 opens track info, 11 to 19 handle
        // download, play, pause, stop, restart and delete. Unknown groups and an item id of -1 go
        // to the base class.
        final Context context = this;

        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId) {

            default:
                if (itemId != -1) {
                    int groupId = item.getGroupId();

                    switch (groupId) {
                        case 1:
                            if (ringtoneEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermissionAndSet(1, itemId);
                                } else {
                                    requestWriteSettingsPermission(1, itemId);
                                }
                            }
                            // Counted as handled even when the flag is off, so the base class does
                            // not see these groups.
                            handled = true;
                            break;

                        case 2:
                            if (notificationEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermissionAndSet(2, itemId);
                                } else {
                                    requestWriteSettingsPermission(2, itemId);
                                }
                            }
                            handled = true;
                            break;

                        case 3:
                            if (alarmEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermissionAndSet(3, itemId);
                                } else {
                                    requestWriteSettingsPermission(3, itemId);
                                }
                            }
                            handled = true;
                            break;

                        case 4:
                            if (shareContextEnabled) {
                                int messageResId = 0;

                                Intent intent = null;
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        String description = describeTrack(audioItem);
                                        // describeTrack yields an empty string only when the item
                                        // has neither title nor URI; the NowPlayingFormatter text
                                        // then replaces it.
                                        String message = (description.length() == 0) ?
                                                getString(R.string.listening_to, NowPlayingFormatter.format(context, selectedIndex)) :
                                                description;

                                        intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, message);
                                    } else {
                                        messageResId = R.string.error_could_not_get_selected_item;
                                    }
                                } else {
                                    messageResId = R.string.error_no_playlist;
                                }

                                if (messageResId != 0) {
                                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                            handled = true;
                            break;

                        case 6:

                            // Show the track info

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // onPrepareDialog starts the fetch for pendingItem once the
                                    // progress dialog shows.
                                    pendingItem = audioItem;
                                    showDialog(DIALOG_PROGRESS);
                                }
                            }
                            handled = true;
                            break;

                        // Download, then play. A PendingIntent that plays this index in
                        // AudioService, carrying the playlist id and a nested PendingIntent that
                        // loads Audio603816_playlist.json, is handed to the download. The bound
                        // cache service is used when present, otherwise a DOWNLOAD intent with
                        // AUTOPLAY. Each PendingIntent gets a fresh RequestCodes value, so an
                        // earlier one with the same intent is not reused.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);

                                // Live streams can't be downloaded

                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                    // Download the track and play it when done

                                    int requestCode = RequestCodes.next();

                                    Playlist currentPlaylist = this.playlist;

                                    String trackTitle = audioItem.title;

                                    Intent playIntent = new Intent(
                                            "com.mivorio.dev528355.app506243.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        String playlistId = currentPlaylist.id;
                                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", playlistId);
                                    }
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603816_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", trackTitle);
                                    }

                                    // The playlist is loaded when the intent executes in the audio service

                                    Intent loadIntent = Audio603816_PlaylistManager.createLoadIntent(this, "Audio603816_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0);

                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent intent = new Intent(
                                                    "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingIntent);

                                            startService(intent);
                                        }

                                        eventName();
                                        getString(R.string.Audio603816_activity_title);
                                        Analytics.logEvent("Audio", "Play", "Audio603816");
                                    } else {
                                        int errorStringId = R.string.error_unable_to_start_audio_service;
                                        Toast.makeText(Audio603816.this, errorStringId, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            handled = true;
                            break;

                        // Download without playing: through the bound cache service when present,
                        // otherwise through a DOWNLOAD intent with AUTOPLAY false. Live streams
                        // and items that cannot be downloaded are skipped.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                boolean triggerService = false;

                                // Live streams can't be downloaded

                                if (audioItem != null && audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadWithDefaults(audioItem.uri);
                                        } else {
                                            triggerService = true;
                                        }
                                    }
                                }
                                if (triggerService) {
                                    Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                            handled = true;
                            break;

                        // Cancelling works only through the bound cache service; without it
                        // nothing happens.
                        case 13:
                            if (playlist != null) {
                                if (cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        String fromUri = audioItem.uri;
                                        cacheService.cancelDownload(fromUri);
                                    }
                                }
                            }
                            handled = true;
                            break;

                        // Both groups simply play the row's track.
                        case 14:
                        case 15:
                            playTrack(itemId);

                            eventName();
                            getString(R.string.Audio603816_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603816");
                            handled = true;
                            break;

                        // Pauses only when this row is the current track of the playlist the
                        // service holds; otherwise nothing happens.
                        case 16:
                            if (service != null && playlist != null) {
                                boolean playing = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId));
                                if (playing) {
                                    service.startPosition = 0;
                                    service.setAutoPlay(false);

                                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                    startService(intent);
                                }
                            }
                            handled = true;
                            break;

                        // Stops under the same rule as pause: the row must be the service's
                        // current track in this playlist.
                        case 17:
                            if (service != null && playlist != null) {
                                boolean playing = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId));
                                if (playing) {
                                    service.startPosition = 0;
                                    service.setAutoPlay(false);

                                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                                    startService(intent);
                                }
                            }
                            handled = true;
                            break;

                        // Restart from the beginning. The playing row is sought to 0 and its
                        // stored progress cleared; for another row only the stored progress is
                        // cleared, and that needs the cache service. The list is redrawn after
                        // either change.
                        case 18:
                            if (service != null && playlist != null) {
                                boolean playing = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId));
                                boolean refresh = false;

                                if (playing) {
                                    service.startPosition = 0;
                                    service.setAutoPlay(false);

                                    // Playing this track - seek back to the start

                                    service.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    }

                                    refresh = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    refresh = true;
                                }

                                // Update the list

                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            handled = true;
                            break;

                        // Deletes through the bound cache service, or with a DELETE intent when
                        // not bound.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    boolean triggerService = false;

                                    if (cacheService != null) {
                                        cacheService.deleteItem(audioItem.uri);
                                    } else {
                                        triggerService = true;
                                    }
                                    if (triggerService) {
                                        Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }

                                }
                            }
                            handled = true;
                            break;
                    }
                }
                if (!handled) {
                    return super.onContextItemSelected(item);
                }
                break;
        }

        // Reached only for handled items, since unhandled ones have already returned the base
        // class's answer.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the restore in onCreate, so key names must match there. The scroll offset is
        // read from the live dialog only while it shows; otherwise it is not written, and onCreate
        // falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", currentTitle);
    }

    /**
     * Builds the share text. Example: title T, artist A and year Y without album give T (A, Y),
     * followed by a space and the URI when the item has a URL. Without a title the URI alone is
     * used.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    message = (title.length() > 0) ?
                            title + " " + item.uri : item.uri;
                } else {
                    message = title;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Wrapped in listening_to unless message is empty because there was neither a title nor a
        // URI.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, and
     * later only swaps the playlist in. It then restores the scroll position and runs any pending
     * auto-play, but only when the service is stopped or paused on a different playlist; a playing
     * service, or one paused on this list, is left as it is.
     */
    private void refreshPlaylistUi() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603816));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start any requested automatic playback

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the request is used up on the
                // first try.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }
}
