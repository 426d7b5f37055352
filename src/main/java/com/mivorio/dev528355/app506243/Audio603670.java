/*
 * Drives a music screen that plays a fixed set of tracks through a bound AudioService, with seek
 * bar, shuffle and repeat toggles, track info dialogs and row actions for sharing, caching and
 * setting sounds. The playlist is built from four resource arrays or, when expandable, loaded or
 * expanded by Audio603670_PlaylistManager as a started service, which replies through local
 * broadcasts. onStart binds both services and registers three receivers; onStop undoes this, so
 * service updates reach the screen only in between. The service receiver, seek bar, prev and next
 * act on the service only while isSamePlaylist matches. Saved shuffle and repeat choices outrank
 * the playlist's and service's modes.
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
 * Handles the transport buttons through onClick, and is handed to PlaylistAdapter in
 * setupTrackList as item-click and context-menu listener; the position the adapter reports is used
 * directly as a playlist index.
 */
public class Audio603670 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled_ = true;
    /**
     * Static, so it is shared by every instance of this activity; shouldShowAds asks it with the
     * literal "none".
     */
    private static MivorioActivity.AdPolicy sLicenseChecker = new MivorioActivity.AdPolicy();

    /**
     * Read only by the share fallbacks, which hand it to NowPlayingFormatter when no track text
     * could be built; nothing in this class assigns it after the initializer.
     */
    int currentIndex = -1;

    /**
     * Together with pendingTrackIndex, remembers which sound type and which track to apply while a
     * settings or storage-permission request is out; -1 in either means nothing is pending. The
     * deny, cancel and completion paths of that flow reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused with its text replaced, so a new message
     * replaces the visible one instead of stacking a second Toast.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and on-state indicators; inactiveTintColor tints the shuffle and
     * repeat buttons in their off state. Both are recomputed by applyThemeColors, which onCreate
     * calls before any indicator is updated.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call whose
     * connection may not have arrived yet. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These menu switches start true and no code here changes them; they decide which context menu
     * entries and whether the toolbar share action appear.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareToolbarEnabled = true;

    /**
     * Created on the thread that builds the activity, the main thread, so Runnables posted to it
     * may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polling loop for the seek bar: each run copies the service position into the bar and label,
     * then reposts itself 1000 ms later for as long as the service reports playing. Once playback
     * stops the chain ends, and refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position yet; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Endlessly update while we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Obtained in onCreate; the three receivers registered in onStart go through it, so they hear
     * only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up in onCreate and assumed non-null by playTrack, refreshPlaybackUi and the
     * receivers, which call getAdapter on it without a check.
     */
    protected RecyclerView trackList;
    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Whether the track arrays describe a playlist that Audio603670_PlaylistManager must load or
     * expand. It chooses between the broadcast-driven path and direct building in onCreate, gates
     * saving in onStop and the status checks in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupTrackList and onServiceConnected start track 0 once both the playlist and
     * the service exist, then clear it.
     */
    private boolean needsInitialPlay;

    /**
     * The list shown in trackList. It may be swapped for the service's instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver; the service
     * receives it in playTrack, onClick and pushPlaylistToService.
     */
    private Playlist playlist;

    private TrackInfoLoader activeAdHelper;

    /**
     * If the options menu already exists the refresh item shows a spinning layout now; otherwise
     * progressWhenReady is set and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshIndicator() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request as well, so an indicator asked for before the
     * menu existed will not appear later.
     */
    private void stopRefreshIndicator() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Asks Audio603670_PlaylistManager, started as a service, to read the playlist file.
     * maximumAge travels as a millisecond count; the answer returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which falls back to an expansion on the
     * latter.
     */
    private void loadPlaylist(long maximumAge) {
        Intent intent;

        intent = new Intent("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.LOAD", null, this, Audio603670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);

        startService(intent);
    }

    /**
     * The playlist object does not travel in the intent; it is handed over through the static
     * setCurrentPlaylist before the service is started, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.SAVE", null, this, Audio603670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio603670_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. A seed playlist with this
     * activity's key, current shuffle and repeat modes and owner class name is registered first,
     * then the EXPAND request names the arrays and asks for a save afterwards. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio603670_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Register an initial playlist with our requirements and options
        Audio603670_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603670_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603670_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603670_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603670_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Found lazily by resetProgress and refreshPlaybackUi and set to null in onStop, so the next
     * refresh finds it in the current view tree.
     */
    private SeekBar seekBar;

    /**
     * audioService is taken from the binder in onServiceConnected and kept until onDestroy;
     * cacheService is cleared in onStop. Both are absent until their connection has arrived, so
     * callers check for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set from the bindService return value in onStart, so a failed bind stays false and is tried
     * again at the next onStart.
     */
    private boolean cacheBound;

    /**
     * Visibility to apply on the next blink tick; the Runnable flips it after each tick.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                // Starting from false, the first tick hides the label and sets the flag to true,
                // the second shows it again, and so on until stopBlinking forces it visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last background color given to applyColors other than -1; it is applied to the music
     * controls layout.
     */
    private int musicControlsColor;

    /**
     * Cached views; each setter below looks its view up on first use and skips silently when the
     * layout has none.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Registered for five service actions in onStart and dropped in onStop, so the controls follow
     * the service only while the activity is started.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Tolerates a layout without the label: the lookup is retried on each call until it succeeds.
     */
    private void setCurrentTime(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the saved title and the no_track
     * comparisons stay right even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the label visible so it is not left hidden mid-blink. Nothing
     * happens until currentTimeView has been found, because the visibility restore needs it.
     */
    private void stopBlinking() {
        if (null != blinkScheduler && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and label, finding the bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the control strip from the service. With a service that plays this playlist, the
     * bar is enabled and, once the service is prepared, sized to the duration, set to the position
     * and kept moving by progressUpdater. Otherwise everything drops to the idle look: disabled
     * bar, 0:00 labels, no_track title, play button showing and rows redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, since onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((null != audioService) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no view yet or the
                    // current text is missing or the no_track placeholder, so a title set by a
                    // broadcast is not overwritten.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The same variable now holds the duration; -1 again means unknown.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts a polling chain one second from now; progressUpdater keeps
                    // rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Dragging seeks the service only when it plays this
                // playlist, but the label follows the thumb either way; changes made by code,
                // where fromUser is false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // updatePlayPauseButtons applies its own current-playlist check as well.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle branch: no service, or a service playing another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Force cached items to update their icons
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder; serviceRef.get() yields the AudioService
            // instance, which is then called directly for state queries and playlist changes.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before any playlist change below, against whatever playlist the
            // service already has.
            refreshPlaybackUi();

            // Start blinking if the player is paused
            if (null != audioService && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkScheduler) {
                        blinkScheduler.start();
                    }
                }
            }

            // Don't change the service's playlist while the service is playing a different playlist.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list,
                // positioned at the start and without autoplay.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist or it's empty.
                    // Set the playlist and start at the first track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist the service's object wins, so the
                    // screen shows the current index and state of what is actually playing. A
                    // service playing a different playlist is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlists are the same. Use the service's version.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Now, push the service's playlist to the trackList's adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested through the AutoPlayTrack extra is played once here and
                // consumed; otherwise needsInitialPlay may start track 0. Both paths need a
                // playlist, so a connection that arrives before it leaves the request to
                // setupTrackList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // The indicators show the saved modes, which outrank the playlist's and the service's
            // own.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Routes AudioService broadcasts into the controls. State changes toggle play and pause,
     * blinking and row icons, position changes move the bar, text changes set the title and errors
     * show their message in the title. Everything is ignored while the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any calls from the service if we're playing something other than the
            // current playlist
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                // Update the Play/Pause buttons
                String stateText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state name, so the service has to send
                // one of the PlaybackState constant names.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateText);
                switch (playState) {
                    // Preparing already shows the pause button and a 0:00 position, before any
                    // sound plays.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it is already the no_track
                        // placeholder, which stays.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs the full refresh, which sizes the bar and starts the
                        // progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the position and starts blinking the current time;
                        // stopBlinking in the other states ends it.
                        updatePlayPauseButtons(false);
                        if (null != blinkScheduler) {
                            blinkScheduler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Force cached items to update their icons
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar and time
                if (null != seekBar) {
                    // The extra defaults to 0, so a broadcast without it resets the bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the player's title
                String trackTitle = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder.
                if (null == trackTitle || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // When the playlist is done a Stopped event is broadcast, but the title is what was previously playing.
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection to the cache service. On connect the service switches to the shared
     * "audio_cache.dat" file and then merges this activity's own cache file into it and deletes
     * that file. Disconnect clears the bound flag and activeAdHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603670_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            activeAdHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the screen and starts getting a playlist. Views and listeners come first, then saved
     * state, then the launch intent, then one of three playlist paths: load through the manager,
     * build directly from resources, or wait for a manager job already running. Volume keys, the
     * ad banner, the start rotation and theme colors finish the setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603670_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file instead of
            // assigning a new one.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are cached here and reused later by updatePlayPauseButtons.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next call dereferences the result without a
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // trackInfoPending is true when a track info dialog was showing or a fetch was running at
        // save time, seen as a saved trackInfoItem; it selects the load age below.
        boolean trackInfoPending;
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            if (null != trackInfoItem) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is put back into the view at once, before any service connection
            // refreshes it.
            statusText = savedInstanceState.getString(KEY_PLAYER_TITLE);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the menu existed and whether the refresh action is shown
            // both survive recreation; onCreateOptionsMenu reads them.
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (null != intent && null == savedInstanceState) {
            // -1 means no track to start. A non-negative value is consumed by onServiceConnected
            // or setupTrackList. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate asks for the automatic first track, so an arriving launch starts
        // playback only through an AutoPlayTrack extra.
        needsInitialPlay = false;

        // No manager job is running, so one is started or the list is built here. When a job is
        // running, for example after recreation, the activity waits for its broadcast instead of
        // starting another.
        if (!Audio603670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603670_track_types, R.array.Audio603670_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A playlist file up to 86400000 ms, one day, old is accepted; while a track info
                // dialog is being restored the limit is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists come straight from the four resource arrays with the
                // saved shuffle and repeat modes applied, and are shown at once; no broadcast is
                // involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio603670_track_files,
                        R.array.Audio603670_track_titles, R.array.Audio603670_track_descriptions,
                        R.array.Audio603670_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupTrackList();
            }
        } else {
            if (null == savedInstanceState) {
                // On a fresh start the flags are computed here; after recreation they already came
                // from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603670_track_types, R.array.Audio603670_track_files);
            }
            // A running expansion shows the spinner; a plain load does not.
            if (Audio603670_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reconnects the services and receivers that onStop dropped. Both bindService calls use
     * BIND_AUTO_CREATE, so the services are created if not running; the connections arrive later
     * through audioConnection and cacheConnection. refreshPlaybackUi runs at the end with whatever
     * audioService reference the activity still holds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is pending. onStop unbinds a
        // pending or completed bind and clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Start the Audio service
            Intent audioIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the AudioService so we'll know what the service is doing.
        if (null == audioReceiver) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the outcome of SetRingtoneService requests made by setAsSound.
        if (null == ringtoneReceiver) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the replies of Audio603670_PlaylistManager: loaded, not loaded, saved, expanded
        // and error.
        if (null == playlistReceiver) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both services,
     * unregisters the receivers and drops cached views and the spinner. audioService itself is
     * kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if playlist expansion is enabled
        if (playlistExpandable && !Audio603670_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so a second job on the same file
            // is not queued.
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, because bindService registered the connection even before
        // it fired.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so refreshPlaybackUi and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending; onCreate treats its presence as a
        // dialog to restore.
        if (null != trackInfoItem) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise nothing is
        // written and onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_PLAYER_TITLE, statusText);
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row is stored on every pause, so the list reopens where it was.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        return sLicenseChecker.isEnabled(this, "none");
    }

    /**
     * Cancels a track info fetch, stops the blink timer and drops the service reference; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (null != blinkScheduler) {
            blinkScheduler.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603670_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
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
    public final void loadAds() {
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates its view once and keeps it in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for the scroll
     * offset. The progress dialog shows while a background fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so a recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one instead of reusing it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    /**
     * Runs before each showing. For the info dialog it fills the view from the trackInfo fields;
     * for the progress dialog it starts the fetch whose callback later replaces it with the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            // Each optional field below shows its heading, rule and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is restored only in this branch, where a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // The fetch target comes from trackInfoItem, set by the context menu or restored from
            // the bundle.
            final AudioItem item = trackInfoItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried for metadata unless its uri equals lastBadHtml, the
                    // last stream that returned none; that one goes straight to a dialog with
                    // empty metadata.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                showStreamInfo(item, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file that could not be read gives null, and no tags.
                        String title = null != info ? info.title : null;
                        String album = null != info ? info.album : null;
                        String artist = null != info ? info.artist : null;
                        String year = null != info ? info.year : null;
                        // The task and item are cleared first, so a later recreation does not
                        // restart this fetch, then the progress dialog is swapped for the info
                        // dialog.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                        // An empty tag title falls back to the playlist title; the description
                        // also comes from the playlist item.
                        trackInfoTitle = (null != title && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = null != playlist ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "music"
                        // and uri "a.mp3" open "music/a.mp3", while an empty or missing folder
                        // opens "a.mp3".
                        String assetPath = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // openFd fails when the asset cannot be opened; the dialog then shows the
                        // playlist's own title and description with no tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (null != handler) {
                            // Posted to the handler so the dialogs are swapped after this prepare
                            // call has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DLG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read from their uri by FileInfoTask.
                FileInfoTask urlTask = new FileInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, and the waiting dialog is removed on the
            // next handler turn.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Inflates the menu and trims it: share stays only when shareToolbarEnabled, and refresh stays
     * only when refreshNeeded. The refresh item is kept in refreshMenuItem so the spinner methods
     * can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareToolbarEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // always show

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                // If the refresh indicator was requested before the menu existed, the menu
                // item was null at that time. Start the indicator here.
                startRefreshIndicator();
            }
        } else {
            // Having a "refresh" action when refresh isn't needed would be confusing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each showing of the menu and checks the submenu entries that match the current
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeMenu) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (null != shuffleModeSubMenu) {
                // SEQUENTIAL checks Off; any other shuffle mode checks On.
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleModeItem) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenu) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (null != repeatModeSubMenu) {
                MenuItem repeatModeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (null != repeatModeItem) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when an options item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch(item.getItemId()) {
            case R.id.stop:
                // Stop audio playback
                if (null != audioService) {
                    // Stopping goes through the service's own stop action delivered by
                    // startService, as with the stop button.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries do nothing without a playlist and then fall through to the
                // superclass.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.share: {
                // Builds the share text. While the service is prepared it is the listening_to text
                // with the title, plus a space and the item url when there is one; otherwise the
                // playlist's current item is described. When both give nothing,
                // NowPlayingFormatter formats currentIndex into the listening_to text.
                String text = "";
                if (null != audioService && audioService.isPrepared()) {
                    // Playback is active
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Playback is not active, try using playlist item instead.
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before the rebuild, so setupTrackList restores it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // Log a refresh event
                getEventName();
                getString(R.string.Audio603670_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603670");

                processed = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(Audio603670.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The refresh item from the last onCreateOptionsMenu, or null when refresh is hidden or no
     * menu exists yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is offered; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;

    // Brings the service's playlist in line with a freshly loaded playlist and hands it to the service
    private void pushPlaylistToService(Playlist newPlaylist) {
        // Both callers assign the activity's playlist field to newPlaylist before calling, so the
        // isIdentical check below compares the service's list with the new one. With no service
        // playlist, newPlaylist is pushed as it is.
        if (null != audioService && null != newPlaylist) {
            // With no service playlist the checks are skipped and newPlaylist is pushed with its
            // own index.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.checkConsistency();
                // Identical lists need no index work; only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays some other playlist; it is left alone and nothing is
                        // pushed.
                        return;
                    }
                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. If the old list was at index 3 and the expanded list adds two
                    // tracks in front of it, the search gives 5.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (newPlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        // Use the playing track's index into the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            newPlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The new list carries over the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }

            // Push the playlist into the service
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 after every setPlaylist call in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies results from Audio603670_PlaylistManager. A loaded or expanded playlist replaces the
     * local one, gets the saved modes, goes to the service and the list, and refreshes the
     * indicators. A missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, against the old playlist: the service
                // counts as free when it has no playlist or plays this one.
                boolean serviceActive = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the swap so the saved choices replace whatever the file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Audio603670_PlaylistManager.getCurrentPlaylist();
                if (null != currentPlaylist) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    pushPlaylistToService(playlist);

                    // Now, use the current playlist to set up the track list.
                    setupTrackList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written straight back through savePlaylist.
                    savePlaylist();

                    // A free service receives the new list even when pushPlaylistToService found
                    // it not the same playlist as the service's and pushed nothing.
                    if (serviceActive) {
                        // Tell service to play new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls then follow the new state, and a paused service starts the
                    // blink again.
                    refreshPlaybackUi();

                    // Start blinking if the player is paused
                    if (null != audioService && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinkScheduler) {
                                blinkScheduler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED minus the save, as the expand request already carries
                // SAVE_AFTER_EXPANDING; the spinner stops afterwards whatever came back.
                boolean serviceActive = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Audio603670_PlaylistManager.getCurrentPlaylist();
                if (null != currentPlaylist) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    pushPlaylistToService(playlist);

                    // Now, use the current playlist to set up the track list.
                    setupTrackList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not stay on after an
                // expansion reply.
                stopRefreshIndicator();
            } else if (!"com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603670.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True for a non-null uri other than the last stream that gave no metadata; a null uri is
     * never fetched.
     */
    private boolean isNewHtml(String htmlFromUrl) {
        return (null != htmlFromUrl && !htmlFromUrl.equals(lastBadHtml));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Lowercases the type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". An item with
     * a url adds a space and the url. An item with no title uses only its url, and one with
     * neither gives an empty description, not wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Without artist, album or year the bare title is kept with no parentheses; album
                // and year alone give "Song (Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }
                description = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Fills the dialog fields for a live stream. Real metadata, anything but the
     * TrackMetadata.empty() object compared by identity, adds the current song below the station
     * title and a five-line status block; otherwise only title and description are set. Artist,
     * album and year are cleared, as this path reads no tags.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (null != metadata && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Station "Radio" playing "Tune" gives "Radio", a blank line, then "Tune"; an empty
            // song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A status of 0 shows offline; any other value shows online.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        // Ends a stream fetch: the task and item are cleared at once, then the dialog swap and
        // field fill run on the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // A live stream that gave no metadata is not queried again while it is the
                    // last one.
                    if (null == metadata || metadata == TrackMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False without a bound cache service or for an empty path; otherwise the cache service maps
     * the name to a file path and the file's existence decides.
     */
    private boolean cacheFileExists(String path) {
        return null != cacheService && null != path && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Transport and indicator buttons. Play hands this playlist to the service whatever it was
     * playing; prev and next drive the service only when it plays this playlist and otherwise just
     * move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log the event
                    getEventName();
                    getString(R.string.Audio603670_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603670");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // Pass the request through to the service
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move our local copy
                    if (null != playlist) {
                        // Local moves change only which row is current; nothing plays until a
                        // track is chosen.
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Pass the request through to the service
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Advance our local copy
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycle through Off, Repeat One, Repeat All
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

    /**
     * Fills a row's long-press menu. Each entry uses its action as group id and the row position
     * as item id, so onContextItemSelected knows both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                // Track info needs a real item; a null item gets the generic header and no info
                // entry.
                menu.add(MENU_GID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching setAsSound, which refuses ringtones on
            // devices without it.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(MENU_GID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the action in onContextItemSelected; the item id carries the row position.
     */
    private static final int MENU_GID_TRACK_INFO = 6;
    private static final int MENU_GID_SET_RINGTONE = 1;
    private static final int MENU_GID_SET_NOTIFICATION = 2;
    private static final int MENU_GID_SET_ALARM = 3;
    private static final int MENU_GID_SHARE = 4;
    private static final int MENU_GID_CACHE_AND_PLAY = 11;
    private static final int MENU_GID_CACHE_ITEM = 12;
    private static final int MENU_GID_PAUSE_DOWNLOAD = 13;
    private static final int MENU_GID_PLAY = 14;
    private static final int MENU_GID_PLAY_CACHED = 15;
    private static final int MENU_GID_PAUSE = 16;
    private static final int MENU_GID_STOP = 17;
    private static final int MENU_GID_RESET_DOWNLOAD = 18;
    private static final int MENU_GID_UNCACHE_ITEM = 19;

    /**
     * Performs the chosen row action. An item id of -1 is not a row action and goes to the
     * superclass, as do unknown groups; each handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // A track item context menu option was chosen

            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GID_TRACK_INFO:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (null != audioItem) {
                            // trackInfoItem is set before showDialog because onPrepareDialog reads
                            // it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GID_SET_RINGTONE:
                    // Sound entries first need the system WRITE_SETTINGS grant; with it the
                    // storage permission is checked next, without it the user is sent to the
                    // settings screen and the request resumes in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_READ_WRITE_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_READ_WRITE_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_GID_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_READ_WRITE_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_READ_WRITE_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case MENU_GID_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_READ_WRITE_ALARM, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_READ_WRITE_ALARM, itemIndex);
                        }
                    }
                    break;
                case MENU_GID_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (null != playlist) {
                            AudioItem audioItem2 = playlist.getItem(itemIndex);
                            if (null != audioItem2) {
                                String trackDescription = describeTrack(audioItem2);
                                // An item that yields no description falls back to the formatted
                                // currentIndex.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(Audio603670.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio603670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GID_CACHE_AND_PLAY:
                    if (null != playlist) {
                        AudioItem audioItem5 = playlist.getItem(itemIndex);
                        if (null != audioItem5 && audioItem5.isDownloadable() && !audioItem5.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the play and load
                            // PendingIntents apart, since PendingIntents whose intents differ only
                            // in extras would otherwise resolve to one instance.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem5.title;
                            // The play intent names the track, playlist id, manager prefix and
                            // title, and carries a PendingIntent that reloads the playlist file;
                            // it is given to the download request as its autoplay intent.
                            Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603670_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603670_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (null != playPendingIntent) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay set starts it.
                                if (null != cacheService) {
                                    cacheService.downloadItem(audioItem5.uri, false, true, playPendingIntent);
                                } else {
                                    // Service is off, use an intent to download and then play the item
                                    Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem5.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                // Log the event
                                getEventName();
                                getString(R.string.Audio603670_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603670");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GID_CACHE_ITEM:
                    if (null != playlist) {
                        AudioItem audioItem3 = playlist.getItem(itemIndex);
                        // Only downloadable items that are not live streams are cached.
                        if (null != audioItem3 && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                            // Download, but don't play the item
                            Intent intent;
                            if (null == cacheService) {
                                // Service is off, use an intent to tell it to download the item
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem3.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                // Service is available, do the download
                                cacheService.downloadWithDefaults(audioItem3.uri);
                            }
                        }
                    }
                    break;
                case MENU_GID_PAUSE_DOWNLOAD:
                    // Pausing a download needs the bound cache service; without it the entry does
                    // nothing.
                    if (null != playlist && null != cacheService) {
                        AudioItem audioItem6 = playlist.getItem(itemIndex);
                        if (null != audioItem6) {
                            cacheService.cancelDownload(audioItem6.uri);
                        }
                    }
                    break;
                case MENU_GID_PLAY:
                case MENU_GID_PLAY_CACHED:
                    // Both play entries go through playTrack with the row index.
                    playTrack(itemIndex);

                    // Log the event
                    getEventName();
                    getString(R.string.Audio603670_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603670");
                    break;
                case MENU_GID_PAUSE:
                    if (null != audioService && null != playlist) {
                        // Acts only when the row is the current item of the playlist the service
                        // is playing; the service is set to start from position 0 without autoplay
                        // before the pause.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Pausing the item that's currently playing in the service
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio603670.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GID_STOP:
                    if (null != audioService && null != playlist) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Stopping the item that's currently playing in the service
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio603670.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GID_RESET_DOWNLOAD:
                    if (null != audioService && null != playlist) {
                        boolean notifyDataSetChanged = false;

                        // For the playing item the service seeks to 0 and the cached progress is
                        // zeroed; for any other row only the cached progress is reset. Rows are
                        // redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Resetting the item that's currently playing in the service
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (null != cacheService) {
                            // Even though we're not playing the item, tell the cache service to reset the download
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GID_UNCACHE_ITEM:
                    if (null != playlist) {
                        AudioItem audioItem4 = playlist.getItem(itemIndex);
                        if (null != audioItem4) {
                            // Tell the service to delete the item
                            Intent intent;

                            // A DELETE intent starts the cache service when it is not bound;
                            // otherwise it deletes directly.
                            if (null == cacheService) {
                                // Service is off, use an intent to tell it to delete the item
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem4.uri);

                                startService(intent);
                            } else {
                                // Service is available, do the delete
                                cacheService.deleteItem(audioItem4.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False without a service or playlist; otherwise isSamePlaylist decides, including when
        // the service has no playlist.
        if (null != audioService && null != playlist) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    private boolean canWriteSettings() {
        // Before API level M there is no separate WRITE_SETTINGS grant, so writing counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; otherwise any phone type
        // other than NONE does.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows pause while playing and play otherwise. A playing report is turned into not playing
     * when the service plays another playlist, so these controls show play for foreign playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && !isPlayingCurrentPlaylist())
            playing = false;

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remembers the request and asks the user to open the system WRITE_SETTINGS page; the result
     * returns to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, where the remembered
     * request resumes.
     */
    private void requestWriteSettings(int type, int item) {
        pendingRequestType = type;
        pendingTrackIndex = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by which; a back-press or outside
        // touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                // Granted: resume the remembered request, which then checks the storage
                // permission. Refused: forget it.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        // Other request codes pass through to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type constant passed by setAsSoundWithPermission, so a grant
     * maps straight to the matching RingtoneManager type. The pending pair is cleared afterwards
     * in every case, denials included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_READ_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_READ_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies a track as ringtone, notification or alarm once storage permission is held. Without
     * it the rationale dialog or the system prompt is shown and the request continues in
     * onRequestPermissionsResult, with requestType as request code; with it the sound is set now
     * and the pending pair cleared.
     */
    private void setAsSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the system reports that a rationale is due, as after an earlier
                // denial; OK then asks again with the remembered type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio603670.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        switch (requestType) {
            case PERMISSION_REQUEST_READ_WRITE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_READ_WRITE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_READ_WRITE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the sound type for messages; any type other than the three RingtoneManager ones throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String folderName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                folderName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folderName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                folderName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return folderName;
    }

    /**
     * Hands a track to SetRingtoneService after checks: storage must be mounted, the index valid
     * and the item not a live stream, and a ringtone needs telephony while notification and alarm
     * sounds do not. Each failed check shows its own message. The service gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int item, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (null != playlist) {
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }

                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean ok = false;
                        if (hasPhone()) {
                            ok = true;
                        } else {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                ok = true;
                            }
                        }
                        if (ok) {
                            Intent intent = new Intent(Audio603670.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On return to an expandable playlist, the manager's last status picks the follow-up: EXPANDED
     * starts another expansion, SAVED loads the file with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See what happened with refresh while we were gone
            PlaylistStatus status = Audio603670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only when its state is exactly MEDIA_MOUNTED, which excludes
        // read-only mounts.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass that brings cache entries in line with the playlist and playback. The
     * activity field must be set before execute, since doInBackground reads it. The result is a
     * Boolean telling onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603670 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (null != currentPlaylist && null != activity.cacheService) {
                // Both settings are read once per pass.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items of a playlist the service is not playing are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on each turn, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String src = item.uri;
                            boolean currentItem = item.isSameAs(audioItem);

                            if (activity.cacheService.hasItem(src)) {
                                CacheItem cacheItem = activity.cacheService.getItem(src);
                                if (cacheItem.cached) {
                                    // Clear the flag unless the file is kept offline and still exists
                                    if (!(keepOffline && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(src, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(src, true);
                                    } else {
                                        activity.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If auto download is on and our item is queued up, download it.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on,
                                // skipping live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !currentItem)) {
                                    // A playing item that's no longer current is stopped
                                    activity.cacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves the entry as it
                            // is.
                            if (isCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // This item is being played now
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(src, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(src, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(src, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags are reconciled; playback
                    // states are untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String src = item.uri;
                            if (activity.cacheService.hasItem(src)) {
                                CacheItem cacheItem = activity.cacheService.getItem(src);
                                if (cacheItem.cached) {
                                    if (keepOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(src, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(src, true);
                                    } else {
                                        activity.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    // No service
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the autoboxed changed flag; the adapter is redrawn only for an
            // uncancelled pass that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && null != activity.trackList) {
                // Just refresh the current adapter
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        // -1 means no background color; the theme tint is still applied.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != linearLayout) {
                linearLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(themeColor);
    }

    private View trackInfoView;

    /**
     * Sets the tints. -1 takes the active tint from the toolbar theme's text color and any other
     * value is used as given; the inactive tint is the theme's secondary text color for it, or the
     * active tint when no toolbar theme resolves. Playback buttons and times get the active tint,
     * shuffle and repeat the inactive one until their indicators update.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int currentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves activeTintColor as it was.
            if (currentThemeResId != 0) {
                // Set the primary color to the natural complement to the
                // toolbar's background color
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, currentThemeResId));
            }
        } else {
            activeTintColor = primaryColor;
        }

        // Set the inactive tint color to a readable variant of the active tint color
        inactiveTintColor = activeTintColor;
        int currentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, currentThemeResId), activeTintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeTintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(activeTintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(activeTintColor);
        }
    }

    /**
     * Tints the shuffle button for the given mode: SHUFFLE keeps the current image with the active
     * tint; SEQUENTIAL and anything else reset the image and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            int color;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeTintColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist and to preferences,
     * then updates the button. Menu calls pass null and show no toast; button taps pass a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local order at once; turning it off changes
                // only the mode.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle if the service playlist's content is different from
            // our current playlist's content.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A missing local playlist also leads to a shuffle of the service's copy.
                if ((null == playlist) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getPlaylistMode reads it.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat image in the inactive tint; ALL_TRACKS shows the plain image and
     * ONE_TRACK the repeat-one image, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the indicator and the stored preference receive the new
     * mode, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns SEQUENTIAL when nothing was saved, so null comes back only when the preferences
     * object is null; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getActivityPreferences();
        if (null != prefs) {
            String s = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        return shuffleMode;
    }

    /**
     * Saved mode first; the playlist's and then the service's mode are fallbacks, with SEQUENTIAL
     * last.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
        if (null == shuffleMode) {
            // No shuffle mode was in settings. See if the playlist had one.
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // No playlist, look for service's shuffle mode.
                if (null != audioService) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getActivityPreferences();
        if (null != prefs) {
            String s = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    /**
     * Same chain for repeat: saved mode, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else {
                if (null != audioService) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Opened by name, so any screen using this name sees the same shuffle and repeat choices; list
     * position lives in a different file from getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the per-activity file from getPreferences, not the one from getActivityPreferences,
     * and scrolls to the stored first row, 0 by default.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int firstItemIndex = prefs.getInt(PREFS_FIRST_ITEM_KEY, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A list with no fully visible row gives NO_POSITION, stored as 0.
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putInt(PREFS_FIRST_ITEM_KEY, firstItemIndex);
                    // Player state and current index are stored next to the position when a
                    // playlist exists.
                    if (null != playlist) {
                        edit.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREFS_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to trackList, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the scroll position. With a service, a pending
     * AutoPlayTrack or first-track request is played only if the service is stopped, or paused on
     * a different playlist; the request is cleared either way. Example: AutoPlayTrack 2 while the
     * service plays another list plays nothing and is still reset to -1.
     */
    private void setupTrackList() {
        if (null == trackList) {
            return;
        }

        if (null == trackList.getAdapter()) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603670));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (null != playlist && null != audioService) {
            // Start playback if we're told to do so
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsInitialPlay) {
                    return;
                }
                // Start playing the first track in the playlist
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            needsInitialPlay = false;
        }
    }

    /**
     * Plays one track of this playlist. The index becomes current and the adapter must return an
     * item for it; then the service gets the playlist and a play intent with the index. If the
     * activity is not bound yet, the same intent is also used to bind; otherwise the controls
     * refresh now.
     */
    private void playTrack(int track) {
        if (null != playlist) {
            // Set the playlist's current track
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selectedItem = null;
        if (null != adapter) {
            selectedItem = (AudioItem) adapter.getItem(track);
        }
        if (null != selectedItem && null != audioService) {
            // Set the audio service's playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start audio playback service
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio603670.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", track);
            startService(intent);

            // Reset track title view so it'll be set when refreshPlaybackUi is called
            trackTitleView = null;

            if (!serviceBound) {
                // Binding here sets serviceBinding so onStop will unbind it.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }
        playTrack(position);

        // Log the event
        getEventName();
        getString(R.string.Audio603670_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603670");
    }

    /**
     * Bundle keys for instance state.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_PLAYER_TITLE = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * The file name goes with every load, save and expand request; the key is set on each playlist
     * builder this class creates.
     */
    private static final String PLAYLIST_FILENAME = "Audio603670_playlist.json";
    private static final String PLAYLIST_KEY = "Audio603670/playlist_17";

    /**
     * Contents of the track info dialog. The fetch callbacks and fillTrackInfo write them,
     * onPrepareDialog reads them, and they are saved across recreation so a rotated dialog is
     * rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null only while a fetch is pending or about to
     * start.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream that gave no metadata, written in a handler Runnable and read by
     * isNewHtml; a match skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to show; saved so a recreated activity knows.
     */
    boolean showingTrackInfo;

    /**
     * These three double as request codes for requestPermissions and as the sound type selectors
     * in setAsSoundWithPermission.
     */
    static final int PERMISSION_REQUEST_READ_WRITE_RINGTONE = 1;
    static final int PERMISSION_REQUEST_READ_WRITE_NOTIFICATION = 2;
    static final int PERMISSION_REQUEST_READ_WRITE_ALARM = 3;
    /**
     * Request code for the WRITE_SETTINGS screen, kept apart from 1 to 3.
     */
    static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPreferences file: first visible row, player state name and current track
     * index.
     */
    private static final String PREFS_FIRST_ITEM_KEY = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    private int autoPlayTrack = -1;
}
