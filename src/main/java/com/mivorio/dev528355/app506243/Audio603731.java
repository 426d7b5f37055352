/*
 * Shows a playlist screen that drives a separately running audio service and mirrors its state in
 * a seek bar, time labels, title and play/pause buttons. The playlist is either built at once from
 * resource arrays or requested from the playlist manager service, whose LOADED, NOT_LOADED,
 * EXPANDED and ERROR broadcasts arrive at PlaylistManagerReceiver and replace the shared playlist
 * field. onStart binds the audio and cache services and registers three local receivers; onStop
 * saves, unbinds and unregisters them, so every service call must tolerate a null service. Shuffle
 * and repeat choices live in a private preferences file and are pushed to both this list and the
 * service's list. Row context menus lead to ringtone setting through storage and write-settings
 * permission flows, sharing, a track info dialog fed by background fetch tasks, and cache
 * downloads.
 */
package com.mivorio.dev528355.app506243;

import android.Manifest;
import android.app.Activity;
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

import java.io.IOException;

/**
 * Acts as its own button click listener and as the adapter's row click and row context menu
 * listener, so the adapter built in updateAdapter receives this instance for all three roles.
 */
public class Audio603731 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
    * ---------------------------------
    * Constants
    * ---------------------------------
    */

    private static final long CIRCA_24_HOURS = 60 * 60 * 24 * 1000;
    /**
     * Passed as the max age to loadPlaylist while track info is shown or being fetched; otherwise
     * CIRCA_24_HOURS is used, which works out to 60 * 60 * 24 * 1000 = 86,400,000 milliseconds.
     */
    private static final long NO_DELAY = 0;
    /**
     * Delay in milliseconds between progressUpdater runs; the runnable reposts itself only while
     * the service reports playing.
     */
    private static final int SEEK_INTERVAL = 1000;
    /**
     * File name handed to the playlist manager on every load, save and expand request, and to
     * createLoadIntent for the download-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio603731_playlist.json";
    /**
     * Compared with Environment.getExternalStorageState() in isStorageMounted; the platform
     * reports this value when external storage is mounted read-write.
     */
    private static final String AUDIO_MAC_TYPE = "mounted";
    /**
     * Request codes 1 to 3 name the sound type being set. The same value is passed to
     * requestPermissions, kept in pendingRequestCode, and mapped back to a RingtoneManager type in
     * setSoundWithStorageCheck and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound request if the grant now holds.
     */
    private static final int REQUEST_PERMISSIONS_FOR_SETTINGS = 50;
    /**
     * Dialog ids given to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
     * for each id.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Lowercased by eventName into "audio_event".
     */
    private static final String ACTIVITY_NAME         = "Audio";

    /**
     * Name of the private preferences file holding the repeat and shuffle choices; it is shared by
     * every instance of this screen, unlike getPreferences, which holds the scroll position.
     */
    private static final String STORAGE_SAVED_INSTANCE_FILE="com.mivorio.dev528355.app506243.AudioActivity";
    private static final String STORAGE_SAVED_INSTANCE_REPEAT_MODE="REPEAT_MODE";
    private static final String STORAGE_SAVED_INSTANCE_SHUFFLE_MODE="PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences written by saveScrollPosition; only SAVED_LIST_INDEX
     * is read back, by restoreScrollPosition.
     */
    private static final String SAVED_PLAYLIST_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_LIST_INDEX = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate so the track info dialog,
     * the pending fetch, the status text and the refresh state survive recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /*
    * ---------------------------------
    * Variables saved in bundle
    * ---------------------------------
    */

    boolean showingTrackInfo = false;
    /**
     * Texts shown by setTrackInfoText; they are filled by showTrackInfo or the TrackInfoListener
     * callback in onPrepareDialog, and an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied by a
     * post in setTrackInfoText; fresh info resets it to 0.
     */
    int trackInfoScrollY = 0;
    /**
     * Item whose info is being fetched; set before showing the progress dialog, read by
     * onPrepareDialog, and parcelled into the bundle so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem = null;
    /**
     * Background fetch currently running for the progress dialog; the dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask = null;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNewHtml compares
     * against it so the same stream is not fetched again. It is written from a fetch callback and
     * read on the UI thread, hence volatile.
     */
    volatile String lastBadHtml = null;

    /**
     * Whether the resource arrays describe an expandable playlist; it decides between loading and
     * building in onCreate, saving in onStop and re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service are present;
     * onServiceConnected and updateAdapter consume it and clear it.
     */
    private boolean autoPlayFirst;
    /**
     * Passed to NowPlayingFormatter.format to build the fallback share text when no item
     * description is available.
     */
    int selectedIndex = -1;
    /**
     * retaining is set by onRetainCustomNonConfigurationInstance and cleared in onPause;
     * needRefresh decides whether the refresh menu item is kept and is saved in the bundle.
     */
    private boolean retaining, needRefresh;
    /**
     * Remembers that a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing, so saved state
     * and the no_track comparisons reflect what should be shown.
     */
    private String statusText;

    /*
    * ---------------------------------
    * UI controls
    * ---------------------------------
    */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item with needRefresh set;
     * startRefreshAnimation falls back to a pending flag while it is null.
     */
    private MenuItem refreshItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showToast so rapid shuffle or repeat toggles replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used to register the three receivers in onStart and unregister them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by
     * setTrackInfoText and onSaveInstanceState.
     */
    private View trackInfoView;

    /*
    * ---------------------------------
    * Visual state
    * ---------------------------------
    */

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type and track the user chose while
     * permission dialogs or the settings screen are open; -1 in either field means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced by applyThemeColors in onCreate and by applyColors.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor by applyThemeColors; it tints the shuffle and repeat icons in
     * their off state.
     */
    private int secondaryColor = -536870913;
    /**
     * Set by applyColors when it receives a background other than -1, and applied to the music
     * controls bar.
     */
    private int backgroundColor;
    /**
     * Flipped on each blinker run, so consecutive runs alternate the current time label between
     * visible and invisible.
     */
    private boolean blinkOn = false;

    /*
    * ---------------------------------
    * Audio service
    * ---------------------------------
    */

    private AudioService audioService;
    /**
     * Bound cache service, or null while unbound; every cache action checks it and falls back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart so repeated onStart calls do not bind again
     * while a connection is pending; the connection callbacks and onStop update it.
     */
    private boolean cacheConnected;
    /**
     * Cache state sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingRequest;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound reflects a live connection; bindRequested marks that bindService was already
     * called, so onStart and playTrack do not bind twice before the callback arrives. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Flags that decide which context menu entries are offered; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it can touch dialogs
     * and views from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start;
     * onServiceConnected or updateAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so the same ad policy object serves every instance; shouldShowAds queries it.
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

    /*
    * ---------------------------------
    * Service callbacks and timers
    * ---------------------------------
    */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null, the later null
            // checks skip all playlist syncing and updateControls resets the controls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync so the controls reflect the service's state even when
            // no playlist has arrived yet.
            updateControls();

            if (audioService != null) {
                // A service already paused on this list resumes the blinking time display that the
                // Paused broadcast would normally start.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // If the service holds a non-empty list that isSamePlaylist with this one, this screen
            // adopts the service's instance so both share its current index and order; if the
            // service has no list or an empty one, this screen's list is handed over. A service
            // busy with a different non-empty list is left alone. Start position 0 and autoplay
            // off keep the service from starting by itself.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The explicit track from the launching intent wins over autoPlayFirst; both are
                // cleared after one play so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, not the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;

            // Makes the shared "audio_cache.dat" the current cache and hands this screen's own
            // cache file to mergeAndDeleteCache.
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603731_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // A disconnect drops any pending track info loader along with the connection flag.
            pendingRequest = null;
        }
    };

    // Toggles the current time display on and off while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may not be inflated yet or may have been looked up only after the blinker
            // started.
            if (currentTimeView == null)
                return;

            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // A position of -1 means the service has no position; the time label then shows 0:00.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // Reposting only while playing lets the loop end by itself on pause or stop;
            // updateControls and the Playing broadcast start it again.
            if (audioService.isPlaying()) seekBar.postDelayed(this, SEEK_INTERVAL);
        }
    };

    /**
     * Shows the progress spinner as the refresh item's action view. When the options menu is not
     * built yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request, so a menu built later does not start
     * it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    /*
    * ---------------------------------
    * UI-interaction helpers
    * ---------------------------------
    */

    private void updateControls() {
        // The seek bar is looked up again on each call because onStop nulls the cached reference;
        // without a seek bar nothing else here is updated, buttons included.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Controls are live only while the service plays this screen's list; otherwise the else
        // branch resets everything to the no-track state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's max is the duration and its progress the position, so both stay in
                // whatever unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached yet, no status text
                // exists, or it shows no_track; playTrack nulls titleView to force this refresh
                // after a new track starts, while an error message otherwise stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                // Starts the progress loop; progressUpdater keeps reposting itself while playback
                // continues.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, SEEK_INTERVAL);
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed on every call; user drags seek the service only while it
            // plays this list, though the time label follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;

                    if (audioService == null)
                        return;

                    if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not through the
     * intent, so it must be set before startService; the intent carries only the action and file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.SAVE",
                null,
                this,
                Audio603731_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio603731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.LOAD",
                null,
                this,
                Audio603731_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Forcing the label visible after stopping keeps it from being left hidden by the last blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no such view the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is stored before the view lookup so it records the intended text even when the
     * title view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }


    /**
     * Marks the track current on this list, hands the list to the service and sends a play action
     * with TRACK_INDEX. The item is read through the adapter, so an index the adapter cannot
     * resolve, or a missing service, stops before anything is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The intent targets the service's own class and play action, so the same call works for
        // whichever AudioService subclass is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached title view lets the next updateControls overwrite the title with the
        // new track's text.
        titleView = null;
        // Reached only with a non-null service whose connection was lost; binding with the same
        // intent makes onServiceConnected refresh the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
        }

        updateControls();
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when the service is playing and
     * its list is this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(currentPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(currentPlaying ? View.VISIBLE : View.GONE);
    }

    private static String eventName() { return ACTIVITY_NAME.toLowerCase() + "_event"; }

    /**
     * Builds an empty playlist template (key, AUTOMATIC expand mode, current modes, owner class)
     * and stores it as the manager's current playlist, then asks the manager to fill it from the
     * four resource arrays and save it to the playlist file afterwards. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio603731_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is used when building the list from resources in onCreate, so both paths
        // yield lists that share this key.
        expander.key = "Audio603731" + "/" + "playlist_37";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603731_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603731_track_files);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603731_track_titles);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603731_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603731_track_types);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, passing this activity for its three listener roles, and afterwards
     * only swaps the playlist in. The saved scroll position is reapplied on each call.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603731)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        // Returning here leaves autoPlayTrack and autoPlayFirst pending, so onServiceConnected can
        // still act on them once the service arrives.
        if (playlist == null)
            return;

        if (audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play clicked item if the player is stopped,
            // or paused on a different playlist.
            boolean autoPlayRequired = (audioService.isStopped() ||
                    audioService.isPaused() &&
                            !playingThisPlaylist);
            if (autoPlayRequired) playTrack(autoPlayTrack);
            autoPlayTrack = -1;

        } else if (autoPlayFirst) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play first item from list if the player is stopped,
            // or paused on a different playlist.
            boolean autoPlayRequired = (audioService.isStopped() ||
                    audioService.isPaused() &&
                            !playingThisPlaylist);
            if (autoPlayRequired) playTrack(0);
        } else {
            return;
        }
        // Reached from both branches, so the first-track request is dropped once any auto-play
        // decision has been made.
        autoPlayFirst = false;
    }

    // Hands the given playlist to the service, carrying the service's current track over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is not identical to this screen's list and not the same playlist
        // as the new one, the service keeps its own list and nothing is handed over.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.checkConsistency();
            if (!svcPlaylist.isIdentical(playlist)) {
                if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // If the item at the saved index isn't the current one, search for it.
                int newIndex = svcPlaylist.getCurrentIndex();
                // The service's saved index is trusted only when the item there is the item it is
                // playing. Example: index 3 holds the playing item, so index 3 becomes current if
                // valid in the new list; if the list was reordered, the playing item is searched
                // by identity, then by URI, for instance landing at 5.
                if (newIndex == -1 || !AudioItem.areSame(
                        svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        newIndex = newPlaylist.indexOf(current);

                        // If the item isn't found, try to find it by URI.
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex))
                    newPlaylist.setCurrentIndex(newIndex);
            }
            // The service's playback state is copied onto the new list even when the lists were
            // identical and no index was recomputed.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }


    /**
     * getSharedPreferences with MODE_PRIVATE on a fixed file name, so every instance of this
     * screen reads and writes the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                STORAGE_SAVED_INSTANCE_FILE,
                Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is saved, so this returns null only if the preferences object
     * is null. valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(STORAGE_SAVED_INSTANCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Saved choice first; the playlist's and then the service's mode are consulted only when
     * getSavedRepeatMode returns null, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Defaults to SEQUENTIAL when nothing is saved, so null comes back only if the preferences
     * object is null; valueOf throws on a stored string that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(STORAGE_SAVED_INSTANCE_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Same fallback order as getRepeatMode: saved preference, this list, the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Sets the mode on both this screen's list and the service's list. The service's list isn't
     * shuffled again when hasSameOrder reports that it already shares this list's order.
     * commit() writes the choice synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Randomize if needed
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Every switch to SHUFFLE reshuffles this list, even if it was already shuffled.
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // Randomize if needed
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null && svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STORAGE_SAVED_INSTANCE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the on-screen toggles produce a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL reloads the shuffle drawable and tints it with the secondary color; SHUFFLE keeps
     * the current drawable and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Visual feedback
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then this list; the choice is committed to preferences so
     * getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STORAGE_SAVED_INSTANCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable, ONE_TRACK the repeat-one drawable; OFF is
     * tinted secondary, the other two primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Visual feedback
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This theme tint is replaced by the setColorFilter call after the switch, so
                    // the final tint for ALL_TRACKS is primaryColor.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor starts equal to primary and is
     * replaced by the theme's secondary text color when the theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), primaryColor);
        }

        // Playback buttons, title and time labels get the primary tint; shuffle and repeat get the
        // secondary tint until updateShuffleIcon and updateRepeatIcon recolor them for their
        // current modes.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    /**
     * True for any non-null URI other than the one that last failed; a null lastBadHtml lets every
     * non-null URI through.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False whenever the service or this list is missing; otherwise defers to isSamePlaylist
     * against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
    * ---------------------------------
    * Menu handling
    * ---------------------------------
    */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back as the track index.
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        // The ringtone entry needs a phone radio as reported by hasTelephony; setAsSound repeats
        // that check.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
        // does not belong to a row.
        final int itemIndex = menuItem.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {

        case 1: { // ringtone
            if (!ringtoneMenuEnabled) return true;

            // Setting a system sound first needs the write-settings grant; without it the user is
            // sent through requestSettingsPermission, whose result resumes at onActivityResult.
            if (canWriteSettings()) {
                setSoundWithStorageCheck(REQUEST_PERMISSIONS_FOR_RINGTONE, itemIndex);
            } else {
                requestSettingsPermission(REQUEST_PERMISSIONS_FOR_RINGTONE, itemIndex);
            }
            return true;
        }

        case 2: { // notification
            if (!notificationMenuEnabled) return true;
            if (canWriteSettings()) {
                setSoundWithStorageCheck(REQUEST_PERMISSIONS_FOR_NOTIFICATION, itemIndex);
            } else {
                requestSettingsPermission(REQUEST_PERMISSIONS_FOR_NOTIFICATION, itemIndex);
            }
            return true;
        }

        case 3: { // alarm
            if (!alarmMenuEnabled) return true;
            if (canWriteSettings()) {
                setSoundWithStorageCheck(REQUEST_PERMISSIONS_FOR_ALARM, itemIndex);
            } else {
                requestSettingsPermission(REQUEST_PERMISSIONS_FOR_ALARM, itemIndex);
            }
            return true;
        }

        case 4: { // share
            if (!shareMenuEnabled) return true;
            Intent intent = null;
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    String text = describeItem(item);
                    // describeItem returns an empty string when the item has neither title nor
                    // URI; the formatter fallback then fills the share text.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            if (intent != null) startActivity(intent);
            return true;
        }

        case 6: { // detail
            if (playlist == null)
                return true;

            AudioItem item = playlist.getItem(itemIndex);

            if (item == null)
                return true;

            // Stash the item and launch the progress dialog, which fetches the info.
            pendingItem = item;
            // showDialog builds the dialog through onCreateDialog and then runs onPrepareDialog,
            // which starts the actual fetch for pendingItem.
            showDialog(TRACK_INFO_PROGRESS_DIALOG);

            return true;
        }

        case 11: { // Download and play
            if (playlist == null)
                return true;

            AudioItem item = playlist.getItem(itemIndex);

            if (item == null)
                return true;

            if (!item.isDownloadable())
                return true;

            if (item.type.isLiveStream()) // Can't download live streams
                return true;

            // Two separate RequestCodes.next() values keep the play and reload PendingIntents from
            // matching each other or earlier ones.
            int requestCode = RequestCodes.next();
            Playlist playlistCopy = playlist;
            String itemTitle = item.title;

            // This is what gets played when the download succeeds.
            Intent playIntent = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);

            playIntent.putExtra(
                    "com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                    itemIndex);
            playIntent.putExtra(
                    "com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
                    0);
            if (playlistCopy != null) {
                playIntent.putExtra(
                        "com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                        playlistCopy.id);
            }
            playIntent.putExtra(
                    "com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio603731_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty())
                playIntent.putExtra(
                        "com.mivorio.dev528355.app506243.extra.TITLE",
                        itemTitle);
            // The service also receives a PendingIntent that reloads the saved playlist file,
            // alongside the playlist id and the manager's action prefix.
            Intent loadIntent = Audio603731_PlaylistManager.createLoadIntent(
                    this,
                    PLAYLIST_FILENAME);
            playIntent.putExtra(
                    "com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pi = PendingIntent.getService(
                    this,
                    requestCode,
                    playIntent, 0);
            // With the cache service bound, downloadItem receives the play PendingIntent directly;
            // otherwise the cache service is started with the same PendingIntent as its
            // AUTOPLAY_INTENT extra.
            if (pi != null) {
                if (cacheService != null) {
                    // Download, which will start playback when done
                    cacheService.downloadItem(item.uri, false, true, pi);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);

                    // On successful download, launch with playIntent so it will play the new file.
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pi);
                    startService(intent);
                }
                eventName();
                getString(R.string.Audio603731_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603731");
            } else {
                Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        case 12: { // Download
            if (playlist == null)
                return true;

            AudioItem item = playlist.getItem(itemIndex);

            if (item == null)
                return true;

            if (!item.isDownloadable())
                return true;

            if (item.type.isLiveStream()) // Can't download live streams
                return true;

            // Unlike download-and-play, this path starts no playback: AUTOPLAY is false and no
            // PendingIntent is attached.
            if (cacheService != null)
                cacheService.downloadWithDefaults(item.uri);
            else {
                Intent intent = new Intent(
                        "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        }

        case 13: { // Cancel download
            if (playlist == null)
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback for it.
            if (cacheService == null)
                return true;

            AudioItem item = playlist.getItem(itemIndex);

            if (item == null)
                return true;

            cacheService.cancelDownload(item.uri);

            return true;
        }

        case 14:
        case 15: { // Play / Play from here
            playTrack(itemIndex);
            eventName();
            getString(R.string.Audio603731_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603731");
            return true;
        }

        case 16: { // Play/pause
            if (audioService == null)
                return true;

            if (playlist == null)
                return true;

            // Only acts if the service is playing this playlist's item.
            if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;

            // Both the play/pause and the stop entries act only on the row that is current in the
            // list the service is playing.
            if (!playlist.isCurrentIndex(itemIndex))
                return true;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
        }

        case 17: { // Stop
            if (audioService == null)
                return true;

            if (playlist == null)
                return true;

            // Only acts if the service is playing this playlist's item.
            if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;

            if (!playlist.isCurrentIndex(itemIndex))
                return true;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
        }

        case 18: { // Reset play progress
            boolean repaintList = false;
            if (audioService == null)
                return true;

            if (playlist == null)
                return true;

            // Seek to 0 as well if the service is playing this item.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                repaintList = true;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
            } else if (cacheService != null) {
                repaintList = true;
                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
            }
            if (repaintList) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            return true;
        }

        case 19: { // Clear download
            if (playlist == null)
                return true;

            AudioItem item = playlist.getItem(itemIndex);

            if (item == null)
                return true;

            if (cacheService != null)
                cacheService.deleteItem(item.uri);
            else {
                Intent intent = new Intent(
                        "com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                startService(intent);
            }
            return true;
        }

        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, if already
     * granted, sets the sound at once. A permission request returns in onRequestPermissionsResult
     * with requestCode as its code, which maps back to the sound type.
     */
    private void setSoundWithStorageCheck(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves OK and Cancel, told apart by which;
                                // only OK requests the permission, any other button clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio603731.this,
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 fall through and simply clear the pending request.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_FOR_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_FOR_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this app's package;
     * the answer is checked in onActivityResult under REQUEST_PERMISSIONS_FOR_SETTINGS. Cancel or
     * back clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                Audio603731.this.startActivityForResult(intent, REQUEST_PERMISSIONS_FOR_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio when a ringtone is wanted; each failure shows its own toast. The item, the
     * list's folder and the type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()
                && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM",
                item);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings grant does not exist, so true is returned there.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            android.provider.Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone radio.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return AUDIO_MAC_TYPE.equals(
                Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_FOR_RINGTONE: {
                // grantResults is empty when the permission interaction was interrupted, so the
                // length check comes before reading the first result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSIONS_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSIONS_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including those passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSIONS_FOR_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes with the stored sound type and track, which runs the storage permission
                // check next.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithStorageCheck(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackInfoText() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;

            // The title falls back to track_has_no_title; each other section shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) textView
                    .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text has been laid
                        // out and the scroll view knows its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Launch dialog from UI thread
        infoTask = null; // Can't be running now
        // Called from fetch callbacks; the dialog work is posted to the main-thread handler so it
        // runs on the UI thread.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String crLf = System.getProperty("line.separator");
                    String crLf2 = crLf + crLf;

                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String shoutcast;
                    // A null metadata or the empty() sentinel, compared by identity, gives just
                    // the item title and no stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + crLf2 + metadata.getSongTitle() :
                                item.title;

                        // A non-zero status reads as online. Each statistic goes on its own
                        // line, joined with the platform line separator.
                        shoutcast = getString(
                                (metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                + crLf +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + crLf +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crLf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crLf +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream info carries no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Positive and negative buttons share one listener that tells them apart by the button
     * constant; dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
    * ---------------------------------
    * Click interface
    * ---------------------------------
    */


    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Play hands this list to the service and asks for its current index; previous and next
        // move the service only while it plays this list, otherwise they just move this list's
        // current index and repaint the rows.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev528355.app506243.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                eventName();
                getString(R.string.Audio603731_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603731");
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle state
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each with a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it off the main thread.
         */
        Audio603731 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry was changed; onPostExecute repaints the list only
            // then.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean deliberateQueuing = CacheSettings.isAutoDownloadEnabled();

                boolean updatesMade = false;
                if (activity.audioService != null) {
                    boolean playlistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in for the service's
                    // item so no row is treated as current.
                    AudioItem serviceItem =
                            (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean baseComparison = item.isSameAs(serviceItem);

                        // If status is Downloaded but file isn't there, set to None
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A file counts as present only with caching enabled and a
                                // non-empty file name that exists on disk. Example: with caching
                                // disabled every cached entry fails this test and loses its cached
                                // flag.
                                boolean found = (cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (!found) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updatesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = (cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (found) activity.cacheService.setItemFlag(uri, true);
                                else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                updatesMade = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // If QUEUED and queuing is enabled, download
                            if (deliberateQueuing && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadWithDefaults(item.uri);
                            } else
                            // If PLAYING but playlist not active or item not current,
                            // set to STOPPED.
                            if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked as playing or streaming is set to STOPPED
                                // once it is not the service's current item or its list is not
                                // active.
                                if (!playlistActive || !baseComparison) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }
                        }

                        // If ServiceItem, set corresponding state
                        if (playlistActive && baseComparison) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                updatesMade = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updatesMade = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; continue skips rows
                    // where nothing changed so they do not count as updates.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean found = (cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (!found) activity.cacheService.setItemFlag(uri, false);
                                else continue;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = (cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (found) activity.cacheService.setItemFlag(uri, true);
                                else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            } else
                                continue;

                            updatesMade = true;
                        }
                    }
                }
                return updatesMade;
            } else if (activity.playlist != null && activity.cacheService == null) {
                boolean updatesMade = false;
                return updatesMade;
            } else {
                boolean updatesMade = false;
                return updatesMade;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled task never repaints, since onStop cancels it when the screen goes away.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // ----------------------------------------------------------------------
    // Now Playing display handling
    // ----------------------------------------------------------------------

    /**
     * Watches broadcasts from the audio service and updates the
     * status, song title, progress and button state accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing runs updateControls, which resets the seek range and restarts the
                    // progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking current time; Playing, Preparing or Stopped stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Any state change repaints the rows so the current row's status follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Pass on progress
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A new text while stopped is blanked unless the
                // title already reads no_track, so a stopped player shows no title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show a new title while stopped.
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // Grab error string from intent and display it.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Receives the results of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceClip is computed before the field is replaced, so it tests whether the
            // service had no list or was on the old list; the modes are read first too, so the new
            // list takes the saved choices.
            if ("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the user's repeat and shuffle settings on the loaded playlist.
                boolean serviceClip = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio603731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // If the service was on the old list, switch it to the new one.
                    if (serviceClip) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls and blinking are refreshed here because the new list may be the one
                    // the service is already playing.
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist, expand default.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Keep the user's repeat and shuffle settings on the expanded playlist.
                boolean serviceClip = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio603731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service was on the old list, switch it to the new one.
                    if (serviceClip) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner whether or not the manager provided a list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress animation on the refresh action.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable
     * item adds a space and its URI. An item without a title uses its URI. A non-empty result is
     * passed through the listening_to format; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        // Collect what we know about the item
        String playingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " inside one pair of parentheses. Example: no artist,
                // album "B", year "2001" gives "Song (B, 2001)"; only a year gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear)
                    title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum)
                        title = title + ", " + album;
                    if (hasYear)
                        title = title + ", " + year;
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear)
                        title = title + ", " + year;
                } else if (hasYear) {
                    title = title + year;
                }
                if (hasArtist || hasAlbum || hasYear)
                    title = title + ")";
                playingText = title;
                // The URI is appended only for items whose hasUrl reports true; an item without a
                // title falls back to its URI with the same test skipped.
                if (item.hasUrl()) {
                    if (playingText.length() > 0)
                        playingText += " ";
                    playingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    playingText = item.uri;
            }
        }
        if (playingText.length() > 0)
            playingText = getString(R.string.listening_to, playingText);

        return playingText;
    }



	/*
	* ---------------------------
	* Activity lifecycle methods.
	* ---------------------------
	*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the content layout exists before the views below are looked
        // up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603731_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the music_controls layout on the inflated view
            // instead of overriding it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setOnClickListener(this);
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's row views are looked up and wired once; the button listeners all route to
        // onClick.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean activeInfoTask = false;
        // Restores the track info texts, the pending fetch marker and the refresh state; a
        // parcelled pendingItem means a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                activeInfoTask = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is pushed to the title view at once, before any service
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check for auto-play
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not loading, an expandable list is requested from the playlist file
        // and arrives by broadcast, while a fixed list is built here from the four resource arrays
        // and shown at once. If it is loading, its broadcast will deliver the list.
        if (!Audio603731_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603731_track_types,
                    R.array.Audio603731_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist, with no age limit while track info is shown.
                long expiration = (showingTrackInfo || activeInfoTask ? NO_DELAY : CIRCA_24_HOURS);
                loadPlaylist(expiration);

            } else {
                // Initialize with the tracks from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603731" + "/" + "playlist_37";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio603731_track_files,
                        R.array.Audio603731_track_titles,
                        R.array.Audio603731_track_descriptions,
                        R.array.Audio603731_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed since no bundle provides it;
                // after recreation the restored value stays.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603731_track_types,
                        R.array.Audio603731_track_files);
            }

            // If the playlist manager is still expanding, show the progress indicator.
            if (Audio603731_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Define the audio stream we need
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad into mainLayout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyThemeColors for the theme-derived colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo so a recreated screen
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the spinner cancels the running fetch and forgets the item;
                        // if no task is recorded, the dialog is only dismissed by the cancel
                        // itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
    protected final void applyColors(int backColor, int columnColor) {
        // -1 leaves the background unchanged; columnColor goes to applyThemeColors, where -1 again
        // means theme-derived colors.
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(columnColor);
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio603731_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared ad policy with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, the banner is loaded again into contentAdLayout.
        super.loadAds();

        // Load ad into mainLayout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before bindService so a second onStart before the callback does not
		// bind twice. bindService does not deliver the START action to the service; it only
		// establishes the connection.
		if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // Bind to the audio service so we get updates.
            Intent intent = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheConnected)
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none exists; onStop unregisters and
        // nulls them, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603731.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

		// Updates the controls from whatever service reference is already held; the connection
		// callback updates them again once bound.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable lists are refreshed on return; the manager's saved status chooses
        // between expanding again and reloading the file with the 24-hour age.
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand again if the playlist was expanded, reload it if it was saved.
            PlaylistStatus status = Audio603731_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CIRCA_24_HOURS);
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Saving the scroll position here lets a list rebuilt later reopen at the same row.
        saveScrollPosition();

		retaining = false;
	}

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

        // The list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio603731_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only a bind was requested cancels a connection that has not arrived
        // yet.
        if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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

        if (blinker != null) blinker.stop();

        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the service reference dropped before the base class
        // tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
    * ---------------------------------
    * Scroll position management
    * ---------------------------------
    */

    private void restoreScrollPosition() {
        // Position 0 is used when nothing is saved.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }


    private void saveScrollPosition() {

        if (layoutManager == null)
            return;

        // Get where the recyclerview is currently scrolled
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == -1)
            listPosition = 0;

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SAVED_LIST_INDEX, listPosition);

                // Besides the scroll position, the list's player state name and current index are
                // written, all in one synchronous commit.
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    editor.putString(SAVED_PLAYLIST_STATE, playlist.playerState.name());
                    editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

	/*
	* --------------
	* Lifecycle support
	* --------------
	*/

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's live scroll offset is captured so setTrackInfoText can restore it after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when sharing is enabled and
        // removed otherwise.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when the list is expandable; a spinner requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled on each show, while the progress dialog starts the fetch for
        // pendingItem.
        if (id == TRACK_INFO_DIALOG) {
            setTrackInfoText();
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem current = pendingItem;

            if (current != null) {

                // Live streams fetch stream metadata unless this URI already failed, in which case
                // the dialog opens with empty metadata at once.
                if (current.type.isLiveStream()) {
                    // Fetch stream metadata unless this page failed before.
                    if (isNewHtml(current.uri)) {
                        pendingItem = current;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                // A null or empty result records the URI as failed so the next
                                // request skips the fetch.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = current.uri;
                                }
                                showTrackInfo(current, metadata);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{current.uri});
                        return;
                    }
                    showTrackInfo(current, TrackMetadata.empty());
                    return;
                }

                pendingItem = current;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file without readable tags shows the item's title and no other tags.
                        String title = info != null ? info.title : null;
                        String artist = info != null ? info.artist : "";
                        String album = info != null ? info.album : "";
                        String year = info != null ? info.year : "";
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : current.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = current.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if (current.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String asset = current.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed to the asset name. Example: folder
                        // "tracks" and asset "a.mp3" open "tracks/a.mp3"; a null or empty folder
                        // opens "a.mp3".
                        String path = dir != null && !"".equals(dir) ? dir + "/" + asset : asset;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog shows the item title and
                        // description only, through showTrackInfo with null metadata.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    showTrackInfo(current, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are not assets are read as files from their URI.
                FileInfoTask fileTask = new FileInfoTask(callback);
                infoTask = fileTask;
                fileTask.execute(new String[]{current.uri});
                return;
            }

            // With no pending item the spinner is removed again through a post, so it is not left
            // open.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current modes
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                // Marks the submenu entry that matches the current shuffle and repeat modes; any
                // repeat value other than ONE_TRACK or ALL_TRACKS marks off.
                int selId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(selId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int selId;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        selId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(selId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;
		switch (item.getItemId()) {

		case R.id.refresh: {

            // Expand the list again
            saveScrollPosition();
            // The scroll position is saved first so the expanded list reopens at the same row.
            expandPlaylist();

            eventName();
            getString(R.string.Audio603731_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603731");

            processed = true;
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
            // The repeat entries act only when a list exists and are then reported as handled.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        }

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        }

        case R.id.share: {
            String playingText = "";
            // With a prepared service the share text is its now-playing text plus the current
            // item's URI when it has one; otherwise the current item of this list is described,
            // and the formatter fallback fills any empty result.
            if (audioService != null && audioService.isPrepared()) {
                String songTitle = audioService.getNowPlayingText();
                if (songTitle != null && songTitle.length() > 0
                        && !songTitle.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, songTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (playingText.length() > 0)
                        playingText += " ";
                    playingText += current.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    playingText = describeItem(selectedItem);
                }
            }
            if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(intent);

            processed = true;
            break;
        }

        default:
            break;
        }

        return (processed ? true : super.onOptionsItemSelected(item));
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio603731_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603731");
    }
}
