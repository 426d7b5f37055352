/*
 * Runs the audio player screen: it shows a playlist in a RecyclerView and sends play, pause, stop,
 * previous and next requests to a bound AudioService as intents. The playlist is built right away
 * from string-array resources, or, when those arrays are expandable, it is loaded or expanded by
 * the Audio603655_PlaylistManager service, whose result comes back as a local broadcast and is
 * then handed to the playback service. onStart binds the audio and cache services and registers
 * three local receivers. onStop saves the playlist, unbinds the services and unregisters the
 * receivers, so the service fields and receivers are only live between those two calls. Context
 * menu actions share a track, show a track info dialog filled by background tasks, or set a
 * ringtone, notification or alarm sound after a write-settings step and then a storage-permission
 * step. Shuffle and repeat modes persist in shared preferences and are copied onto both the
 * screen's playlist and the service's playlist.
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
 * Audio player screen with a playlist, playback controls and track info dialogs.
 */
public class Audio603655 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * comparisons with the no_track string decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewHtml compares against
     * it so the same failing uri is not fetched again; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast
     * rather than building another one.
     */
    private Toast toast;
    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and its scroll offset is read in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Playlist shown in the list. The playlist-manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private MenuItem refreshItem;
    private CacheUpdateTask cacheTask;
    /**
     * Blinks the current-time label while playback is paused; started on the Paused state and
     * stopped through stopBlinking.
     */
    private BlinkTimer blinker;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * Holds the return value of bindService for the cache service, so onStop only unbinds a
     * binding that was actually made.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the track arrays need expanding by the playlist manager. When true, onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkOn;
    /**
     * True while the track info dialog is meant to be shown. The dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated screen knows whether to fill the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Set just before bindService and cleared in onStop. It stops onStart from issuing a second
     * bind while the first connection is still pending.
     */
    private boolean bindPending;
    private final Handler handler;
    /**
     * Track index requested by the launching intent, or -1. It is consumed once, either in
     * refreshPlaylistView or in onServiceConnected.
     */
    private int autoPlayTrack;
    private int displayRotation;
    private boolean autoPlayFirst;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 unless changed elsewhere; share actions pass it to NowPlayingFormatter when no text could
     * be built from an item.
     */
    int currentIndex;
    private boolean retainedInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the controls. applyThemeColors recomputes both, and the shuffle and repeat
     * indicators switch between them to show whether a mode is on.
     */
    private int accentColor, secondaryColor;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu. The constructor enables them all.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, the share item is pinned to the action bar; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionEnabled;

    /**
     * Vertical scroll offset of the track info dialog, saved only while the dialog is showing and
     * reapplied after its description is filled.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo sets them and onPrepareDialog reads
     * them; they are kept across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private PlayerType playerType;
    /**
     * Item whose info is being loaded under progress dialog 3. It is parcelled into the instance
     * state, so onPrepareDialog(3) can start the load again when the managed dialog is restored.
     */
    AudioItem pendingItem;
    /**
     * Background task currently loading track info. Cancelling dialog 3 or destroying the screen
     * cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The track index and request code (1 ringtone, 2 notification, 3 alarm) carried across the
     * write-settings screen and the storage-permission request. -1 means nothing is pending.
     */
    private int pendingTrackIndex;
    private int pendingPermissionRequest;

    private TrackInfoLoader cacheMonitor;
    /**
     * Background color of the controls bar, taken from applyColors when it receives a value other
     * than -1.
     */
    private int controlsColor;

    /**
     * Sets the defaults before onCreate runs. The no-argument Handler binds to the looper of the
     * constructing thread, which for an activity is the main thread, so the Runnables posted
     * through it touch views safely.
     */
    public Audio603655() {
        refreshItem = null;
        currentTimeView = null;
        totalTimeView = null;
        toast = null;
        statusText = null;
        // -1 in both pending fields means no ringtone, notification or alarm request is in
        // progress.
        pendingTrackIndex = -1;
        pendingPermissionRequest = -1;
        playerType = PlayerType.STREAM;
        accentColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        bindPending = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkOn = false;
        // Blinks the current time while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label is looked up lazily by setCurrentTimeText, so a tick before that
                // lookup does nothing.
                if (Audio603655.this.currentTimeView != null) {
                    // Applies the stored state and then flips it, so alternate ticks show and hide
                    // the label.
                    Audio603655.this.currentTimeView.setVisibility(Audio603655.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio603655.this.blinkOn = !Audio603655.this.blinkOn;
                }
            }
        });

        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        currentIndex = -1;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", with the uri appended when it is shareable. With no title it uses the uri. A
     * non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty. For example, album "B" and year "1999" without an artist give "Song
                // (B, 1999)", and a year alone gives "Song (1999)".
                if (validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += artist;
                        if (validAlbum) {
                            title += ", " + album;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validAlbum) {
                        title += album;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                result = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // An empty result is returned as "" rather than wrapped, so callers can test length() == 0
        // and fall back to NowPlayingFormatter.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Finds the label once and caches it. If the layout has no such view, the call silently does
     * nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and only swaps its playlist afterwards, so the
     * adapter's listeners are wired once. It then restores the scroll position and runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        // recyclerView is assigned in onCreate; before that this is a no-op.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerViewAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603655);
            recyclerView.setAdapter(recyclerViewAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Reapplies the first visible row stored by saveScrollPosition, so a refresh or reload
        // keeps the user's place.
        restoreScrollPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the request stays pending
        // and onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback that is already going on is not interrupted. The requested track starts
                // only when the service is stopped, or paused on a different playlist; a pause on
                // this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when nothing was played, so it is consumed only
                // once.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays.
     * The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the playlist built directly in onCreate.
        expander.key = "Audio603655/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The empty playlist passed to the manager already carries the current shuffle and repeat
        // modes.
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist object goes through the manager's static setter, not through the intent;
        // only resource ids and file options travel as extras.
        Audio603655_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603655_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603655_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603655_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603655_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603655_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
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
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio603655_activity_title);
        // Every user-chosen track is reported as an "Audio"/"Play" analytics event.
        Analytics.logEvent("Audio", "Play", "Audio603655");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603655_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the shared policy allows them for the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The secondaryColor parameter shadows the field of the same name. It is passed to
     * applyThemeColors as that method's primary color, where -1 means derive colors from the
     * toolbar theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        // -1 means no controls color was supplied, so the bar keeps its layout background.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public final void loadAds() {
        // Besides the base class's ads, reloads the banner into contentAdLayout.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before any playlist is shown, and the saved state is read before
     * choosing how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603655_activity_title);
        // The id finds the ViewStub only before it has been inflated; after that, applyColors
        // finds the inflated LinearLayout under the same id.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updatePlayPauseButtons can toggle them without
        // looking them up again.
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

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its contents never change its own size, so it
        // does not request a new layout for each data change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingExpand = false;
        // Restores the dialog and menu state of a recreated screen. showingExpand becomes true if
        // the info dialog was open or an info load was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingExpand = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingExpand = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The result of this call is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already busy, the screen picks its source. When it is busy, the
        // screen only sets up its flags and spinner and waits for the manager's broadcast.
        if (!Audio603655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603655_track_types, R.array.Audio603655_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A screen restoring a track info dialog passes a maximum age of 0; otherwise it
                // passes 86400000 ms, which is one day.
                long maxAge = 0L;
                if (!showingTrackInfo && !showingExpand) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603655/playlist_9";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio603655_track_files,
                        R.array.Audio603655_track_titles, R.array.Audio603655_track_descriptions,
                        R.array.Audio603655_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getCurrentShuffleMode();
                tracksExpander.repeatMode = getCurrentRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated screen keeps the restored flags; only a fresh start derives them from
            // the arrays again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603655_track_types, R.array.Audio603655_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio603655_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored when the screen is created.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // write-settings screen. The permission is checked with canWriteSettings rather than from
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // When the permission is now granted, the flow moves on to the storage-permission
                // step with the saved request code and track. When it is not granted, the pending
                // request is dropped.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent = null;
        // Play first hands the screen's playlist to the service, so the service plays this list
        // even if it held another one.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Plays the playlist's current index, or 0 with no playlist. startPosition is
                // reset so each user request plays from the start of the track.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio603655_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603655");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingCurrentPlaylist is true only when audioService is non-null, so the service
            // calls in this branch are safe from null.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getCurrentRepeatMode();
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
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets a generic
                // header title instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony, since a device without a phone type
            // gets no ringtone option.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int menuItemId = menuItem.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int trackIndex = menuItemId;

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one chain: write-settings permission first,
            // then storage permission, then startSetRingtone. The request codes 1, 2 and 3 are
            // reused through each step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Shares describeItem's text for the chosen track. If that text is empty, it
                    // shares the NowPlayingFormatter text built from currentIndex.
                    String message = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            message = describeItem(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Stores the item and shows progress dialog 3; onPrepareDialog(3) picks up pendingItem
            // and starts the load.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and passes a PendingIntent that asks AudioService to play it.
            // Live streams and items that are not downloadable are skipped silently.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = item.title;
                            // The PLAY intent names the track index, the playlist id, the manager
                            // key prefix and, when present, the title.
                            Intent returnIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                            returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603655_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }

                            Intent playIntent = Audio603655_PlaylistManager.createLoadIntent(this, "Audio603655_playlist.json");
                            // A separate request code for each PendingIntent keeps the
                            // playlist-load PendingIntent and the play PendingIntent from being
                            // treated as the same one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, 0);
                            returnIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent returnPendingIntent = PendingIntent.getService(this, requestCode, returnIntent, 0);
                            if (returnPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is requested by starting the service with a DOWNLOAD
                                // action carrying the uri, the autoplay flag and the
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(item.uri, false, true, returnPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", returnPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio603655_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603655");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Queues a plain download without auto-play, under the same live-stream and
            // downloadable checks as the previous case.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadWithDefaults(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio603655_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603655");
                break;

            // Pause (16) and stop (17) act only when the chosen track is the current one of the
            // playlist the service is playing; for any other row they do nothing.
            case 16:
                if (audioService != null) {
                    boolean isCurrent = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isCurrent = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds to the start. For the current track it seeks the player to 0 and resets the
            // stored progress. For any other track it only resets the stored progress, which needs
            // the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
            // Deletes the cached copy of the track, through the bound cache service or, if not
            // bound, by starting it with a DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both need it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a recreated screen
                                // from showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling abandons the load and removes dialog 3, so the next
                        // showDialog(3) builds a fresh dialog. If no task exists, cancelling only
                        // dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, now that refreshItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops any track info load so its callback does not run on a destroyed screen. The
        // service bindings themselves were already released in onStop.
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
        boolean processed = false;
        Intent intent = null;
        int itemId = item.getItemId();

        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603655_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603655");
                processed = true;
                break;
            case R.id.share:
                String message = "";
                // Share prefers the service's now-playing text while a track is prepared,
                // excluding the no_track placeholder. It appends the current item's uri when that
                // is shareable, and otherwise describes the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored whenever the screen leaves the foreground.
        saveScrollPosition();
        retainedInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Does nothing unless the dialog is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    label.setText(title);
                }

                // Each section follows one rule: a non-empty value shows its heading, divider and
                // text, and an empty or null value hides all three. showTrackInfo always sets
                // artist, album and year to "", so those sections stay hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the pending layout pass and the
                            // saved offset applies to measured content. It is reached only when
                            // there is a description to show.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // Live streams get server metadata unless their uri failed last time. Assets and
                // other files go through a tag-reading task whose result is ignored. Each path
                // ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    if (metadata == null) {
                                        // A null result records the uri, so the next request for
                                        // this stream skips the fetch and shows empty metadata.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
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
                                String assetPath = item.uri;
                                // Assets inside a playlist folder are opened by a joined path; for
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending load is dropped and
                                // the info is shown without metadata. The dialog is removed in a
                                // posted Runnable, after onPrepareDialog has returned.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubmenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatSubmenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later grant cannot act on a
        // stale track.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603655_PlaylistManager.getStatus(Audio603655.this);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate's default of 0 applies.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. bindPending prevents a second bind while
        // the connection callback has not yet arrived.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls at once. If the service is not connected yet, the controls show the
        // stopped state and onServiceConnected refreshes them again.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio603655_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding counts from the bindService call, even before it connects, so a pending bind
        // is also unbound here.
        if(serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        stopBlinking();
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
        // Dropping the cached title view and seek bar makes the next refreshPlaybackState look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Makes the seek bar, times, title and buttons match the service. The controls are active only
	 * when the service is playing this screen's playlist; otherwise everything shows the stopped
	 * state.
	 */
	private void refreshPlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no text was set, or the text is still the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSecond = audioService.getPosition();
                    // A position of -1 means none is known and is shown as 0:00; valid positions
                    // use the same unit as getDuration, so progress and max line up.
                    if (currentSecond != -1) {
                        seekBar.setProgress(currentSecond);
                        setCurrentTimeText(TimeFormatter.format(currentSecond));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalSeconds = audioService.getDuration();
                    setTotalTimeText((totalSeconds != -1) ? TimeFormatter.format(totalSeconds) : "0:00");
                    // Starts the once-a-second progress updater only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player, and only when the service plays
                        // this playlist; in any case the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone has telephony. Then it asks
     * SetRingtoneService to do the work, which reports back by local broadcast.
     */
    private void startSetRingtone(int trackIndex, int RingtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(RingtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && RingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", RingtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(RingtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and removed states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the saved mode name, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException. It returns null only when there is no
     * preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Same as loadShuffleMode, for the repeat mode with a default of OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }


    /**
     * True only when the service is bound and holds the same playlist as this screen; most UI
     * updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }


    /**
     * Applies the mode to the screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the screen's.
                // After onServiceConnected both fields may hold one instance, and then the single
                // shuffle above already covers it.
                boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the mode is on disk before the next
                // getCurrentShuffleMode read.
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator, persists the
     * mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String strToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());

                edit.commit();
            }
        }

        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * SHUFFLE is tinted with the accent color and SEQUENTIAL with the secondary color, so the
     * button looks on only when shuffling.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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
     * ONE_TRACK uses the repeat-one icon; both repeat modes end tinted with the accent color and
     * OFF with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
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

    private void showToast(String message) {
        // A null or empty message shows nothing.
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
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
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

    /**
     * Resolved in the same order as the shuffle mode, falling back to OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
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

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text survives to the next
        // lookup and to the saved state.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.action.SAVE", null,
                this, Audio603655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603655_playlist.json");
        Audio603655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.action.LOAD", null,
                this, Audio603655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603655_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the playlist cursor, then starts the track through the service. Nothing plays if the
     * adapter has no item at that index or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view forces refreshPlaybackState to write the new
                // now-playing text.
                trackTitleView = null;
                // If the binding was lost, the same play intent is used to bind again and the
                // connection callback refreshes the UI; otherwise it is refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Brings the service's playlist in line with a freshly loaded or expanded one. Callers
        // assign the new list to the playlist field before calling, so the isIdentical test
        // compares the service's copy with that same new list. When the contents differ and the
        // service's list is not the same playlist, this returns without calling setPlaylist, and
        // the service keeps the list it was playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item at that index is the one playing.
                    // Otherwise the playing item is looked up in the new list by item, then by
                    // uri; for example, a track that moved from 3 to 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playing state is copied onto the new list before the service receives it.
                // setPlaylist also runs when the service had no playlist at all.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the service's path for
     * it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Clears the pending load and then, on the handler, closes the progress dialog, fills the
     * trackInfo fields and shows dialog 2. Posting keeps the dialog work on the main thread
     * whichever callback calls this.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        final AudioItem finalAudioItem = audioItem;
        final TrackMetadata finalMetadata = metadata;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                String shoutcast;
                // This is a reference comparison. Only the exact instance returned by
                // TrackMetadata.empty() counts as "no metadata". getSongTitle() must not return
                // null because its length is read.
                if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    // With a non-empty song title, the dialog title is the item title, a blank
                    // line and the song; for example, "Radio" and "Tune" give "Radio", an empty
                    // line, then "Tune".
                    trackInfoTitle = finalMetadata.getSongTitle().length() > 0
                            ? finalAudioItem.title + lineSeparator + lineSeparator + finalMetadata.getSongTitle()
                            : finalAudioItem.title;
                    // Any non-zero status is shown as online, followed by the current and unique
                    // listeners, peak and maximum listeners, and bitrate, one per line.
                    shoutcast = getString(finalMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(finalMetadata.currentListeners), Integer.valueOf(finalMetadata.uniqueListeners)) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(finalMetadata.peakListeners)) +
                            lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(finalMetadata.maxListeners)) +
                            lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(finalMetadata.bitrate));
                } else {
                    trackInfoTitle = finalAudioItem.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = finalAudioItem.description;
                // A freshly filled dialog starts at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(finalAudioItem.uri);
            }
        });
    }

    /**
     * -1 means derive the accent from the toolbar theme's text color; if that theme attribute does
     * not resolve, the current accent is kept. The secondary color starts equal to the accent and
     * is replaced by the theme's secondary text color when the theme resolves.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), accentColor);
        }
        // The play, pause, previous and next buttons and the title and time texts use the accent
        // color; the shuffle and repeat indicators start with the secondary color.
        ImageView mImageView = (ImageView) findViewById(R.id.play);
        if(mImageView != null)
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        mImageView = (ImageView) findViewById(R.id.pause);
        if(mImageView != null)
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView mTextView = (TextView) findViewById(R.id.track_title);
        if(mTextView != null)
            mTextView.setTextColor(accentColor);

        mTextView = (TextView) findViewById(R.id.time_current);
        if(mTextView != null)
            mTextView.setTextColor(accentColor);

        mImageView = (ImageView) findViewById(R.id.prev);
        if(mImageView != null)
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        mImageView = (ImageView) findViewById(R.id.next);
        if(mImageView != null)
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        mImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(mImageView != null)
            mImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        mImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(mImageView != null)
            mImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        mTextView = (TextView) findViewById(R.id.time_total);
        if(mTextView != null)
            mTextView.setTextColor(accentColor);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a
     * TelephonyManager it returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so it always returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The request code and track are stored first because the permission result arrives
     * asynchronously. With the permission already granted the sound is set at once and the pending
     * state cleared; otherwise the result goes to onRequestPermissionsResult.
     */
    private void requestStorageAndSetSound(int requestCodeID, int trackIndex) {
        pendingPermissionRequest = requestCodeID;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCodeID) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android says a rationale should be shown, the explanation dialog comes first,
            // and its OK button requests the permission using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603655.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showMessageDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCodeID);
            }
        }
    }

    /**
     * The first argument is stored as the request code and the second as the track index. OK opens
     * the system write-settings screen for this package, and its result returns to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int changeRequestCodeID, int saveRequestCodeID) {
        pendingPermissionRequest = changeRequestCodeID;
        pendingTrackIndex = saveRequestCodeID;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        Audio603655.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showMessageDialog(message, listener, cancelListener);
    }

    /**
     * Replaces the refresh item with a progress view. If the menu has not been built yet, it only
     * records that the spinner should start once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also cancels any deferred start, so a later onCreateOptionsMenu does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service plays this playlist; in every other
        // case play shows. Exactly one of the two is visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the label visible, so stopping never freezes it in the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A private file shared by name, separate from the activity-scoped file used for the
        // scroll position.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when none is
     * fully visible. The player state and current track are written too, but only listIndex is
     * read back in this screen.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1) {
            first = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", first);

                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    edit.putInt("currentTrack", trackIndex);
                }

                edit.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the stored row, defaulting to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int mRingtoneType) {
        switch (mRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + mRingtoneType);
        }
    }

    private boolean isNewHtml(String urlWithError) {
        // False for null and for the last uri whose metadata fetch failed, so that stream is shown
        // without fetching.
        return urlWithError != null && !urlWithError.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(type)) {
                "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(type);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the screen's playlist and
     * are synced into the service; a missing saved list triggers an expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list: it holds when the service has no list or plays the same playlist.
                boolean AddItemToPlaylistAfterChecking = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio603655_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new list takes the stored modes rather than whatever the manager saved.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // A freshly loaded list is saved again right away.
                    savePlaylist();
                    if (AddItemToPlaylistAfterChecking) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();
                    // A paused service on this list restarts the blinking label, since the refresh
                    // above stops nothing but does not start blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type)) {
                boolean AddItemToPlaylistAfterChecking = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio603655_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (AddItemToPlaylistAfterChecking) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type)) {
            } else if ("com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.broadcast.ERROR".equals(type)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the controls. Every event is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(type)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared to "" unless it shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the pause button shows and the progress resets to 0:00
                    // before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Each state change redraws the list, so the row indicators follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(type)) {
                // Positions are applied only while a seek bar is cached, which means after a
                // refresh and before onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {
                String playing = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped becomes "" unless the title currently shows no_track.
                if (playing != null && playing.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playing = "";
                        }
                    }
                } else {
                    playing = getString(R.string.no_track);
                }

                setTrackTitle(playing);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(type)) {

            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(type)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                // Errors replace the track title with the service's message.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Reconciles the cache state of each playlist item with files on disk and the player state
    final class CacheUpdateTask extends AsyncTask {
        Audio603655 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean useSDCard = CacheSettings.isCacheEnabled();
                boolean allowDownloadOnPlay = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used for the
                    // comparison in place of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int pos = 0; pos < count; ++pos) {
                        // Cancellation is checked once per item, so a cancel stops the scan at the
                        // next row.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem mAudioItem = this.activity.playlist.getItem(pos);
                        if (mAudioItem != null) {
                            String uri = mAudioItem.uri;
                            boolean matchesCurrentItem = mAudioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem mCacheItem = this.activity.cacheService.getItem(uri);
                                if (mCacheItem.cached) {
                                    if (!(useSDCard && this.activity.isCachedFilePresent(mCacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (mCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useSDCard && this.activity.isCachedFilePresent(mCacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = mCacheItem.state;
                                if (allowDownloadOnPlay && state == CacheItem.CacheState.QUEUED) {
                                    if (mAudioItem.isDownloadable() && !mAudioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadWithDefaults(mAudioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark stays only on the service's
                                    // current item of this playlist; any other item is set to
                                    // STOPPED.
                                    if (!playingThisPlaylist || !matchesCurrentItem) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (playingThisPlaylist && matchesCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // The current item in any other state, such as stopped, is
                                    // left unchanged and does not count as a change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled with the files on
                    // disk; no playback states are touched.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int pos = 0; pos < count; ++pos) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem mAudioItem = this.activity.playlist.getItem(pos);
                        if (mAudioItem != null) {
                            String uri = mAudioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem mCacheItem = this.activity.cacheService.getItem(uri);
                                if (mCacheItem.cached) {
                                    if (!(useSDCard && this.activity.isCachedFilePresent(mCacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (mCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useSDCard && this.activity.isCachedFilePresent(mCacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean)changedObj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Preference file and keys. The shuffle mode is stored under "PLAYLIST_MODE", so renaming
     * these keys would lose the saved modes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app506243.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder mServiceBinder = (ServiceBinder)service;
            Audio603655.this.audioService = (AudioService)mServiceBinder.serviceRef.get();
            Audio603655.this.serviceBound = true;
            Audio603655.this.refreshPlaybackState();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs here when the service connects after the playlist already exists;
                // refreshPlaylistView covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio603655.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder mServiceBinder = (ServiceBinder)service;
            Audio603655.this.cacheService = (AudioCacheService)mServiceBinder.serviceRef.get();
            Audio603655.this.cacheBound = true;
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio603655.this.cacheBound = false;
            Audio603655.this.cacheMonitor = null;
        }
    };

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentSeconds = audioService.getPosition();
                if (currentSeconds != -1) {
                    seekBar.setProgress(currentSeconds);
                    setCurrentTimeText(TimeFormatter.format(currentSeconds));
                } else {
                    // A -1 position is passed as is; the seek bar clamps progress to its range and
                    // the label shows 0:00.
                    seekBar.setProgress(currentSeconds);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
