/*
 * Shows one playlist's tracks in a RecyclerView and drives a player bar through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache state. onCreate
 * either builds the playlist straight from resource arrays or asks the Audio603741_PlaylistManager
 * service to load or expand a saved JSON playlist. The manager's answers arrive as local
 * broadcasts that install the playlist, reconcile it with the service and redraw the list. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them
 * again. Shuffle and repeat modes persist in shared preferences, and context-menu sound actions
 * pass through the write-settings and storage-permission steps, with the pending request kept in
 * fields.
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
 * Audio list activity: shows the tracks of a playlist and a player bar bound to the AudioService.
 */
public class Audio603741 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one ad policy object is shared by every instance of this activity in the process;
     * shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy activityState = new MivorioActivity.AdPolicy();

    // Service references
    private AudioService audioService;
    /**
     * Null means the receiver is not registered. onStart registers only while it is null, and
     * onStop unregisters it and nulls it again, so the pairing never registers the same receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when audioCacheConnection connects and cleared in onStop. The download and delete
     * actions check it and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * onStop cancels this task and drops the reference, so a background pass is not left running
     * against an activity that has lost its service references.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Same register-while-null and unregister-in-onStop pairing as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which runs before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI references
    private SeekBar seekBar;
    /**
     * Lazily looked up views. trackTitleView is reset to null in playTrack and onStop, so the next
     * setTrackTitle finds the view again, and updateServiceState treats a null trackTitleView as a
     * reason to refresh the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Looked up in onCreate and again on demand in updatePlayPauseButtons; exactly one of these
     * two buttons is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed; startRefreshAnimation defers its work while it is null.
     */
    private MenuItem refreshMenuItem;

    // Playback state
    int selectedIndex = -1;
    /**
     * The list currently shown. It is replaced by a loaded or expanded playlist from the manager,
     * or by the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoHolder;

    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation and
     * compared with R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * URI whose metadata fetch last came back empty. It is written from the fetch callback and
     * saved across recreation, so a failing live stream is not fetched again on every request.
     */
    volatile String lastBadHtml;
    /**
     * Both hold -1 when no sound request is pending. They carry the request code (1 ringtone, 2
     * notification, 3 alarm) and the track position across the write-settings screen and the
     * permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Flags
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog (2) is meant to be on screen. It is saved so the dialog
     * content is filled again after recreation, and either dialog button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both playlist and service are available;
     * refreshPlaylistView or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Toggled by titleBlinker on every tick, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;

    // Track info dialog state
    String trackInfoTitle;
    /**
     * Filled by fillTrackInfo, shown by onPrepareDialog and saved in onSaveInstanceState; empty
     * strings hide the matching section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured on save and reapplied when the dialog is
     * prepared; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog (3) is up. It is parcelled on
     * save so the fetch restarts after recreation, and it is cleared once the info is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;

    // Colors (-536870913 is 0xDFFFFFFF)
    private int accentColor;
    /**
     * Despite its name this is the primary foreground color: the play, pause, prev and next icons,
     * the time and title texts, and the active shuffle or repeat indicator all use it.
     */
    private int shuffleColor = -536870913;
    /**
     * Secondary color for the shuffle and repeat indicators while their mode is off;
     * applyThemeColors derives it from the toolbar theme.
     */
    private int repeatColor = -536870913;

    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound only once
     * the connection arrives. onStart binds only when both are false, and onStop unbinds if either
     * is true, so a bind still in flight is also released.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is read only
     * on a fresh launch and reset to -1 as soon as it is consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which onContextItemSelected
     * acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareItemAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * One Toast is reused, so quick taps on the mode indicators replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread and used to post dialog changes from the
     * info-task callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static policy.
        return activityState.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603741_activity_title);
    }

    @Override
    protected final void applyColors(int accentColor, int textColor) {
        // Apply accent color (audio player panel background)
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }
        // Apply text color (audio player text/icons + repeat/shuffle indicators)
        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class loads its ads, the banner is placed into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603741_activity_title);

        // ViewStub for the audio player bar
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout rather
        // than taking the stub's id; the panel is hidden if inflation returns nothing.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle / repeat indicator buttons
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row list does not change the RecyclerView's size, so a change to the adapter
        // contents does not trigger a full layout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean gettingMetadata;
        // Restoring the dialog, status and refresh-menu state from a recreation; the keys match
        // onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            gettingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingMetadata;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted by recreation, which
            // counts as getting metadata and changes the load age used below.
            if (pendingTrackItem != null) {
                gettingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view; setTrackTitle also reassigns statusText
            // to the same value.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingMetadata = false;
        }

        // Check incoming intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so a recreation cannot start the same
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this branch either starts a load or builds the list
        // synchronously; when it is busy, its pending broadcast will deliver the playlist later.
        if (!Audio603741_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603741_track_types,
                    R.array.Audio603741_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Load the saved playlist; a day old at most unless track info is being restored
                long maxAge = (!showingTrackInfo && !gettingMetadata) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Build playlist directly from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603741/playlist_40";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio603741_track_files,
                        R.array.Audio603741_track_titles,
                        R.array.Audio603741_track_descriptions,
                        R.array.Audio603741_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation they keep their
            // restored values.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603741_track_types,
                        R.array.Audio603741_track_files);
            }
            // Keeps the refresh progress visible while the manager is still expanding; if the menu
            // item does not exist yet, the start is deferred.
            if (Audio603741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies a color to the player buttons, texts and indicators. -1 takes the color from the
     * toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 the primary color comes from the toolbar theme's text color; if no toolbar theme
        // is set, shuffleColor keeps its previous value. Any other value is used directly.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                shuffleColor = color;
            }
        } else {
            shuffleColor = color;
        }
        // repeatColor starts as the primary color and is replaced by
        // ThemeUtils.getSecondaryTextColor when a toolbar theme exists.
        repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), shuffleColor);
        }

        // Recolor audio player
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(shuffleColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(shuffleColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        // Recolor indicators
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(shuffleColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is read on every start, so a preference change made elsewhere takes effect
        // when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so that an onStop arriving before the connection still
            // unbinds.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START",
                    null, this, AudioService.class);
            // The start intent names the START action and carries player type 0.
            startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value; a failed bind leaves it false, so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio-related broadcasts
        if (audioServiceReceiver == null) {
            // One receiver takes the five service broadcasts. Adding the DEFAULT category to the
            // filter does not exclude broadcasts that carry no category.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone-related broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist-manager-related broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the bar from whatever service reference is held now; onServiceConnected redraws
        // it again once the binding completes.
        updateServiceState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expandable playlist follows the manager's stored status:
        // EXPANDED triggers a new expansion, and SAVED reloads the saved file if it is at most a
        // day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists. Capturing it lets
        // startRefreshAnimation attach the progress view, and a start deferred earlier runs now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sync shuffle submenu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Sync repeat submenu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat OFF and any unmatched mode check the off entry; the two other modes map
                // to their own entries.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to the same rows once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603741_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603741");
                handled = true;
                break;

            case R.id.goto_current_track: {
                // The go-to-current-track entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text priority: the service's now-playing text plus the current item's URL when
            // the service is prepared, then the playlist's current item, then NowPlayingFormatter
            // with selectedIndex. The no_track placeholder never counts as a title.
            case R.id.share:
                // Build and share current now-playing text
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        // Example: a now-playing text of "Song" and a URL give
                        // listening_to("Song") followed by a space and the URL; with no usable
                        // title the URL stands alone.
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            NowPlayingFormatter.format(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the return value comes from the base
            // class; the repeat entries count as handled only when a playlist exists.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Called when a track is selected in the RecyclerView
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio603741_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603741");
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play always hands the activity's playlist to the service, starts from position 0,
            // and plays the playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio603741_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603741");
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
            // Previous track
            if (isServicePlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next track
            if (isServicePlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            Playlist.RepeatMode current = getRepeatMode();
            switch (current) {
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Set up context menu for the long-pressed track
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; setAsSound rejects
            // that case again.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id, so -1 marks an item that did not come from
        // a track row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for
        // dialog 3 then starts the matching fetch.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch (groupId) {
            // Sound actions first need write-settings access; without it the system screen is
            // shown and onActivityResult resumes the request. With it, the storage permission step
            // follows. Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareItemAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // When the track has neither title nor URI, the text is empty and the
                            // NowPlayingFormatter fallback is used instead.
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    NowPlayingFormatter.format(this, selectedIndex)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download-and-play builds a PendingIntent that starts AudioService with the row's
            // index, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads the saved playlist, and passes it to the cache service to fire after the
            // download.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents whose intents differ only in extras and share a request
                        // code are treated as the same one, so distinct codes keep one download's
                        // intent from replacing another's.
                        int autoPlayCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603741_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        }
                        Intent startPlaylistManager = Audio603741_PlaylistManager.createLoadIntent(this,
                                "Audio603741_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), startPlaylistManager, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true, pendingIntent);
                            } else {
                                Intent dl = new Intent(
                                        "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dl.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                                dl.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                dl.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dl);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped silently.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(track.uri);
                        } else {
                            Intent dl = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dl.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                            dl.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(dl);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log a play event.
            case 14:
            case 15: // Play
                playTrack(position);
                logPlay = true;
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; autoplay is switched off first so the service does not move on to
            // another track.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind of the current track seeks the player to 0 and clears its saved progress; for
            // any other row only the saved progress in the cache is cleared. The rows are redrawn
            // only when something was reset.
            case 18: // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service or, failing that, as a DELETE intent; a null
            // track does nothing.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent delete = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (logPlay) {
            getEventName();
            getString(R.string.Audio603741_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603741");
        }
        return true;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates the UI to reflect the current AudioService state (seekbar, labels, buttons).
     */
    private void updateServiceState() {
        // The seek bar is looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist drives the bar; otherwise the bar is reset to a
            // disabled state with 0:00 and the no_track title.
            if (audioService != null && isServicePlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet, or when it is the no_track placeholder.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeStr;
                    // A position of -1 means the service has none, so the bar shows 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // progressUpdater is scheduled only while playing, and it keeps rescheduling
                    // itself every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
                        // Only touches from the user seek the player. Calls to setProgress from
                        // code also reach this method, but with fromUser false, so they cannot
                        // feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingCurrent()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows or hides the play and pause buttons in the audio player panel.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only if the caller asks for it and the service holds this
        // playlist; exactly one of play and pause stays visible.
        boolean isPlaying = showPause && isServicePlayingCurrent();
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
     * Builds the now-playing text string for a track.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Example: title "Song", artist "A", no album, year "1999" and a URL give "Song (A, 1999)
        // <url>". Without a title the URI alone is used and the details are dropped; a null track
        // gives "".
        String resultText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String firstDetail = track.artist;
                String secondDetail = track.album;
                String thirdDetail = track.year;
                boolean hasFirst = firstDetail != null && firstDetail.length() > 0;
                boolean hasSecond = secondDetail != null && secondDetail.length() > 0;
                boolean hasThird = thirdDetail != null && thirdDetail.length() > 0;
                if (hasFirst || hasSecond || hasThird) {
                    title = title + " (";
                    if (hasFirst) {
                        title = title + firstDetail;
                        if (hasSecond) {
                            title = title + ", " + secondDetail;
                        }
                        if (hasThird) {
                            title = title + ", " + thirdDetail;
                        }
                    } else if (hasSecond) {
                        title = title + secondDetail;
                        if (hasThird) {
                            title = title + ", " + thirdDetail;
                        }
                    } else if (hasThird) {
                        title = title + thirdDetail;
                    }
                    title = title + ")";
                }
                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
                resultText = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    resultText = track.uri;
                }
            }
        }
        // A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
        return resultText.length() > 0 ? getString(R.string.listening_to, resultText) : "";
    }

    /**
     * Stops the refresh progress of the refresh menu item.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the plain refresh icon; resetting the flag also
            // drops any start that was deferred.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Returns the display name of a sound type (1 ringtone, 2 notification sound, 4 alarm sound).
     */
    private String getSoundTypeName(int type) {
        // The values 1, 2 and 4 match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM, which onRequestPermissionsResult passes to setAsSound; any other value
        // throws IllegalArgumentException.
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                switch (type) {
                    case 1:
                        resId = R.string.ringtone;
                        break;
                    case 2:
                        resId = R.string.notification_sound;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
                }
                break;
        }
        return getString(resId);
    }

    /**
     * Sets the status text shown as the track title.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so the title survives into
        // onSaveInstanceState.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the current time display text.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time display text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of a track at the given index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist cursor moves first; the item is then read through the adapter at the
            // same index. Without a track or a service, only the cursor changes.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent, and the bar
            // redraw waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceState();
        }
    }

    /**
     * Shows a toast (for shuffle/repeat mode changes) with the given message.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Shows a confirm dialog with the given message; both buttons use the same listener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onPositive,
            DialogInterface.OnCancelListener onCancel) {
        // The shared listener tells the buttons apart by the which argument (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE); back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Whether the app may write system settings (always true before API 23).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so the version check also keeps the
        // call off older devices.
        return Build.VERSION.SDK_INT >= 23
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending request is stored before the dialog so that onActivityResult can resume it.
        // OK opens the system write-settings screen with request code 50; every other outcome
        // clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent startIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                startIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(startIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Requests storage permission (WRITE_EXTERNAL_STORAGE) and sets the track as ringtone,
     * notification or alarm sound once it is granted.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Stores the pending request, then takes one of three paths: a rationale dialog followed
        // by the permission request, a direct permission request, or, when already granted,
        // setting the sound at once. Request code 3 maps to alarm type 4.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio603741.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The permission result arrives in onRequestPermissionsResult under the same request
            // code 1 to 3.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts SetRingtoneService to set the track as ringtone / notification / alarm sound.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and a phone radio for ringtones. Each failure shows its own toast; only a passing item
        // reaches SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's folder and the sound type 1, 2
                    // or 4.
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /** Returns true if external storage is mounted. */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the shared preferences for the audio activities.
     */
    private SharedPreferences getPrefs() {
        // Mode preferences live in a named file; getPreferences, used for the list position, is a
        // separate per-activity file.
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the repeat mode from the preferences, the playlist, the service or the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when no preferences object is available; otherwise it
        // yields the stored mode, or OFF by default, so the playlist and service fallbacks apply
        // only in that case.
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

    /**
     * Retrieves the shuffle mode from the preferences, the playlist, the service or the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored mode, SEQUENTIAL by default, wins whenever
        // preferences exist.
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
     * Sets a new repeat mode on the service, playlist, UI indicator, and shared prefs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode is applied to the service, the playlist, the indicator and the preferences in
        // that order; commit writes synchronously, so the next getRepeatMode already reads it
        // back.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets a new shuffle mode on the service, playlist, UI indicator, and shared prefs.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Turning shuffle on reshuffles the local list at once; turning it off only changes the
        // mode field and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled unless hasSameOrder reports that it already
            // matches the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the repeat indicator icon and color to reflect the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
        // primary color, and ALL_TRACKS the repeat icon, which also ends in the primary color
        // because of the final color filter.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the shuffle indicator icon and color to reflect the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only recolors it to the primary color; SEQUENTIAL
        // resets the drawable and uses the secondary color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the effective modes; called after the service connects and
        // after a new playlist arrives.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Loads the repeat mode preference from SharedPreferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Loads the shuffle mode preference from SharedPreferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // As with the repeat mode, a stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Restores the RecyclerView scroll position from saved state.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved first-visible row, or row 0 if nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the RecyclerView scroll position and playlist state to SharedPreferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // A -1 from the layout manager, meaning no row is fully visible, is stored as 0. The
            // playlist's player state and current index are saved alongside the position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int itemIndex = (firstVisible == -1) ? 0 : firstVisible;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * Expands the playlist via the Audio603741_PlaylistManager service (used when user refreshes).
     */
    private void expandPlaylist() {
        // Places a playlist carrying the key, modes and owner in the manager's static slot, then
        // sends the resource array ids. The manager expands the list, saves it to the JSON file
        // and answers with PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio603741_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603741/playlist_40";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603741_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603741_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603741_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603741_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603741_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603741_playlist.json");
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Sets up the RecyclerView adapter with the current playlist and starts autoplay if requested.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once and afterwards only receives the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Play track if needed or start autoplay
        if (playlist != null && audioService != null) {
            // A track from the launch intent wins over autoPlayPending. It plays only if the
            // service is stopped, or paused on a different playlist, and is consumed either way.
            // Without a service both values stay for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts loading the saved playlist if it is not older than the given age.
     */
    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent loadIntent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.action.LOAD", null,
                this, Audio603741_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603741_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Saves the current playlist to persistent storage.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.action.SAVE", null,
                this, Audio603741_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603741_playlist.json");
        // The playlist is handed over through the manager's static slot before the service is
        // started, so the manager has it when it handles SAVE.
        Audio603741_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the refresh progress, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // The flag ends up true only when the start had to be deferred; onCreateOptionsMenu reads
        // it to start the progress later.
        refreshAnimating = startWhenReady;
    }

    /**
     * Hands the given playlist to the service, keeping the position of the track it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // At both call sites the playlist field already equals newPlaylist, so this
                // compares the service's playlist with the new content. If the content is equal,
                // the current index is left alone. If it differs and isSamePlaylist() is false, the
                // service keeps its own playlist.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at the item it is playing, that item
                    // is looked up in the new list, first as an item and then by URI. Example:
                    // service playing an item that sits at row 5 of the new list sets the new
                    // index to 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Progress bar update runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's queue once per second while playing; when playback stops it
            // stops rescheduling, and updateServiceState starts it again.
            if (audioService != null) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the label alternates
            // between visible and invisible while the timer runs.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void stopTitleBlink() {
        // Restores the label to visible after stopping, so a tick that hid it does not leave it
        // hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        // Resets the bar and the time label to zero, looking up the bar again if onStop dropped
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns true if the audio service exists and is playing the current playlist.
     */
    private boolean isServicePlayingCurrent() {
        // True whenever the service holds the same playlist as the activity, whatever its playback
        // state; playing, paused and stopped all count.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // Resolves the file name through the cache service's item path; without a bound cache
        // service, or with an empty name, the result is false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String info;
        // With metadata, the title gains two line breaks and the stream's song title, and a
        // five-line block shows online or offline status (status 0 is offline), listeners, peak,
        // maximum and bitrate. Artist, album and year are always cleared, so those dialog sections
        // are hidden.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle()
                    : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // Clearing the task and the pending item first means onSaveInstanceState no longer saves
        // an unfinished fetch. The dialog swap is posted so it runs as one step on the main
        // thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also discards the managed progress dialog, so the next request
                    // creates it afresh.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks if a given URI is not the one whose metadata page last failed.
     */
    private boolean isNewLastBadHtml(String uri) {
        // A null URI counts as not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // =========================================================================
    // Bound service connections
    // =========================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the bar is redrawn, the time blinks if the service is paused on this
            // playlist, the playlists are reconciled, pending autoplay runs, and the indicators
            // are redrawn.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateServiceState();

            // Blink the time while the service is paused
            if (audioService != null && isServicePlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Sync the service's playlist with the activity's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist equal to ours, the activity adopts the
                // service's object so both work on one instance. If the service has none, it gets
                // ours. A different non-empty playlist stays with the service unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start the pending track if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onStop or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared cache file, then merges this activity's own cache
            // file into it and deletes it.
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603741_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the cache connection.
            trackInfoHolder = null;
        }
    };

    // =========================================================================
    // Broadcast receivers
    // =========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist.
            if (!isServicePlayingCurrent()) return;

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlaybackState.
                // Preparing shows the pause button and resets time, Stopped clears a real title,
                // Playing redraws the bar, and Paused starts the blink. The rows are redrawn
                // afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped and a
                // real title is showing, the title is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through without action; only ERROR shows its message in the
                // title, and a null message changes nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // updateService is computed before the playlist is replaced, so it compares the
                // service with the previous list. Example: a service with no playlist gives true,
                // and the loaded list is handed to it after the sync.
                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getShuffleMode();
                Playlist loaded = Audio603741_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load, the playlist is written back to the file through the manager,
                    // and the bar and blink state follow the new list.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isServicePlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: expand it
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the manager saved the list itself
                // (SAVE_AFTER_EXPANDING), and the refresh progress is hidden here.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getShuffleMode();
                Playlist expanded = Audio603741_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAnimation();
            } else if (!"com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. Of the error statuses, only ERROR_EXPANDING
                // hides the refresh progress; valueOf throws if the status names no
                // PlaylistStatus.
                String status = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // =========================================================================
    // Dialogs: 2 shows the track info, 3 shows progress while it is fetched
    // =========================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is built once and inflates trackInfoView; dismissing it by OK or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress whose cancel stops
        // the fetch and discards the dialog.
        Dialog dialog;
        switch (id) {
            case 2: { // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress only has an effect while a task exists; once it
                        // is cancelled, showTrackInfo is not reached for it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
        // Runs on every showDialog, including the automatic re-show after recreation, so the
        // dialog content is rebuilt from the saved fields each time.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info: populate data
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows R.string.track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each section shows its heading, divider and text only when its string is
                // non-empty, and otherwise hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast metadata
                View scHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View scDivider = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null)
                        scHeading.setVisibility(View.VISIBLE);
                    if (scDivider != null)
                        scDivider.setVisibility(View.VISIBLE);
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null)
                        scHeading.setVisibility(View.GONE);
                    if (scDivider != null)
                        scDivider.setVisibility(View.GONE);
                    if (scText != null)
                        scText.setVisibility(View.GONE);
                }

                // Description
                View descHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descDivider = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descDivider != null)
                        descDivider.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the view's queue so the saved scroll offset is applied
                            // after this method returns and the dialog is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descDivider != null)
                        descDivider.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // Getting track info: launch the matching task
            final AudioItem item = pendingTrackItem;
            // A progress dialog re-shown without a pending item (for example after the fetch
            // finished) is removed in a posted step instead of from inside the prepare callback.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // Live stream: fetch the Shoutcast metadata unless it failed for this URI before
                if (isNewLastBadHtml(item.uri)) {
                    pendingTrackItem = item;
                    MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                        @Override
                        public void onLoaded(TrackMetadata result) {
                            if (result == null || result == TrackMetadata.empty()) {
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, result);
                        }
                    };
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    metadataTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            pendingTrackItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    // File tags are not shown: the dialog keeps the item's title and
                    // description.
                    showTrackInfo(item, null);
                }
            };
            // Asset tracks open an AssetFileDescriptor and read info from it; other tracks go to
            // FileInfoTask with their URI.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                metadataTask = assetTask;
                try {
                    String uri = item.uri;
                    if (playlist == null) {
                        throw new IOException("No playlist");
                    }
                    String folder = playlist.folder;
                    // The path is the folder plus the URI: folder "audio" with URI "a.mp3" gives
                    // "audio/a.mp3", while a null or empty folder gives just "a.mp3". Without a
                    // playlist, the same fallback as a failed open is used.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                fillTrackInfo(item, TrackMetadata.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            FileInfoTask fileTask = new FileInfoTask(listener);
            metadataTask = fileTask;
            fileTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. Its result code is not checked; canWrite
        // is asked again, and a pending request continues with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStoragePermissionAndSet and map to RingtoneManager's
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4). A denial sets nothing, and
        // the pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                // WRITE_EXTERNAL_STORAGE (ringtone)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // WRITE_EXTERNAL_STORAGE (notification sound)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // WRITE_EXTERNAL_STORAGE (alarm sound)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ---------------------------------------------------------------
    //  Lifecycle overrides
    // ---------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on each pause, so the next playlist refresh returns to the same
        // rows.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the restore code in onCreate. The scroll offset is read live from the open
        // dialog and saved only while it is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback cannot post dialog changes for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio603741_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending tasks
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister broadcasts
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

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
        // Blinking starts again from onServiceConnected after the next bind.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Checks the cache state of every playlist item against the files on disk and the
     * playback state of the service, and refreshes the list when something changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio603741 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean touched = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentIsService =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise the comparison uses AudioItem.empty().
                    AudioItem item = currentIsService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemId = audioItem.uri;
                        boolean itemIsCurrent = audioItem.isSameAs(item);

                        if (activity.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                            // Downloaded items whose file is gone
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    touched = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                }
                                touched = true;
                            }

                            // Restart queued downloads, stop stale playing states
                            CacheItem.CacheState state = cacheItem.state;
                            if (queueEnabled
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!currentIsService || !itemIsCurrent)) {
                                activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                touched = true;
                            }
                        }

                        // Update the item the service is playing
                        if (currentIsService && itemIsCurrent) {
                            CacheItem.CacheState nextState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    nextState = CacheItem.CacheState.STREAMING;
                                } else {
                                    nextState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // cache state.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                nextState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(itemId, nextState);
                            touched = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemId = audioItem.uri;
                        if (!activity.audioCacheService.hasItem(itemId)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                        if (cacheItem.cached) {
                            if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(itemId, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(itemId, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                            }
                        }
                        touched = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return touched;
        }

        @Override
        protected void onPostExecute(Boolean touched) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && touched && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
