/*
 * Runs an Android screen that lists audio tracks in a RecyclerView. Playback goes through a bound
 * AudioService, downloads through a bound AudioCacheService, and ringtone, notification or alarm
 * assignment through SetRingtoneService. The playlist either comes straight from resource arrays
 * or, when Playlist.isExpandable says so, from Audio603676_PlaylistManager. That manager is
 * started with LOAD, EXPAND or SAVE intents and answers with local broadcasts, and the playlist is
 * then read back through getLastPlaylist. The playlist field, playerService and cacheService are
 * shared by the button handlers, the three receivers and the service connections, and each of them
 * null-checks the services because binding finishes later. onCreate builds or requests the
 * playlist, onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters; shuffle and repeat choices live in shared preferences and take priority over the
 * modes a playlist carries.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles its own transport buttons as well as the adapter's row clicks and row context menus, so
 * the activity itself is passed as both listeners when setupRecyclerAdapter creates the
 * PlaylistAdapter.
 */
public class Audio603676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One policy object serves every instance of this screen; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Background colour of the music_controls bar. It is changed only when applyColors receives a
     * value other than -1.
     */
    private int accentColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a new title or a blank may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * connection arrives, so every user checks it first.
     */
    private AudioService playerService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it, so registrations do not
     * pile up across restarts.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service was accepted or the connection arrived; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection, null before it connects and after onStop. While it is
     * null, download and delete requests go out as intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process. All three receivers are registered through
     * this manager and must be unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check. onStop cancels it and clears the field, so a later stop does not
     * cancel it a second time.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, created for dialog id 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and applied
     * after the description is set, and showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * Text rows of the track-info dialog. A null or empty value hides that row's heading, divider
     * and text in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched for dialog id 3. It is saved as a parcelable, so a
     * recreated screen can start the fetch again. showTrackInfo, a failed asset open, a cancelled
     * progress dialog and onDestroy all clear it.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose fetch gave no metadata. isNewBadHtml compares against it
     * so that stream is not fetched again. It is written from a posted runnable and read in
     * onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * True when Audio603676_PlaylistManager manages the playlist. It decides between loading and
     * building in onCreate, whether onRestart reloads, and whether onStop saves. It is saved under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the player are available.
     * onServiceConnected and setupRecyclerAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu. It is null when the menu is not built yet or has no
     * refresh entry, and the spinner can only be attached while it is set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, which onCreateOptionsMenu then
     * applies. It is saved, so the request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the menu; it is only set for managed playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and a restored true value makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader playbackTimer;
    /**
     * Cached seek bar. updateControls looks it up again on every call and onStop clears it, which
     * also turns any pending progressRunnable tick into a no-op.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingFormatter for the fallback share text; -1 by default.
     */
    int trackIndex = -1;
    /**
     * Carries a ringtone request across the permission dialogs, the system settings screen and the
     * permission callback. pendingType holds the menu group 1, 2 or 3 and pendingPosition holds
     * the row. -1 in either means no request, and both are reset once the request finishes or is
     * refused.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated taps replace its text rather than queue
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Indicator colours. applyThemeColors replaces these starting values from the theme or the
     * heading colour, and updateShuffleIcon and updateRepeatIcon choose between the two.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only while connected. bindRequested is set as soon as bindService is
     * called, so onStart does not bind a second time while a connection is still pending. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink: the blinker applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread. Runnables posted from fetch
     * callbacks therefore touch views and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play, taken from the launch intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when AudioService connects. It stores the service, refreshes the controls, resumes
        // the pause blink, reconciles the two playlists and then performs any pending auto-play.
        // Because binding completes later, this is the first point where auto-play can run.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; a binder of another type would fail
            // this cast.
            Audio603676.this.playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio603676.this.serviceBound = true;
            Audio603676.this.updateControls();
            // A player that is already paused on this playlist gets the blinking current time,
            // just as the Paused broadcast would give it.
            if (Audio603676.this.playerService != null && Audio603676.this.isThisPlaylistPlaying() && Audio603676.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio603676.this.blinker != null) {
                    Audio603676.this.blinker.start();
                }
            }
            if (Audio603676.this.playlist != null && Audio603676.this.playerService != null) {
                Playlist playerPlaylist = Audio603676.this.playerService.getPlaylist();
                // If the player holds a non-empty playlist that isSamePlaylist matches, its
                // instance replaces ours and the adapter is repointed. The rows then show the
                // player's current index and both sides share one object. A different non-empty
                // playlist is left alone.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (Audio603676.this.playlist.isSamePlaylist(playerPlaylist)) {
                        Audio603676.this.playlist = playerPlaylist;
                        Audio603676.this.playerService.startPosition = 0;
                        Audio603676.this.playerService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio603676.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // A player with no playlist, or an empty one, receives ours with autoplay off,
                    // so nothing starts yet.
                    Audio603676.this.playerService.setPlaylist(Audio603676.this.playlist);
                    Audio603676.this.playerService.startPosition = 0;
                    Audio603676.this.playerService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending. For example,
                // AutoPlayTrack 3 plays row 3 and both markers are cleared, so a reconnect does
                // not start it again.
                if (Audio603676.this.autoPlayTrack >= 0) {
                    Audio603676.this.playTrack(Audio603676.this.autoPlayTrack);
                    Audio603676.this.autoPlayTrack = -1;
                    Audio603676.this.autoPlayPending = false;
                } else if (Audio603676.this.autoPlayPending) {
                    Audio603676.this.playTrack(0);
                    Audio603676.this.autoPlayPending = false;
                }
            }
            // The icons are refreshed here too, because currentShuffleMode and currentRepeatMode
            // can fall back to the player's modes.
            Audio603676.this.updateShuffleIcon(Audio603676.this.currentShuffleMode());
            Audio603676.this.updateRepeatIcon(Audio603676.this.currentRepeatMode());
        }

        // Only the flag is cleared; playerService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio603676.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is switched to the shared "audio_cache.dat" file first, and only then is
            // the file named after this screen passed to mergeAndDeleteCache.
            Audio603676.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio603676.this.cacheBound = true;
            Audio603676.this.cacheService.switchCurrentCache("audio_cache.dat");
            Audio603676.this.cacheService.mergeAndDeleteCache("Audio603676_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio603676.this.cacheBound = false;
            Audio603676.this.playbackTimer = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it. Starting from false, the first
        // tick hides the time and the next one shows it. Nothing happens while the time view has
        // not been looked up.
        @Override
        public final void run() {
            if (Audio603676.this.currentTimeView != null) {
                if (Audio603676.this.blinkVisible) {
                    Audio603676.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio603676.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio603676.this.blinkVisible = !Audio603676.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time from the player about once a second. It posts
     * itself again only while the player reports playing, so it stops by itself on pause or stop.
     * It does nothing once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio603676.this.playerService != null && Audio603676.this.seekBar != null) {
                int position = Audio603676.this.playerService.getPosition();
                // A position of -1 means the player has none, and the time then reads "0:00".
                if (position != -1) {
                    Audio603676.this.seekBar.setProgress(position);
                    Audio603676.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio603676.this.seekBar.setProgress(position);
                    Audio603676.this.setCurrentTimeText("0:00");
                }
                if (Audio603676.this.playerService.isPlaying()) {
                    // Posting through the seek bar runs the next tick on the UI thread one second
                    // later.
                    Audio603676.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected final String getActivityTitle() {
        // Same string resource that onCreate passes to setActivityTitle.
        return getString(R.string.Audio603676_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class loads its ads, also puts a banner into this screen's
        // contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int backgroundColor, int headingTextColor) {
        // -1 means no colour was given, so the current bar colour stays. applyThemeColors handles
        // the heading colour and treats -1 the same way.
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(headingTextColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state and reads the auto-play
     * extra. It then obtains the playlist in one of three ways: wait for a manager service already
     * at work, ask it to load a saved playlist, or build the playlist from resources. State is
     * restored first because the load step reads showingTrackInfo and restoredTrackInfo to pick
     * its max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603676_activity_title);
        // music_controls is a ViewStub here, replaced by the music_controls layout on inflate.
        // After that, the same id finds the inflated bar, which applyColors casts to LinearLayout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            vs.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden; each button lookup below is
            // null-checked.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need this activity as their click listener.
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
        boolean restoredTrackInfo = false;
        // The list must exist before anything uses it, since onClick, playTrack, updateControls
        // and the receivers call getAdapter on it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means an info fetch was running, which forces a max age of 0
            // below.
            restoredTrackInfo = this.pendingItem != null;
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once. When the view is not there yet, setTrackTitle
            // still keeps the text.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These three restore menu and loading state, so a screen recreated during a manager
            // run keeps the refresh action and its spinner.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent asks for no particular track. A recreated screen does not read
            // it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager service is already loading or expanding, no new request is made and
        // the playlist is left to arrive through PlaylistManagerReceiver. On a fresh start the
        // refresh action is enabled for expandable playlists, and a running expand gets the
        // spinner.
        if (Audio603676_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603676_track_types, R.array.Audio603676_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio603676_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603676_track_types, R.array.Audio603676_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours. 0 is passed instead when the track-info dialog was
                // showing or its fetch was running.
                long maxAge = 86400000;
                if (this.showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built here from the files, titles, descriptions and types
                // arrays with the current shuffle and repeat modes, and the adapter is attached
                // right away. Nothing is loaded from or saved to the manager for it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603676/playlist_19";
                Playlist.PlaylistExpander builder2 = builder.addTracks(this, R.array.Audio603676_track_files, R.array.Audio603676_track_titles, R.array.Audio603676_track_descriptions, R.array.Audio603676_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = currentShuffleMode();
                builder2.repeatMode = currentRepeatMode();
                builder2.ownerClassName = getClass().getName();
                this.playlist = builder2.build();
                setupRecyclerAdapter();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager; the rotation of the default
        // display is kept in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 derives both indicator colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on the clicked view's id and ignores any id it does not know.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.playerService != null) {
                    // Play hands this screen's playlist to the player before starting, so the
                    // player plays this playlist even if it held another. The track is the
                    // playlist's current index, or 0 when there is no playlist.
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    Intent service = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    service.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(service);
                    eventName();
                    getString(R.string.Audio603676_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603676");
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    // Pause and stop only send the action; the controls change when the player's
                    // STATE_CHANGED broadcast arrives.
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the player is on this playlist, the service moves the track. Otherwise
                // only the local cursor moves and the rows are redrawn, so no playback starts.
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, and any mode other than SEQUENTIAL counts as
                // on.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows the new
                // state in a toast each time.
                switch (currentRepeatMode()) {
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
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getString(R.string.Audio603676_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603676");
        }
    }

    /**
     * Moves the local cursor first, then starts the player on that row, but only when both an
     * adapter item and the player exist; otherwise only the cursor moves. startPosition is set to
     * 0 and autoplay turned off before the play intent is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startPosition = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateControls rewrite the title with the
            // player's now-playing text, because it refreshes the title whenever that field is
            // null.
            this.trackTitleView = null;
            // When not connected, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls once the connection arrives.
            if (this.serviceBound) {
                updateControls();
            } else {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each menu entry's item id is the row index and its group id is the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. This is how onContextItemSelected recovers both.
     * An invalid row gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony; the other sound entries do not.
            if (this.ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. A handled group returns
     * true even when a check inside stopped the action. Unknown groups and an item id of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            boolean didRefresh = false;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound assignment needs the system write-settings grant first and the
                        // storage permission second. A missing grant sends the user to settings,
                        // and onActivityResult then resumes with the storage step.
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(1, index);
                            break;
                        } else {
                            requestStoragePermissionThenSet(1, index);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(2, index);
                            break;
                        } else {
                            requestStoragePermissionThenSet(2, index);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(3, index);
                            break;
                        } else {
                            requestStoragePermissionThenSet(3, index);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if (track != null) {
                                // The share text comes from the item's tags. If it is empty, the
                                // listening_to text built by NowPlayingFormatter is used instead.
                                String shareText = buildShareText(track);
                                String what = shareText;
                                if (what.length() == 0) {
                                    what = getString(R.string.listening_to, NowPlayingFormatter.format(this, this.trackIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", what);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            // The fetch itself starts in onPrepareDialog for id 3, which reads
                            // pendingItem, so the item must be stored before showDialog.
                            this.pendingItem = track;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download then play: the cache service gets a PendingIntent that will start
                // AudioService on this row of this playlist. It carries the manager prefix and a
                // nested PendingIntent that loads the saved playlist file. Live streams and items
                // that cannot be downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int nextUniqueRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            // The action is built by name with AudioService.class, so this works
                            // without a connected player.
                            Intent action = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            action.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                            action.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                action.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            action.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603676_PlaylistManager.getExtraPrefix());
                            // A null or empty title is left out of the intent.
                            if (title != null && !title.isEmpty()) {
                                action.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603676_PlaylistManager.loadIntent(this, "Audio603676_playlist.json");
                            action.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // With flags 0, a matching PendingIntent would be returned unchanged.
                            // The fresh request codes from RequestCodes.next() keep each one
                            // distinct, so the extras set here are the ones delivered.
                            PendingIntent pendingPlay = PendingIntent.getService(this, nextUniqueRequestCode, action, 0);
                            if (pendingPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            } else if (this.cacheService != null) {
                                this.cacheService.downloadItem(track.uri, false, true, pendingPlay);
                                eventName();
                                getString(R.string.Audio603676_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603676");
                                break;
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(serviceIntent);
                                eventName();
                                getString(R.string.Audio603676_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603676");
                                break;
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false; the same live-stream and downloadable checks
                // apply.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                break;
                            } else {
                                this.cacheService.downloadWithDefaults(track.uri);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one, this entry does
                    // nothing.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio603676_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603676");
                    break;
                // Pause and stop act only when the row is the player's current track in this same
                // playlist.
                case 16:
                    if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                        break;
                    }
                    break;
                case 17:
                    if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                        break;
                    }
                    break;
                // Rewinds a track. The current track of the playing playlist is sought to 0 and
                // its stored progress reset. Any other track only has its stored progress reset,
                // which needs the cache service. The rows are redrawn only when one of these
                // happened.
                case 18:
                    if (this.playerService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            didRefresh = true;
                            this.playerService.startPosition = 0;
                            this.playerService.setAutoPlay(false);
                            this.playerService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                        } else if (this.cacheService != null) {
                            didRefresh = true;
                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        if (didRefresh) {
                            RecyclerView.Adapter adp = this.recyclerView.getAdapter();
                            if (adp != null) {
                                adp.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through a bound cache service or otherwise
                // with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            if (this.cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                                break;
                            } else {
                                this.cacheService.deleteItem(track.uri);
                                break;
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

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissing the dialog with back or a touch outside it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no such runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Phone type PHONE_TYPE_NONE means a device
     * without telephony: the ringtone option is then hidden and ringtone type 1 is refused.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService("phone");
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen. A positive
     * answer starts that screen with request code 50. Any other answer, or a cancel, drops the
     * stored request.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int index) {
        this.pendingType = ringtoneType;
        this.pendingPosition = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Every answer except positive, and a cancel, drop the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio603676.this.pendingType = -1;
                        Audio603676.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri selects this app's own page on the write-settings
                        // screen.
                        permIntent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        Audio603676.this.startActivityForResult(permIntent, 50);
                        return;
                    default:
                        Audio603676.this.pendingType = -1;
                        Audio603676.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio603676.this.pendingType = -1;
                Audio603676.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used: the grant is
     * checked again, and the storage step continues only when the grant is present and a request
     * is still stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                    break;
                } else if (this.pendingType != -1 && this.pendingPosition != -1) {
                    requestStoragePermissionThenSet(this.pendingType, this.pendingPosition);
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the assignment at once when storage writing is already granted. Otherwise it either
     * shows a rationale dialog, whose OK asks for the permission, or asks directly. The request
     * code is pendingType, so onRequestPermissionsResult can tell which sound was meant. For
     * example, the alarm entry (group 3) asks with code 3 and later calls setAudioAs(position, 4).
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int index) {
        this.pendingType = ringtoneType;
        this.pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio603676.this.pendingType = -1;
                                Audio603676.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603676.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603676.this.pendingType);
                                return;
                            default:
                                Audio603676.this.pendingType = -1;
                                Audio603676.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603676.this.pendingType = -1;
                        Audio603676.this.pendingPosition = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingType);
                return;
            }
        }
        // Group 3 maps to type 4, the value getRingtoneTypeName names alarm_sound; groups 1 and 2
        // keep their number.
        switch (ringtoneType) {
            case 1:
                setAudioAs(index, 1);
                break;
            case 2:
                setAudioAs(index, 2);
                break;
            case 3:
                setAudioAs(index, 4);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Codes 1 to 3 are the pendingType values passed to requestPermissions. An empty grantResults,
     * as when the request is interrupted, counts as denied. The stored request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Checks, in order, external storage, the playlist, the row, live stream and, for ringtones,
     * telephony, and shows a toast for the first failure. On success it hands the item, the
     * playlist folder and the type to SetRingtoneService. The outcome comes back as a RINGTONE_SET
     * or ERROR broadcast.
     */
    private void setAudioAs(int index, int ringtoneType) {
        AudioItem item;
        if (isStorageMounted()) {
            if (this.playlist != null) {
                Playlist playlist = this.playlist;
                // An index outside the playlist is treated like a missing item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Only types 1, 2 and 4 have names. 3 and any other value throw IllegalArgumentException, so
     * callers must pass the mapped type, not the menu group.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Environment reports "mounted" only for readable and writable storage, so a read-only state
     * fails this check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Pins the share action to the action bar with an icon, or removes it when sharing is
     * disabled. The refresh action stays only when needRefresh is true. A spinner requested before
     * the menu existed is attached now that refreshItem can be set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the saved
     * modes even after the buttons changed them. OFF and any unexpected value check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An option sets handled when it consumes the item. The two shuffle entries never do, and the
     * repeat entries do only with a playlist, so for those the superclass decides the return
     * value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String what = "";
                // Share text prefers the player. Its now-playing text, unless empty or equal to
                // no_track, is wrapped in listening_to and followed by a space and the item's uri
                // when it has one. Example: now-playing "Song" with a web uri gives the
                // listening_to text for "Song", a space, then that uri. Without a prepared player,
                // the current playlist item goes through buildShareText.
                if (this.playerService != null && this.playerService.isPrepared()) {
                    String trackTitle = this.playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem nowPlaying = this.playerService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (what.length() > 0) {
                            what = what + " ";
                        }
                        what = what + nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    what = buildShareText(this.playlist.getCurrentItem());
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, new Object[]{NowPlayingFormatter.format(this, this.trackIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", what);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so setupRecyclerAdapter can return the
                // rebuilt list to it.
                saveListScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio603676_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603676");
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped screen, a managed playlist is refreshed according to the manager's
     * last status. EXPANDED asks for a fresh expand, SAVED reloads the file with a 24-hour max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Saves the scroll position on every pause, so it survives even when the screen is destroyed
     * without onSaveInstanceState.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.retainedInstance = false;
    }

    /**
     * Mirrors the keys that onCreate reads. The dialog's scroll offset is read from the live view
     * only while the dialog is showing; otherwise the key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, binds the cache service,
     * registers the three receivers, then refreshes the controls. The controls are refreshed again
     * in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // bindService does not deliver this START intent to onStartCommand; here it only
            // identifies the service to bind.
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE makes binding create the service if it is not running.
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true when the bind was accepted, before the connection callback,
            // so cacheBound is true from here on and onStop will unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The player's state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Without a connection yet, this resets the controls to the idle state.
        updateControls();
    }

    /**
     * Saves a managed playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views. Each step pairs with its counterpart in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No SAVE is sent while the manager reports itself saving or expanding.
        if (this.playlistExpandable && !Audio603676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind that was requested but not yet connected is still undone, since every bindService
        // call needs a matching unbindService.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            // cacheService is dropped with the binding, so later cache requests go out as intents.
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes updateControls and setTrackTitle look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and the blink before releasing the player reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Id 2 is the track-info dialog, built around a custom view kept in infoView. Id 3 is an
     * indeterminate progress dialog shown while the info is fetched. OK or cancel on id 2 clears
     * showingTrackInfo, so the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio603676.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio603676.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
                // next showDialog(3) creates it again. With no fetch running, the cancel does
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio603676.this.infoTask != null) {
                            Audio603676.this.infoTask.cancel(true);
                            Audio603676.this.infoTask = null;
                            Audio603676.this.pendingItem = null;
                            Audio603676.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each showing. For id 2 it fills the info view from the info fields; for id 3
     * it starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String text;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // A restored dialog with nothing marked for showing is left as it is.
                if (!this.showingTrackInfo || this.infoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        text = this.infoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }
                // The artist, album, year, infoShoutcast and description rows follow one rule: a
                // non-empty value shows the heading, divider and text, and otherwise all three are
                // hidden.
                View artistHeader = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.infoArtist == null || this.infoArtist.length() <= 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeader = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum == null || this.infoAlbum.length() <= 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeader = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.infoYear == null || this.infoYear.length() <= 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeader = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast == null || this.infoShoutcast.length() <= 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeader = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription == null || this.infoDescription.length() <= 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.infoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable after the
                    // description text is in place. Only this branch restores it, so without a
                    // description the dialog opens at the top.
                    final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio603676.this.infoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Live streams fetch metadata unless their uri is the one that failed last time;
                // in that case the dialog opens with empty metadata. Files and assets start a tag
                // fetch whose result only triggers showTrackInfo.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.LoadCallback metadataListener = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public final void onLoaded(TrackMetadata metadata) {
                                    Audio603676.this.showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoListener fileInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            Audio603676.this.showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio603676.this, Audio603676.this.getString(R.string.error_could_not_open_asset_file, new Object[]{Audio603676.this.getString(R.string.track_info_lower_case), item.uri}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                    this.infoTask = fileInfoTask;
                    // Anything that is neither a live stream nor an asset is read by its uri with
                    // FileInfoTask.
                    fileInfoTask.execute(new String[]{item.uri});
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio603676.this, R.string.error_track_info_not_ready, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Brings the cache state of every track in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services are examined. doInBackground and onPostExecute
         * both dereference it, so it must be set before execute.
         */
        Audio603676 activity;

        /**
         * Walks every track once, checks isCancelled on each step, and returns Boolean true when
         * any cache record changed. With a player, it also starts queued downloads and writes each
         * track's play status from the player's state. Without one, it only reconciles records
         * with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the player is on another playlist, each row is compared with
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = playlistPlaying ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // disabled or its file is missing.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, QUEUED items that can be downloaded
                                // are started. A PLAYING or STREAMING record that is not the
                                // player's current row in this playlist is set to STOPPED.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        // continue also skips setting changed, so a player that is
                                        // neither playing nor paused leaves the current row as the
                                        // earlier checks left it.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed here, and onPostExecute casts the result back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only for a pass that was not cancelled and that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adp = this.activity.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the spinner to the refresh action. If the menu does not exist yet,
     * progressWhenReady stays set so onCreateOptionsMenu can attach it later.
     */
    private void showRefreshProgress() {
        this.progressWhenReady = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
    }

    /**
     * Removes the spinner and also cancels any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Applies the mode to the local playlist and to the player's, stores it under "PLAYLIST_MODE",
     * updates the icon and shows msg when it is non-empty. The menu passes null, so only the
     * button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            // Turning shuffle on reshuffles the local order every time; turning it off only
            // changes the mode.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playerPlaylist = this.playerService != null ? this.playerService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The player's playlist is shuffled on its own only when there is no local playlist or
            // hasSameOrder reports that the two do not share order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playerPlaylist.hasSameOrder(this.playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, and savedShuffleMode reads the stored name back
                // with valueOf.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same flow as setShuffleMode, except that the player is told first and the name is stored
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour. The colour is applied
     * with SRC_IN at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the active colour. SEQUENTIAL
     * resets the drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = this.inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is recorded first, so it is saved and compared even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up once and then cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The active colour comes from headingTextColor, or, when -1 is passed, from the toolbar
     * theme's text colour. The inactive colour is that theme's secondary text colour, with the
     * active one as fallback argument. The buttons, title and times take the active colour, while
     * the shuffle and repeat indicators start inactive until their update methods recolour them.
     * If the theme attribute resolves to 0, the inactive colour equals the active one.
     */
    private void applyThemeColors(int headingTextColor) {
        if (headingTextColor != -1) {
            this.activeColor = headingTextColor;
        } else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        }
        this.inactiveColor = this.activeColor;
        int theme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme2), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Creates the adapter on the first call and repoints it on later calls, then restores the
     * scroll position. An auto-play request starts only when the player is stopped, or paused on
     * another playlist, so running playback is not replaced. A pending AutoPlayTrack is cleared
     * even when it was not played.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603676));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist != null && this.playerService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playlistPlaying = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !playlistPlaying)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playlistPlaying2 = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !playlistPlaying2)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play pending, there is nothing to clear.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * getPreferences is this activity's own preferences file. With no saved value, the list starts
     * at row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. The player state name and the current track are saved
     * alongside.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference comes first. The playlist's mode, then the player's, is used only when
     * savedRepeatMode returns null, with OFF as the last resort.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.playerService != null) {
                return this.playerService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                return this.playerService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key gives OFF. Stored text that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as savedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * A named preferences file for the modes, separate from the getPreferences file that holds the
     * scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load "Audio603676_playlist.json" within maxAgeMillis.
     * PlaylistManagerReceiver takes the playlist on PLAYLIST_LOADED and starts an expand on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.LOAD", null, this, Audio603676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603676_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist template carrying the key, modes and owner, with no tracks added here, and
     * stores it with setLastPlaylist. It then sends the four resource array ids with
     * SAVE_AFTER_EXPANDING set. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603676_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603676/playlist_19";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603676_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603676_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603676_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603676_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603676_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603676_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist is passed through setLastPlaylist before the SAVE intent is sent, using the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.action.SAVE", null, this, Audio603676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603676_playlist.json");
        Audio603676_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when the player is connected and holds a playlist that isSamePlaylist matches. The
     * transport buttons, broadcasts and seek bar are all gated on it.
     */
    private boolean isThisPlaylistPlaying() {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    // Carries the player's current track and state over to the new playlist and hands it to the player.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // When the player's playlist is not identical to the local one but is the same playlist,
        // the player's track is looked up in newPlaylist. The player's own index is used if it
        // still points at the playing item; otherwise the item is searched by object and then by
        // uri. Example: the player's index is -1 but its item sits at row 2 of newPlaylist, so row
        // 2 becomes current. A player on an unrelated playlist is left untouched, and one with no
        // playlist still receives newPlaylist.
        if (this.playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkConsistency();
                if (!playerPlaylist.isIdentical(this.playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = playerPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(playerPlaylist.getItem(current), this.playerService.getCurrentItem())) {
                        AudioItem currentTrack = this.playerService.getCurrentItem();
                        if (currentTrack != null) {
                            current = newPlaylist.indexOf(currentTrack);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playerState = this.playerService.getState();
            }
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startPosition = 0;
        }
    }

    /**
     * A null or empty file name gives false without touching the disk; otherwise the path comes
     * from the cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt getLastPlaylist with the current
     * shuffle and repeat modes, resync the player and rebuild the list. LOADED also saves the
     * playlist and refreshes the controls, while EXPANDED hides the spinner. NOT_LOADED starts an
     * expand, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerNeedsUpdating = true;
                // Decided before the swap: the player is updated when it has no playlist or when
                // its playlist matches the outgoing local one, but not when another screen's
                // playlist is playing.
                if (Audio603676.this.playerService == null || (Audio603676.this.playerService.getPlaylist() != null && !Audio603676.this.playerService.getPlaylist().isSamePlaylist(Audio603676.this.playlist))) {
                    playerNeedsUpdating = false;
                }
                Playlist.RepeatMode currentRepeatMode = Audio603676.this.currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio603676.this.currentShuffleMode();
                Playlist loadedPlaylist = Audio603676_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio603676.this.playlist = loadedPlaylist;
                    // The current modes replace those stored with the loaded playlist, so a choice
                    // made since it was saved is kept.
                    Audio603676.this.playlist.repeatMode = currentRepeatMode;
                    Audio603676.this.playlist.shuffleMode = currentShuffleMode;
                    // syncPlayerPlaylist runs before setupRecyclerAdapter, so the list and any
                    // auto-play see the player's current row.
                    Audio603676.this.syncPlayerPlaylist(Audio603676.this.playlist);
                    Audio603676.this.setupRecyclerAdapter();
                    Audio603676.this.updateShuffleIcon(Audio603676.this.currentShuffleMode());
                    Audio603676.this.updateRepeatIcon(Audio603676.this.currentRepeatMode());
                    // Saving right after a load writes the playlist with the modes just applied.
                    Audio603676.this.savePlaylist();
                    if (playerNeedsUpdating) {
                        Audio603676.this.playerService.setPlaylist(Audio603676.this.playlist);
                        Audio603676.this.playerService.startPosition = 0;
                    }
                    Audio603676.this.updateControls();
                    if (Audio603676.this.playerService != null && Audio603676.this.isThisPlaylistPlaying() && Audio603676.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio603676.this.blinker != null) {
                        Audio603676.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio603676.this.expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerNeedsUpdating2 = true;
                if (Audio603676.this.playerService == null || (Audio603676.this.playerService.getPlaylist() != null && !Audio603676.this.playerService.getPlaylist().isSamePlaylist(Audio603676.this.playlist))) {
                    playerNeedsUpdating2 = false;
                }
                Playlist.RepeatMode currentRepeatMode2 = Audio603676.this.currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode2 = Audio603676.this.currentShuffleMode();
                Playlist loadedPlaylist2 = Audio603676_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio603676.this.playlist = loadedPlaylist2;
                    Audio603676.this.playlist.repeatMode = currentRepeatMode2;
                    Audio603676.this.playlist.shuffleMode = currentShuffleMode2;
                    Audio603676.this.syncPlayerPlaylist(Audio603676.this.playlist);
                    Audio603676.this.setupRecyclerAdapter();
                    Audio603676.this.updateShuffleIcon(Audio603676.this.currentShuffleMode());
                    Audio603676.this.updateRepeatIcon(Audio603676.this.currentRepeatMode());
                    if (playerNeedsUpdating2) {
                        Audio603676.this.playerService.setPlaylist(Audio603676.this.playlist);
                        Audio603676.this.playerService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                Audio603676.this.hideRefreshProgress();
            } else if ("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev528355.app506243.Audio603676.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusCodeText = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                    if (statusCodeText != null) {
                        // valueOf throws IllegalArgumentException for a status name that
                        // PlaylistStatus does not have.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusCodeText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio603676.this.hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the player is on this playlist, so broadcasts about another screen's
     * playback leave these controls alone. A state change adjusts the buttons, title, blink and
     * seek bar, and then the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio603676.this.isThisPlaylistPlaying()) {
                if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or an unknown name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (Audio603676.this.playerService != null) {
                                Audio603676.this.setTrackTitle(Audio603676.this.playerService.getNowPlayingText());
                            }
                            // Preparing already shows pause, resets the bar and time, and takes
                            // the title from the service.
                            Audio603676.this.updatePlayPauseButtons(true);
                            Audio603676.this.stopStatusBlink();
                            if (Audio603676.this.seekBar != null) {
                                Audio603676.this.seekBar.setProgress(0);
                            }
                            Audio603676.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop may have cleared the bar, so it is looked up again before the
                            // reset.
                            if (Audio603676.this.seekBar == null) {
                                Audio603676.this.seekBar = (SeekBar) Audio603676.this.findViewById(R.id.seekbar);
                            }
                            if (Audio603676.this.seekBar != null) {
                                Audio603676.this.seekBar.setProgress(0);
                            }
                            Audio603676.this.setCurrentTimeText("0:00");
                            Audio603676.this.updatePlayPauseButtons(false);
                            Audio603676.this.stopStatusBlink();
                            // On stop the title is blanked, unless it already reads no_track.
                            if (Audio603676.this.statusText != null && !Audio603676.this.statusText.equals(Audio603676.this.getString(R.string.no_track))) {
                                Audio603676.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Playing:
                            // updateControls restarts the one-second progress polling while the
                            // player is playing.
                            Audio603676.this.updateControls();
                            Audio603676.this.updatePlayPauseButtons(true);
                            Audio603676.this.stopStatusBlink();
                            break;
                        case Paused:
                            // On pause, the time keeps blinking until a Preparing, Stopped or
                            // Playing state stops it.
                            Audio603676.this.updatePlayPauseButtons(false);
                            if (Audio603676.this.blinker != null) {
                                Audio603676.this.blinker.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adp = Audio603676.this.recyclerView.getAdapter();
                    if (adp != null) {
                        // The adapter is notified after every state change, so the rows are drawn
                        // against the new state.
                        adp.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio603676.this.seekBar != null) {
                        // The position extra defaults to 0, and nothing changes while the bar is
                        // not cached.
                        int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                        Audio603676.this.seekBar.setProgress(position);
                        Audio603676.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while stopped is
                    // blanked when the title is not already no_track, which matches the Stopped
                    // handling.
                    if (text == null || text.length() == 0) {
                        text = Audio603676.this.getString(R.string.no_track);
                    } else if (Audio603676.this.playerService != null && Audio603676.this.playerService.getState() == AudioService.PlaybackState.Stopped && Audio603676.this.statusText != null && !Audio603676.this.statusText.equals(Audio603676.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio603676.this.setTrackTitle(text);
                } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                        // The error message replaces the title until the next title update.
                        String error = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                        if (error != null) {
                            Audio603676.this.setTrackTitle(error);
                        }
                    }
                }
            }
        }
    }

    // Builds "title (artist, album, year)" plus the web address where the item has one.
    private String buildShareText(AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
        // followed by the web address after a space. Without a title the URI alone is used, and
        // a non-empty result is wrapped in listening_to.
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = item.title;
                // Parentheses are added only when at least one of artist, album and year is
                // present, with ", " between the parts.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " ";
                    title = title + "(";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasUrl()) {
                    // The uri follows after a space, but only for items that report a web address.
                    title = title.length() > 0 ? title + " " : title;
                    title = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        // An empty result stays empty, so callers can check for length 0 and choose their own
        // fallback.
        return title.length() > 0 ? getString(R.string.listening_to, new Object[]{title}) : title;
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Rebuilds the controls from the player. Without a player on this playlist, everything returns
     * to idle: a disabled bar, 0:00 times, the no_track title, the play button and no blink.
     * Otherwise the bar is enabled and, once the player is prepared, set to the duration and
     * position, with polling scheduled while playing. A new seek listener is installed on each
     * call.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService == null || !isThisPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adp = this.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.playerService.isPrepared()) {
                // The maximum is set before the progress, since ProgressBar clamps progress to its
                // maximum.
                this.seekBar.setMax(this.playerService.getDuration());
                // The title is replaced only when the view is not cached or it shows nothing
                // useful, so an error or other text already shown is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.playerService.getNowPlayingText());
                }
                int position = this.playerService.getPosition();
                // A value of -1 for position or duration is shown as "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.playerService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.playerService.isPlaying()) {
                    // Polling starts one second later and goes on for as long as the player keeps
                    // playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onProgressChanged(SeekBar sb, int position2, boolean formUser) {
                    // Only drags by the user seek the player; progress set by the runnable or by
                    // broadcasts reports false and is ignored. A drag while another playlist plays
                    // moves only the time text.
                    if (formUser && Audio603676.this.playerService != null) {
                        if (Audio603676.this.isThisPlaylistPlaying()) {
                            Audio603676.this.playerService.seekTo(position2);
                        }
                        Audio603676.this.setCurrentTimeText(TimeFormatter.format(position2));
                    }
                }
            });
            updatePlayPauseButtons(this.playerService.isPlaying());
        }
    }

    /**
     * Restores the time view, since the blink may stop in its hidden phase. With no cached time
     * view, there is nothing to restore.
     */
    private void stopStatusBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when isPlaying is true and the
     * player is on this playlist. For example, while another screen's playlist is playing, play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean z = isPlaying && isThisPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as not new, so a stream without one opens with empty metadata instead of
     * starting a fetch.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || url.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it removes the progress
     * dialog, fills the info fields and shows dialog 2. Empty metadata gives the item title and a
     * blank status text; real metadata adds the song title after two line separators, plus a
     * status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String build;
                    Audio603676.this.removeDialog(3);
                    // Empty metadata is recognised by identity with TrackMetadata.empty(), not by
                    // its content.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio603676.this.infoTitle = item.title;
                        build = "";
                    } else {
                        // Example: title "Radio" with song title "Tune" gives "Radio", two line
                        // separators, then "Tune", which is "Radio\n\nTune" where line.separator
                        // is "\n", as on Android.
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            build = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            build = item.title;
                        }
                        Audio603676.this.infoTitle = build;
                        // The status block lists, one per line, online or offline from
                        // metadata.status (non-zero means online), then current and unique
                        // listeners, the peak, the maximum and the bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(Audio603676.this.getString(
metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(Audio603676.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator);
                        sb.append(Audio603676.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator);
                        sb.append(Audio603676.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator);
                        sb.append(Audio603676.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        build = sb.toString();
                    }
                    Audio603676.this.infoShoutcast = build;
                    // Artist, album and year are blanked, which hides their rows in
                    // onPrepareDialog.
                    Audio603676.this.infoArtist = "";
                    Audio603676.this.infoAlbum = "";
                    Audio603676.this.infoYear = "";
                    Audio603676.this.infoDescription = item.description;
                    // Each new track's info opens at the top.
                    Audio603676.this.infoScrollY = 0;
                    Audio603676.this.showingTrackInfo = true;
                    Audio603676.this.showDialog(2);
                    // A live stream that gave no metadata is not fetched again while it is the
                    // last one.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        Audio603676.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
}
