/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks which tracks are downloaded or playing. The playlist is either built at
 * once from resource arrays in onCreate, or loaded and expanded in the background by
 * Audio603746_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the two must stay paired. Playback
 * updates from the service reach the seek bar, time labels, title and play/pause buttons through
 * AudioServiceReceiver and updatePlaybackUi. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and read back on every query, and context menu actions lead to track info
 * dialogs, downloads, or a settings-and-storage permission chain that ends in SetRingtoneService.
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
 * Receives clicks from the transport buttons and row clicks and context-menu requests from
 * PlaylistAdapter; each callback reads the shared playlist and audioService fields, either of
 * which can still be null while loading or binding.
 */
public class Audio603746 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set up in onCreate and used by the other methods without a null check, so the layout must
     * contain the recycler id.
     */
    protected RecyclerView recyclerView;
    /**
     * Gives the first fully visible row to saveListPosition and restores it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Changed only by applyColors when it gets a color other than -1, and then painted onto the
     * music_controls container.
     */
    private int backgroundColor;
    /**
     * Holds this starting value only until applyThemeColors runs at the end of onCreate, which
     * sets it from the toolbar theme or from a passed color.
     */
    private int accentColor = 0xDfffffff;
    /**
     * Dimmer tint for the shuffle and repeat indicators when off; equals accentColor unless the
     * toolbar theme supplies a secondary text color.
     */
    private int inactiveColor = 0xDfffffff;

    /**
     * Local broadcast manager; all three receivers are registered on it in onStart and removed
     * from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private Audio603746.AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect; serviceBinding covers the
     * gap after bindService is called so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so it is already true before the connection callback sets
     * cacheService.
     */
    private boolean cacheBound;

    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so a pass cannot outlive the bindings it reads through the
     * activity.
     */
    private Audio603746.CacheSyncTask cacheTask;
    /**
     * Starts at -1 and is passed to NowPlayingFormatter.format when no better share text can be
     * built.
     */
    int selectedIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays need the playlist manager to expand them rather than being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the service connects or the playlist view refreshes;
     * onCreate resets it to false.
     */
    private boolean expandPending;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped on each titleBlinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel handlers clear
     * it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, read in onSaveInstanceState and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and saved in the bundle, so dialog 2 can
     * refill its sections after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); set before
     * showDialog(3) and cleared by showTrackInfo or a cancel.
     */
    AudioItem pendingItem;
    /**
     * Running fetch started in onPrepareDialog; the progress dialog's cancel handler and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null, so reopening info for the
     * same stream skips the fetch; volatile because background callbacks write it.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved in the
     * bundle and compared with the no_track string in several places.
     */
    private String statusText;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and list position held while the permission
     * dialogs and system screens are in progress; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingTask;
    /**
     * Created once and reused by showToast, so a new message replaces the visible one instead of
     * adding another toast to the queue.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; background fetch callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent, read only on a fresh start; it is played once the
     * service and playlist are both ready and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean ready = true;
    /**
     * Static, so the ad policy is shared by every instance of this activity.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * These flags choose which context-menu and share options are offered; each handler checks its
     * flag again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Display rotation recorded in onCreate; -1 if no display was returned.
     */
    private int rotationValue = -1;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared ad policy with the fixed "none" argument whether ads appear in this
        // activity.
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603746_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Lets the base class load its ads first, then places a banner in this layout's
        // contentAdLayout.
        super.loadAds();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected final void applyColors(int color, int textColor) {
        // -1 means keep the current background; the text color is always passed on, and
        // applyThemeColors also treats -1 as "resolve from the theme".
        if (color != -1) {
            backgroundColor = color;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, restores saved state, chooses how the playlist is obtained, and
        // applies colors; services and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603746_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControls.setInflatedId(View.NO_ID);
            // Inflates the controls before the play, pause and other buttons are looked up below,
            // since findViewById cannot find them while they are still in the stub.
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Reuses a button already found, and otherwise looks it up; updatePlayPauseButtons uses
        // the same lazy lookup later.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The code assumes this view exists, and setHasFixedSize tells RecyclerView that adapter
        // changes do not resize it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field: the field keeps only the saved dialog flag, while the
        // local also becomes true when an info fetch was in progress, and both feed the maxAge
        // choice below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // Puts the saved title back on screen at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only when there is no saved state, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so only flags are set below; otherwise this activity starts the work.
        if (!Audio603746_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603746_track_types, R.array.Audio603746_track_files);
            if (!playlistExpandable) {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603746/playlist_43";
                expander = expander.addTracks(this, R.array.Audio603746_track_files, R.array.Audio603746_track_titles, R.array.Audio603746_track_descriptions, R.array.Audio603746_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
            else {
                needRefreshAction = true;
                // Worked value: with no info dialog open or pending, maxAge is 1000*60*60*24 =
                // 86,400,000 ms (24 hours); otherwise 0 is passed to loadPlaylist.
                boolean emptyPlaylist = (!this.showingTrackInfo && !showingTrackInfo);
                long maxAge = emptyPlaylist ? (long)(1000 * 60 * 60 * 24) : 0;

                loadPlaylist(maxAge);
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed so the refresh item appears;
            // after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603746_track_types, R.array.Audio603746_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603746_PlaylistManager.isExpanding(this)) {
                // Puts the progress spinner on the refresh item, or marks it to start when the
                // menu is built, because an expansion is already running.
                stopBlinking();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the scroll position and playlist state to preferences each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back from stopped, an expanded playlist is expanded again and a saved one is
        // reloaded with a 24-hour maxAge (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio603746_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((long)(1000 * 60 * 60 * 24));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so onCreate reads null as "no fetch in progress".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is open; otherwise the
        // last stored value is written.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so stopBlinking and stopProgress can swap its action view; a
        // spinner asked for before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopBlinking();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu with the same inflater.
        return super.createOptionsMenu(mi, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Anything other than SEQUENTIAL checks the "on" entry, so the submenu mirrors the mode
        // stored in preferences.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int modeId = (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int modeId;
                // ONE_TRACK and ALL_TRACKS map to their own entries; any other mode checks "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                }

                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hit = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, because refreshPlaylistView restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                hit = true;

                getEventName();
                getString(R.string.Audio603746_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603746");

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hit = true;
                break;
            // The shuffle entries leave hit false, so the item is also passed to the base class
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu apply only when a playlist exists, and no toast is
                // shown because the message is null.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hit = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hit = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hit = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping sends the service's stop action as a start command, which reaches
                    // the service even if it is not bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                hit = true;
                break;
            case R.id.share:
                String text = "";

                // Text is built from the service when it is prepared, then from the playlist's
                // current item, then from the formatter fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Skips the no_track placeholder; for example, a now-playing text "Song A" and
                    // a remote item give the listening_to text for "Song A", a space, and the
                    // item's URI.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Both sources gave nothing, so the fallback text uses selectedIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                hit = true;
                break;
            default:
                break;
        }

        // Unhandled items, and the shuffle entries, fall through to the base class.
        return hit || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type may have changed in preferences while stopped, so it is read at every
        // start.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection callback does not
            // bind again.
            serviceBinding = true;
            Intent appIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START",
                    null, this, AudioService.class);
            appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the binding intent.
            bindService(appIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Remembers whether binding was accepted so onStop unbinds only what was bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so each start/stop cycle registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio603746.AudioServiceReceiver();
            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever is known now; before the service connects this shows
        // the idle state, and onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio603746_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the bindings are dropped so the task does not keep working against a
        // released cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound while it is still pending too, because bindService was already
        // called for it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared view references are looked up again on next use; a null seekBar also stops
        // progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;
        stopProgress();
        stopBlinkingTimer();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback does not post dialog work after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Dropped here; onStop has already unbound the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                // The extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on any other string or on null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Stopped: {
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (Audio603746.this.seekBar == null) {
                            Audio603746.this.seekBar = findViewById(R.id.seekbar);
                        }

                        if (Audio603746.this.seekBar != null) {
                            Audio603746.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTimer();

                        // A real track title is blanked when playback stops; the no_track
                        // placeholder is left as it is.
                        if (Audio603746.this.statusText != null &&
                                !Audio603746.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, and stops any blinking from an
                        // earlier pause.
                        updatePlayPauseButtons(true);
                        stopBlinkingTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinkingTimer();
                        break;
                    }
                    // While paused the current-time label blinks; Playing, Preparing and Stopped
                    // stop the blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so the row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the service's getDuration, which
                    // updatePlaybackUi sets as the seek bar maximum.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                String statusText = "";

                // Empty text becomes the no_track placeholder; a real title that arrives while the
                // service is stopped is blanked if a real title is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    statusText = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio603746.this.statusText != null && !Audio603746.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }

                setTrackTitle(statusText);

                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {

                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // An error text from the service is shown in the title line in place of the track
                // name.
                String errNumText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");

                if (errNumText != null) {
                    setTrackTitle(errNumText);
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
     * Matches the cache service's records for each playlist item with the files on disk and with
     * the service's playback state; doInBackground returns a Boolean telling onPostExecute whether
     * to redraw. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603746 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;

            // With no playlist or no cache service nothing is checked, and false is returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist == null) {
                    return changed;
                }
                AudioCacheService cacheService = activity.cacheService;
                return changed;
            }
            else {
                // The exists checks below can only be true when isCacheEnabled() returns true.
                // When it returns false, every cached record is cleared and every DOWNLOADED one
                // is reset to NONE.
                boolean cacheOnWifiOnly = CacheSettings.isCacheEnabled();
                boolean autodelete = CacheSettings.isAutoDownloadEnabled();

                // With the audio service present, playback states are updated as well as file
                // flags; without it, the second branch checks files only.
                if (activity.audioService != null) {
                    AudioItem nullItem;
                    // When the service plays a different playlist, an empty item is used for
                    // matching, so no row counts as the current one.
                    Boolean isPlaylistEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaylistEqual) {
                        nullItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        nullItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    changed = false;

                    // Checks isCancelled on every step, so a cancel from onStop ends the loop
                    // early with whatever changed is at that point.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(nullItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached whose file cannot be confirmed loses its
                                // cached flag.
                                if (cacheItem.cached) {
                                    boolean exists = (cacheOnWifiOnly && activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cacheOnWifiOnly && activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is handed to downloadWithDefaults only when
                                // isAutoDownloadEnabled() is true and the item is remote and not a
                                // live stream.
                                if (autodelete && state == CacheItem.CacheState.QUEUED) {
                                    boolean autoPlay = false;

                                    if (item.isDownloadable()) {
                                        boolean isLive = item.type.isLiveStream();
                                        autoPlay = !isLive;
                                    }

                                    if (autoPlay) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean moved = !isPlaylistEqual || !same;
                                    if (moved) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs even for URIs without a cache record: the service's current
                            // item is marked STREAMING, PLAYING or PAUSED from the live service
                            // state.
                            if (isPlaylistEqual && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    return changed;
                }
                else {
                    // Without the audio service only the cached flag and DOWNLOADED records are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        boolean exists = (cacheOnWifiOnly && activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                        if (!exists) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean exists = (cacheOnWifiOnly && activity.cacheService != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                            if (exists) {
                                                activity.cacheService.setItemFlag(uri, true);
                                            }
                                            else {
                                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                            }
                        }
                    }

                    return changed;
                }
            }
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // doInBackground always returns a non-null Boolean, so the unboxing in the condition
            // always has a value.
            Boolean changedResult = (Boolean) changed;

            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Adopts the bound service, brings the controls up to date, shares a playlist instance with
     * the service, and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from a reference held by the binder; the null checks below cover
            // an empty result.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service already paused on this playlist makes the time label blink straight away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has a non-empty playlist: if it is the same playlist its instance
                // replaces ours, so both share one current index and mode; if it is another
                // playlist the service keeps it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it is given ours without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An intent autoplay request wins over expandPending, and both are cleared so the
                // track plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                }
                else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // Redraws the indicators now that getShuffleMode and getRepeatMode can fall back to
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The switch runs before the merge, so the merge finds audio_cache.dat already
            // current.
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603746_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is cleared together with the binding flag.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * True only for a non-null URI that differs from the last failed one; for example, with
     * lastBadHtml equal to "a", "a" gives false and "b" gives true.
     */
    private boolean isNewLastBadHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * statusText is stored before the view lookup, so saved state and later comparisons see the
     * text even when the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist goes to the manager through its static holder, not as an extra; the intent
     * carries only the file name to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.SAVE",
                null, this, Audio603746_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603746_playlist.json");
        Audio603746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and for ringtones a phone service. The first failing check shows a toast; if all
     * pass, the item, folder and type go to SetRingtoneService.
     */
    private void setMediaAs(int position, int type) {
        if (showExternalStorage()) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingIntent = new Intent(this, SetRingtoneService.class);
                setRingIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                setRingIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingIntent);
                return;
            }
        }

        // Reached only when external storage is not mounted; every other path returns earlier.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so callers must map menu groups first.
     */
    private String getMediaTypeName(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service, then sends the play action with the
            // playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent appIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                startService(appIntent);

                getEventName();
                getString(R.string.Audio603746_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603746");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent appIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(appIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent appIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(appIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent appIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(appIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent appIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(appIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, and the toast text confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row no longer bound to an item, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio603746_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603746");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with a phone service.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu; -1 marks an item that is
        // not for this list.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 4 shares the row's description, or the formatter fallback when describeTrack
            // returns an empty string.
            case 4:
                if (showShareMenu) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            String text = describeTrack(playItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Groups 3, 2 and 1 go to the storage permission step when system settings can be
            // written; otherwise to the write-settings screen, whose result resumes the chain.
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Group 11 downloads a remote, non-live track and plays it afterwards: a play intent
            // for this row is wrapped in a PendingIntent that the cache service fires after the
            // download.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null &&
                            playItem.isDownloadable()) {
                            boolean validUri = !playItem.type.isLiveStream();
                            if (validUri) {
                                // Each PendingIntent takes its own code from RequestCodes.next(),
                                // one for the autoplay intent and one for the playlist load
                                // intent.
                                int autoPlayCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String itemTitle = playItem.title;

                                Intent appIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                        null, this, AudioService.class);
                                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603746_PlaylistManager.getActionPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    appIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", itemTitle);
                                }

                                // The playlist manager's load intent travels with the play intent,
                                // so the saved playlist can be loaded when playback starts.
                                Intent playlistManagerIntent = Audio603746_PlaylistManager.createLoadIntent(this, "Audio603746_playlist.json");
                                appIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, appIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested with a DOWNLOAD start command.
                                    if (cacheService != null) {
                                        cacheService.downloadItem(playItem.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", playItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getString(R.string.Audio603746_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603746");
                            }
                    }
                }
                break;

            // Group 12 queues a plain download for remote, non-live tracks without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithDefaults(playItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download only through a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getString(R.string.Audio603746_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603746");
                break;

            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Group 18 resets a track to its start: the current track is sought to 0 and its
                // saved progress cleared; any other track has only its saved progress cleared, and
                // only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file through the bound service, or with a DELETE start
            // command.
            case 19:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(playItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", playItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 6:
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingItem to start the fetch.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        pendingItem = playItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including ones whose checks failed, reports the item as consumed.
        return true;
    }

    /**
     * The expander here has no tracks: it carries only the key, modes and owner. The manager fills
     * it from the four resource arrays passed as ids and saves it to the JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio603746_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603746/playlist_43";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603746_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603746_track_files);
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603746_track_titles);
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603746_track_descriptions);
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603746_track_types);
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603746_playlist.json");
        expand.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // Starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        stopBlinking();
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // May run on a fetch task's thread, so fields are cleared here and all dialog work is
        // posted to the main thread.
        pendingItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                  removeDialog(3);
                                  // Compares by identity with TrackMetadata.empty(), so only null
                                  // or that instance gives the plain title without listener
                                  // statistics.
                                  if (metadata == null || metadata == TrackMetadata.empty()) {
                                      trackInfoTitle = item.title;
                                      trackInfoShoutcast = "";
                                  } else {
                                      String br = System.getProperty("line.separator");
                                      if (metadata.getSongTitle().length() > 0) {
                                          // For example, a song title "Live Set" gives the item
                                          // title, two line separators, then "Live Set".
                                          trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                                      }
                                      else {
                                          trackInfoTitle = item.title;
                                      }
                                      // A non-zero status is shown as online, followed by listener
                                      // counts, peak, maximum and bitrate on separate lines.
                                      trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                              R.string.metadata_status_offline) + br +
                                              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                                              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                              getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                              getString(R.string.metadata_bitrate, metadata.bitrate);
                                  }
                                  trackInfoArtist = "";
                                  trackInfoAlbum = "";
                                  trackInfoYear = "";
                                  trackInfoDescription = item.description;
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  // Shown only after every text field is set, because
                                  // onPrepareDialog reads them to fill the sections.
                                  showDialog(2);
                                  isNewLastBadHtml(item.uri);
                              }
            });
        }
    }

    /**
     * Id 3 is a cancelable progress dialog whose cancel stops the fetch; id 2 is the info dialog,
     * whose inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; clearing pendingItem keeps a later
                        // showTrackInfo call from being expected.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog.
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

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Refills the dialog every time it is shown, since the dialog instance is reused while
            // its text fields change.
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        t.setText(trackInfoTitle);
                    }
                }

                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section hides or shows its heading, divider and text together,
                // depending on whether its string is non-empty.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null ||
                        trackInfoDescription.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset applies after the new text is laid out;
                            // scrolling before layout would be clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Chooses a fetch by item kind: stream metadata for live streams, asset info for
            // bundled files, and file info otherwise.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that failed last time skips the network fetch and shows the plain
                    // title directly.
                    if (isNewLastBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback metadataCallback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onLoaded(TrackMetadata result) {
                                // A null result records the URI as bad, so the next request for
                                // this stream skips the fetch.
                                boolean success = result != null;
                                if (success) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, result);
                                } else {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        infoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                else {
                    pendingItem = item;
                    TrackInfoListener fileInfoCallback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            boolean success = result != null;
                            // The file or asset result only updates lastBadHtml; the dialog is
                            // always shown with empty metadata.
                            lastBadHtml = success ? null : item.uri;
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // Assets live under the playlist folder when one is set; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                    infoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] { item.uri });
                    return;
                }
            }
            else if (handler != null) {
                // No pending item, for example after recreation, so the progress dialog is removed
                // without fetching.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The permission request code equals the menu group (1 to 3), so onRequestPermissionsResult
     * can map it back to a ringtone type.
     */
    private void requestStoragePermissionThenSet(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialogInterface,
                            final int which) {
                        switch (which) {
                            // Only the positive button asks the system; negative, any other button
                            // and cancel all clear the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio603746.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            final DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // menu group 1/2/3 maps to ringtone, notification and alarm types
            switch (type) {
                // Permission is already granted, so the media is set at once and the pending
                // request is cleared.
                case 1:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult resumes from the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    final DialogInterface dialogInterface,
                    final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final String pkg = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(pkg);
                        String schemeSpecificPart = "package:" + "com.mivorio.dev528355.app506243";
                        Uri uri = Uri.parse(schemeSpecificPart);
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }

                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void applyThemeColors(int controlsColor) {
        // -1 takes the accent from the toolbar theme's text color; any other value is used as it
        // is.
        if (controlsColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int limitColor = ThemeUtils.getTextColor((ThemeUtils.wrapTheme(this, themeId)));
                accentColor = limitColor;
            }
        } else {
            accentColor = controlsColor;
        }

        // The off-state tint equals the accent unless the toolbar theme resolves a secondary text
        // color.
        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        // Tints the transport buttons and time labels with the accent, and the shuffle and repeat
        // indicators with the dimmer color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Takes the spinner off the refresh item and clears the deferred flag so onCreateOptionsMenu
     * does not start it again.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the progress layout on the refresh item if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void stopBlinking() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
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

    /**
     * Applies playlist manager results: installs loaded or expanded playlists, keeps the user's
     * modes, and stops the spinner on expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as the old field.
                boolean inSync = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the swap so the new playlist keeps the user's stored modes
                // instead of those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio603746_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying current modes, is written back to the JSON
                    // file.
                    savePlaylist();

                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion from the resource arrays is
                // started.
                expandPlaylist();

                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inSync = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio603746_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was delivered, so the spinner always stops after an
                // expansion broadcast.
                stopProgress();

                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }

            if ("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);

                    switch (status) {
                        case ERROR_EXPANDING:

                            stopProgress();

                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist first, so the isIdentical check below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // checkConsistency() is called right before the isIdentical check. Keep the two
                // calls together and in this order.
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // The service is playing a different playlist, so the method returns without
                    // handing it over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service's index no longer matches its current item, the item is found
                    // in the new list by identity, then by URI. For example, an item at index 4 in
                    // the old list that moved to 2 makes the new list current at 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and then reuses it with the new playlist, restores the scroll
     * position, and plays any pending autoplay track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603746));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so an active session is not interrupted; the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (expandPending) {
                boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so there is nothing to reset.
                return;
            }

            expandPending = false;
        }
    }

    private void playTrack(int position) {
        PlaylistAdapter adapter = null;
        AudioItem item = null;

        if (playlist != null) {
            // The index is set even when the adapter or service is missing, so the selection moves
            // regardless.
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside its list gives nothing to play.
        item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent appIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            appIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);

            startService(appIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // Binding again reuses the play intent; otherwise the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(appIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * maxAge travels with the load request to the playlist manager, with the file name shared by
     * savePlaylist and expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app506243.Audio603746.PlaylistManager.action.LOAD",
                null, this, Audio603746_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603746_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private String describeTrack(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Adds the parts that are present in brackets; for example, title "T", artist "A"
                // and year "Y" give "T (A, Y)", and album "B" alone gives "T (B)".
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;

                // A remote item also gets its URI after a space.
                if (item.hasUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used, and an empty URI leaves the result empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    info = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    private static boolean showExternalStorage() {
        // Storage counts as available only in the MEDIA_MOUNTED state; read-only mounts do not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE blocks
        // ringtones.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Before Android M the manifest grant is enough, so true is returned; from M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Back from the write-settings screen: if permission was granted and a request is
            // still pending, the storage step continues; otherwise the request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermissionThenSet(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Request codes 1 to 3 match the types used in requestStoragePermissionThenSet; the stored
        // position is used, and the pending values are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Saves the first fully visible row, or 0 when none is fully visible (-1), in this
        // activity's own preferences rather than the getPrefs file.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == -1) {
            firstPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                // Defaults to row 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only the SHUFFLE mode reorders the list; switching to SEQUENTIAL keeps the
                // current order.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from ours, so a shared
            // instance is not shuffled twice and both keep one order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key that loadShuffleMode reads, so getShuffleMode returns this
                // mode from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service gets the new mode directly so a running session follows it at once.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns null only when preferences are unavailable; a missing key gives OFF, and a stored
     * name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            loadedMode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return loadedMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            loadedMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return loadedMode;
    }

    /**
     * OFF uses the plain icon with the dim tint, ONE_TRACK the single-track icon, and the other
     * modes the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = accentColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = accentColor;

            // SHUFFLE keeps the current drawable and only takes the accent tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored preferences come first; the playlist, then the service, then OFF are used only
        // when preferences could not be opened.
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist counts as the same playlist as this
        // activity's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Looked up again each time, since onStop clears the field.
        Audio603746.this.seekBar = (SeekBar) Audio603746.this.findViewById(R.id.seekbar);

        if (Audio603746.this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                Audio603746.this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    Audio603746.this.seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when none is shown or it is the placeholder, so a
                    // streamed now-playing text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text = "";
                    // -1 means no position is known, shown as "0:00".
                    if (position != -1) {
                        Audio603746.this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        Audio603746.this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    text = "";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        text = TimeFormatter.format(totalDuration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; progressUpdater
                        // then reschedules itself.
                        Audio603746.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    Audio603746.this.seekBar.setProgress(0);
                }

                // Seeks only on user drags, and only when the service plays this playlist; the
                // label follows the thumb in either case.
                Audio603746.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Not playing this playlist: controls are reset, the no_track placeholder is
                // shown, and the rows are redrawn.
                Audio603746.this.seekBar.setEnabled(false);
                Audio603746.this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinkingTimer();

                RecyclerView.Adapter adapter = Audio603746.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and it plays this activity's
        // playlist; otherwise play shows.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinkingTimer() {
        // Does nothing until the current-time view has been looked up, and always leaves the label
        // visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the toast is created once with empty text and then
        // reused.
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
     * Each tick alternates the current-time label between visible and invisible, used while
     * paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops looping once the service or seek bar is gone, or when playback is no longer
            // playing; otherwise runs again after 1000 ms.
            if (audioService != null && Audio603746.this.seekBar != null) {
                int progress = audioService.getPosition();
                String timeText = "";

                if (progress != -1) {
                    Audio603746.this.seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                } else {
                    Audio603746.this.seekBar.setProgress(progress);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    Audio603746.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
