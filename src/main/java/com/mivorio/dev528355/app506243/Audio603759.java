/*
 * Drives an audio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and hands it to a bound audio service that does the playing. Broadcasts from that
 * service and from a playlist manager service come back through three local receivers and update
 * the seek bar, time labels, title and play/pause buttons. onStart binds the audio and cache
 * services and registers the receivers; onStop saves an expandable playlist, unbinds the services
 * and unregisters the receivers. Repeat and shuffle modes live in a named shared-preferences file
 * and are copied onto each playlist the activity adopts. A per-track context menu leads to track
 * details, ringtone, notification or alarm sounds, sharing and cache actions.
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
 * Implements View.OnClickListener for the transport and mode buttons, plus both PlaylistAdapter
 * callbacks, because refreshList passes this activity to the adapter for row clicks and row
 * context menus.
 */
public class Audio603759 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Posted to the handler when no details could be read. It opens the details dialog with only
     * the item's own title and description by passing empty metadata on.
     */
    class TrackInfoFallback implements Runnable {

        private AudioItem info;

        private Audio603759 activity;

        TrackInfoFallback(Audio603759 inActivity, AudioItem item) {
            info = item;
            activity = inActivity;
        }

        @Override
        public void run() {
            activity.onTrackInfoLoaded(info, TrackMetadata.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, so the failure shows as a toast on
     * the handler's thread and no details are opened.
     */
    class TrackInfoErrorToast implements Runnable {

        private Audio603759 activity;

        TrackInfoErrorToast(Audio603759 inActivity) {
            activity = inActivity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the result of a live stream's metadata fetch. Metadata is shown with the item's
     * details; no metadata falls back to the item's own details.
     */
    final class TrackDownloadListener implements MetadataFetchTask.LoadCallback {

        private AudioItem item;
        private Audio603759 activity;

        TrackDownloadListener(Audio603759 inActivity, AudioItem info) {
            item = info;
            activity = inActivity;
        }

        @Override
        public void onLoaded(TrackMetadata metadata) {
            // Both branches end on the handler's thread: the fallback is posted here, and
            // onTrackInfoLoaded posts its own dialog work.
            if (metadata != null) {
                activity.onTrackInfoLoaded(item, metadata);
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoFallback(activity, item));
                }
            }
        }
    }

    /**
     * Passes file and asset readings on to onTrackInfoLoaded, which shows the item's own details.
     * An error clears the task and falls back to the item's own details.
     */
    class TrackInfoReceiver implements TrackInfoListener {

        private AudioItem item;
        private Audio603759 activity;

        TrackInfoReceiver(Audio603759 inActivity, AudioItem info) {
            item = info;
            activity = inActivity;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // On success, clearing trackInfoTask and pendingTrackInfoItem is left to
            // onTrackInfoLoaded. The failure path clears only the task here, and the fallback's
            // later call to onTrackInfoLoaded clears the pending item.
            if (info != null) {
                activity.onTrackInfoLoaded(item, TrackMetadata.empty());
                return;
            }
            activity.trackInfoTask = null;
            if (handler != null) {
                handler.post(new TrackInfoFallback(activity, item));
            }
        }
    }

    /**
     * Last background color applied to the controls bar by applyColors; a caller passing -1 leaves
     * it unchanged.
     */
    private int controlsBackgroundColor;

    /**
     * Shared preference keys for the user's repeat and shuffle modes. They are used when no
     * playlist provides these modes, and to restore them on a newly loaded playlist.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Renaming either key string orphans the stored values, and loading then falls back to OFF or
     * SEQUENTIAL.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Updates the player controls when the audio service broadcasts a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the new PlaybackState by name. valueOf throws if the extra is
            // null or names no constant, so the sender must use exact constant names.
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is about to start. The title comes from the service, the pause
                    // button shows already, any pause blink stops, and the seek bar and time
                    // restart at 0:00 until POSITION_CHANGED moves them.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi sets the seek bar maximum from the duration and restarts
                    // the one-second progress poll while the service reports playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // The title is blanked unless it already shows the no_track text, so a stopped
                    // player with no track keeps that text instead of going empty.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The current-time label starts blinking. The Preparing, Playing and Stopped
                    // cases all stop it again through resetTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                }
                // Every state change redraws the whole list so each row is rebuilt from the
                // playlist. recyclerView is set in onCreate, and the receivers are only registered
                // later in onStart.
                RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. While the service is stopped, any other
                // text is blanked if the title currently shows something other than no_track,
                // matching the Stopped case above.
                String trackItem = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                if (trackItem == null || trackItem.length() == 0) {
                    trackItem = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackItem = "";
                }
                setTrackTitle(trackItem);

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
     * Set in onCreate, so the registrations in onStart and removals in onStop can use it directly.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created in onStart only while its field is null, and cleared in onStop
     * after unregistering. Each is therefore registered at most once per start and stop pair.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reacts to the playlist manager service. A loaded or expanded playlist replaces the field,
     * takes the current repeat and shuffle modes, and is handed to the audio service. A failed
     * load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist newPlaylist;
            boolean serviceNeedsSync;

            if ("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because isSamePlaylist must
                // compare against the list this activity had handed to the service. A service
                // holding no playlist also takes the new one.
                serviceNeedsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before playlist is reassigned. When getPrefs gives no value,
                // the old playlist's modes carry over rather than the new one's.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // getCurrentPlaylist returns a static value shared with the manager. A null result
                // leaves the current playlist and the UI untouched.
                newPlaylist = Audio603759_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist compares the service's list with the field, which already holds
                    // the new playlist here, and moves the current index to the service's current
                    // track.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, now carrying the user's modes, is written back through
                    // savePlaylist.
                    savePlaylist();
                    // setPlaylist is followed by startPosition = 0 here, as at every other
                    // setPlaylist call in this activity.
                    if (serviceNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused service on this playlist restarts the time blink, just as a Paused
                    // state broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the track resources;
                // expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since the expand
                // request already asked the manager to save after expanding. The spinner stops
                // whether or not a playlist came back.
                serviceNeedsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                if ((newPlaylist = Audio603759_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws on any
                // other string. Only ERROR_EXPANDING has an effect: it stops the spinner that
                // expandPlaylist started.
                String error = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus statusCode  = PlaylistStatus.valueOf(error);

                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when Playlist.isExpandable says the track resources need expanding. It decides whether
     * the playlist is loaded from and saved to the JSON file, and it is kept in the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist. It is cleared in
     * onCreate and after the first attempt in onServiceConnected or refreshList.
     */
    private boolean autoPlayFirstTrack;
    private boolean configChanging;
    /**
     * Found in onCreate. Receivers, service callbacks and click handlers call getAdapter on it
     * directly, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is true; it stays null until the
     * options menu is created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu replays the
     * request and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * restored from the saved instance state.
     */
    private boolean needRefreshAction;

    /**
     * The list the adapter shows. When it describes the same playlist as the service's list,
     * onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;

    /**
     * Read only by the share fallbacks, which pass it to NowPlayingFormatter; it starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * These three codes serve as the pendingPermissionRequest values and as the requestPermissions
     * codes, so onRequestPermissionsResult and requestStoragePermission can switch on them
     * directly.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Hold the chosen action and track index across the permission dialogs; -1 means nothing is
     * pending. Each way out of the permission flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; shouldShowAds asks it.
     */
    private static MivorioActivity.FeatureCheck featureCheck = new MivorioActivity.FeatureCheck();

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the time and title labels;
     * applyThemeColors overwrites it from the theme or the caller.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It equals accentColor
     * unless the toolbar theme supplies a secondary text color.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TrackInfoLoader adLoader;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, the cache context actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so it is true from the call on, before the connection
     * arrives.
     */
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Gate the entries added by onCreateItemContextMenu and the matching actions in
     * onContextItemSelected. The ringtone entry also needs hasPhoneService.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the share action stays in the options menu and is pinned to the action bar.
     */
    private boolean showShareMenu = true;

    /**
     * Mirror of the title text, set only through setTrackTitle. The receivers compare it with
     * no_track to decide whether to blank the title, and it is restored from the saved instance
     * state.
     */
    private String statusText;
    /**
     * Looked up lazily and nulled in onStop and playTrack, so the next setTrackTitle finds the
     * view again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the blink runnable applies next; each tick applies it and then flips it, so the
     * label alternates hidden and shown.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Drives the pause blink of the current-time label, not of the title. It is started on Paused
     * and stopped by resetTitleBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the time label visible, so a blink stopped mid-cycle never leaves
     * it hidden. Nothing happens until the label has been found.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Preferences come first. loadRepeatMode already turns a missing key into OFF, so the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
     */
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

    /**
     * Every reader and writer of the repeat and shuffle keys must use this name and
     * MODE_PRIVATE. This file is shared by name, unlike getPreferences(), which holds the scroll
     * position per activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name. Only
     * the mode.name() values written by setRepeatMode should be stored under this key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same rule as loadRepeatMode: only ShuffleMode names written by setShuffleMode may be stored
     * under PREF_SHUFFLE_MODE, or valueOf throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed by whichever of onServiceConnected or refreshList first has both
     * the service and the playlist.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Keys into the activity's own getPreferences file, written by saveScrollPosition;
     * restoreScrollPosition reads only CURRENT_INDEX.
     */
    private static final String FIRST_TRACK = "currentTrack";
    private static final String SAVED_STATE = "playerState";
    private static final String CURRENT_INDEX = "listIndex";

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing was saved. refreshList calls
     * it after setting the adapter, so the position applies to the new rows.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(CURRENT_INDEX, 0);

            // Apply the scroll position to the list.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row; NO_POSITION, as when no row is fully visible, is
     * stored as 0. The playlist's player state and current index are saved alongside when a
     * playlist exists. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        int firstVisiblePos;

        if (layoutManager != null) {
            firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_INDEX, firstVisiblePos);

                    if (playlist != null) {
                        editor.putString(SAVED_STATE, playlist.playerState.name());
                        editor.putInt(FIRST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist accepts the
     * service's list. The receivers and controls use it to ignore or redirect actions while
     * another playlist is in the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setAsSound checks this first, since the sound is set through external storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Class names come from the activity_000_classes array resource.
     */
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
        return getString(R.string.Audio603759_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return featureCheck.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base ad loading first, then fills the content banner container; onCreate also loads
     * the same banner directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Final step of the details flow, reached from task callbacks, the fallback runnable and
     * onPrepareDialog. The task and pending item are cleared at once, so a saved state or a later
     * dialog 3 does not resume this fetch. The dialog work is posted so it runs on the handler's
     * thread.
     */
    private void onTrackInfoLoaded(AudioItem info, TrackMetadata metaInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing, not just dismissing, the progress dialog makes the next
                    // showDialog(3) build it again through onCreateDialog.
                    removeDialog(3);
                    // The metadata is compared by identity with the object TrackMetadata.empty()
                    // returns. Example: item title Radio and song title Tune give Radio, two line
                    // separators, then Tune; an empty song title leaves just Radio.
                    if (metaInfo != null && metaInfo != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = (metaInfo.getSongTitle().length() > 0)
                                ? info.title + newLine + newLine + metaInfo.getSongTitle()
                                : info.title;

                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from its string resource.
                        trackInfoShoutcast = getString(metaInfo.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine + getString(R.string.metadata_current_listeners,
                                        metaInfo.currentListeners, metaInfo.uniqueListeners) + newLine + getString(
                                        R.string.metadata_peak_listeners, metaInfo.peakListeners) + newLine + getString(
                                        R.string.metadata_max_listeners, metaInfo.maxListeners) + newLine + getString(
                                        R.string.metadata_bitrate, metaInfo.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those sections of the
                    // details dialog stay hidden in this flow.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    // A new result always starts the details text at the top, while a recreated
                    // dialog keeps the scroll offset saved in the instance state.
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the view only while showingTrackInfo is true, so it
                    // must be set before showDialog(2).
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembering a stream URI that gave no metadata lets onPrepareDialog skip
                    // MetadataFetchTask the next time the same URI is requested, answering at once
                    // with empty metadata.
                    if (info.type.isLiveStream() && (metaInfo == null || metaInfo == TrackMetadata.empty())) {
                        lastBadHtml = info.uri;
                    }
                }
            });
        }
    }

    /**
     * Fields shown by details dialog 2. They are saved in onSaveInstanceState and read back in
     * onCreate, so a recreated activity can show the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from onTrackInfoLoaded until the details dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. The context menu sets it before showDialog(3), and it
     * is saved as a Parcelable so onCreate can see a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelling dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream that returned no metadata. isDifferentFromLastBad compares
     * against it, and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created along with the activity, so it posts to the thread the activity was constructed on.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the binder. It stays set after onServiceDisconnected and is cleared only in
     * onDestroy, so every use checks it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * On connection, the activity and the service settle on one playlist. An empty service list
     * takes this one, and a matching one replaces the activity's copy so the adapter shows the
     * service's current index and state. A pending auto-play then runs, and an explicit index wins
     * over the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Playlist audioPlaylist;
            // The binder exposes the service through serviceRef. A null from get leaves
            // audioService null and skips the playlist steps below, but serviceBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                audioPlaylist = audioService.getPlaylist();
                // startPosition 0 and setAutoPlay(false) hand the playlist over without asking the
                // service to start playing it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A different, non-empty list in the service is left alone. The activity keeps
                    // showing its own list, and isPlayingThisPlaylist stays false.
                    boolean audioListSame = playlist.isSamePlaylist(audioPlaylist);
                    if (audioListSame) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Example: a launch with AutoPlayTrack 4 calls playTrack(4). Both auto-play
                // requests are then cleared, so a later reconnection does not replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared and audioService keeps its last value; playTrack rebinds when
        // it sees serviceBound false.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, calls switchCurrentCache and then mergeAndDeleteCache with the two file
     * names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603759_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            adLoader = null;
        }
    };

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, it only records
     * the request in startProgressWhenReady, which onCreateOptionsMenu replays.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady here also drops a request the menu never got to show.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent is started;
     * only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.SAVE", null,
                Audio603759.this, Audio603759_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603759_playlist.json");
        Audio603759_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays. The
     * static current playlist is first set to an expander with the same key, modes and owner but
     * no tracks added here. The spinner runs until PLAYLIST_EXPANDED or an expansion error stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603759_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603759/playlist_50";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603759_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603759_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603759_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603759_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603759_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603759_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager service to read the JSON playlist with the given maximum age in
     * milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * the receiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.action.LOAD", null,
                this, Audio603759_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603759_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list is not identical to the field, the current index has to
                // be found again in newPlaylist. When it is identical, only the player state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist keeps it. Returning here skips both
                    // the setPlaylist call and the startPosition reset at the end.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item matches the
                    // service's current item. Example: index 3 holds current item X, so 3 is kept.
                    // Otherwise X is looked up in newPlaylist by item, then by URI: X at position
                    // 5 gives 5, and a miss gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not valid in newPlaylist, including -1, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state, whichever branch ran above.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null URI counts as not different, so onPrepareDialog answers it with empty metadata and
     * starts no fetch.
     */
    private boolean isDifferentFromLastBad(final String html) {
        return html != null && !html.equals(lastBadHtml);

    }

    /**
     * Null or empty text shows nothing. The single Toast is created on first use and then only has
     * its text replaced.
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
     * Looks the label up lazily, since applyThemeColors and onCreate do not store it in this
     * field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Finds the seek bar again if onStop cleared the field, then moves it and the time label back
     * to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second, moving the seek bar and time label. It reschedules itself
     * only while isPlaying is true, so a pause or stop ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * Rebuilds the player controls from the service. The seek bar is looked up again each call,
     * since onStop clears the field. With the service on this playlist and prepared, it sets the
     * maximum, title, position and total time and starts polling. Otherwise the bar is disabled
     * and setCurrentCheck shows 0:00 and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or the
                    // title reads no_track, so a message set by the ERROR broadcast is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is in the service; the time label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                // Update the play/pause buttons based on the playback state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentCheck();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with no_track see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Puts the controls into the no-track state and redraws the list so no row keeps a playing
     * look.
     */
    private void setCurrentCheck() {
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reached after the permission flow. Checks run in order: storage mounted, a playlist, a valid
     * index, not a live stream, and a phone service for ringtones; each failure shows its own
     * toast. Otherwise SetRingtoneService starts with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio603759.this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio603759.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio603759.this, SetRingtoneService.class);
                       intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", selectedItem);
                   intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                   intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                   startService(intent);
                    }
                } else {
                    Toast.makeText(Audio603759.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio603759.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio603759.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns audio_event: the lower-cased type name with _event appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the action and track, then asks for WRITE_EXTERNAL_STORAGE, first showing a rationale
     * dialog when the system says one is due. If the permission is already granted, it runs the
     * action at once and clears the pending pair. Example: PERMISSION_SET_ALARM with track 2 and
     * the permission granted calls setAsSound(2, TYPE_ALARM).
     */
    private void requestStoragePermission(int request, int trackPosition) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = trackPosition;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system request, passing the stored code
                                // so onRequestPermissionsResult can tell the actions apart.
                                // Cancel, any other button and a back-press all clear the pending
                                // pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio603759.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            switch (pendingPermissionRequest) {
                case PERMISSION_SET_RINGTONE:
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings page for this
     * package with REQUEST_WRITE_SETTINGS. onActivityResult then continues with the storage step
     * if the grant was made. The pending pair waits in the fields during the trip.
     */
    private void requestWriteSettingsPermission(int request, int trackPosition) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = trackPosition;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                    startActivityForResult(intent,
                                            REQUEST_WRITE_SETTINGS);
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameId);
    }

    /**
     * A background of -1 keeps the current controls background; the theme colors are applied
     * either way.
     */
    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * -1 takes the accent from the text color of the toolbar theme attribute; a resource id of 0
     * means the attribute is unset, and accentColor keeps its old value. Controls and labels get
     * accentColor. The shuffle and repeat indicators get inactiveColor until updateShuffleIcon and
     * updateRepeatIcon apply their mode's color.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeColor));
            }
        } else {
            accentColor = themeColor;
        }
        inactiveColor = accentColor;
        // The theme attribute is resolved again because themeColor may now hold a caller's color
        // rather than a resource id.
        themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeColor), accentColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Sets up the controls and the list and restores saved state. It then takes one of three
     * playlist paths: wait for a load already in progress, load the saved JSON playlist for
     * expandable resources, or build the playlist directly from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603759_activity_title);

        // setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its root
        // instead of overriding it with the stub's inflated id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // One local variable is reused for previous, next and both indicators; all of them are
        // routed to onClick.
        ImageButton nextButton = (ImageButton)findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        nextButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        // The adapter is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // The keys must match those written in onSaveInstanceState. A pending details fetch counts
        // as restoring track info, just like an open details dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
        // The auto-play index comes from the intent only on a fresh start, so recreation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // See if we're loading a playlist.
        if (!Audio603759_PlaylistManager.isLoading(this)) {
            // No. See if the playlist needs to be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603759_track_types, R.array.Audio603759_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if it can't be loaded.
                needRefreshAction = true;
                // While restoring the details flow, the maximum age passed is 0. Otherwise it is
                // one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
            } else {
                // No, we don't need to expand this playlist. Just load the default content.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603759/playlist_50";
                expander = expander.addTracks(this, R.array.Audio603759_track_files,
                        R.array.Audio603759_track_titles, R.array.Audio603759_track_descriptions,
                        R.array.Audio603759_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built playlist is shown at once. onServiceConnected hands it to the service
                // once the connection arrives.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // While a load is running, the receiver adopts its result. On a fresh start the
            // expandable flags are computed here; on recreation they come from the saved state. A
            // running expansion shows the spinner again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603759_track_types, R.array.Audio603759_track_files);
            }
            if (Audio603759_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme rather than from a caller.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is the indeterminate progress shown while they
     * are fetched. Both are managed dialogs, so onPrepareDialog fills or starts them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and clears the pending item and the
                // dialog. With no task running, the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Applies only to expandable playlists. EXPANDED status expands again, and SAVED loads the
     * JSON file with the one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio603759_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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

        // The refresh item exists only for expandable playlists. Keeping a reference lets the
        // spinner be placed on it, and a request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; a repeat
     * mode not listed falls to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        if (shuffleMenu != null) {
            shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleSubMenu.findItem(shuffleId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                case OFF:
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatOption = repeatSubMenu.findItem(repeatId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Transport and share items are handled inside the switch. The shuffle and repeat submenu
     * items only pick a mode, which is applied after the switch without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

    boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio603759_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603759");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // With a prepared service, the text is listening_to around its now-playing text, plus
            // the current item's URI when it has one. Without one, the playlist's current item
            // goes through buildNowPlayingText. An empty result falls back to NowPlayingFormatter
            // with currentTrackIndex.
            case R.id.share:
            {
                String trackItem = "";
                if (audioService != null && audioService.isPrepared()) {
                    trackItem = audioService.getNowPlayingText();
                    if (trackItem == null || trackItem.length() == 0
                            || trackItem.equals(getString(R.string.no_track))) {
                        trackItem = "";
                    } else {
                        trackItem = getString(R.string.listening_to, trackItem);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (trackItem.length() > 0) {
                            trackItem += " ";
                        }
                        trackItem += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackItem = buildNowPlayingText(audioItem);
                }
                if (trackItem.length() == 0) {
                    trackItem = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentTrackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackItem);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;
        }

        // The shuffle mode is applied even without a playlist, but handled stays false, so super
        // also receives the item. A repeat mode is applied only with a playlist.
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }

        if (repeatMode != null && playlist != null) {
            setRepeatMode(repeatMode, null);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A grant in the first result runs the stored action for the stored track; a denial does
     * nothing more. The pending pair is cleared afterwards in every case, including codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Raised when state is retained for a configuration change; onPause lowers it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details flow and UI flags under the keys onCreate reads. The dialog's scroll is
     * captured only while details are showing; otherwise no scroll key is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The scroll position and current track are stored each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running details fetch and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, binds the
     * cache service, registers the three local receivers, and refreshes the controls. The
     * connections and broadcasts then update the UI as they arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null,
                    Audio603759.this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603759.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels cache sync,
     * unbinds both services and unregisters the receivers. It also drops the cached views and the
     * spinner so the next onStart starts fresh. audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio603759_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a bound or pending connection. onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshProgress();
        resetTitleBlink();
    }

    /**
     * Return from the write-settings screen. With the grant, a stored request moves on to the
     * storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle result of request for write settings permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called on every showDialog. For 2 it fills the details view, showing each section only when
     * its text is non-empty. For 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Each section has a heading, a divider and a text view that are shown or
                    // hidden together; the same pattern repeats for album, year, stream statistics
                    // and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text2 = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text2 != null) {
                            text2.setText(trackInfoArtist);
                            text2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text2 != null) {
                            text2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs on a later pass of the message
                                // queue, after the dialog's views have been laid out, rather than
                                // on an unmeasured ScrollView.
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Three fetch paths: a live stream reads metadata unless its URI is the one that last
            // gave none; an asset opens a descriptor under the playlist folder; any other item is
            // read by FileInfoTask from its URI. The task is stored so cancelling dialog 3 or
            // onDestroy can stop it.
            case 3:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackDownloadListener receiver = new TrackDownloadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoReceiver receiver = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor fd;
                                String filename = item.uri;
                                // Example: folder sounds and URI bell.mp3 open sounds/bell.mp3; a
                                // null or empty folder opens bell.mp3 as it is.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so an error toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's, stores it, and shows the
     * optional toast. Turning shuffle on reshuffles this playlist. The service's list is
     * reshuffled only when hasSameOrder reports that its order differs from this one's, or when
     * there is no activity playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listIsSame = (playlist != null) ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!listIsSame) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with inactiveColor. SHUFFLE keeps the current
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service through setRepeatMode and to the playlist field; then the icon
     * and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ by tint, inactive versus accent;
     * ONE_TRACK uses the repeat-one icon. The filter set after the switch is the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Shows a generic confirmation dialog with the given text message and listener.
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; a
        // back-press goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates the play and pause buttons visibility based on the current playback state.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service holds this playlist;
        // otherwise play shows. Once both views exist, the two are never visible together.
        boolean isPlayable = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * For each playlist item, reconciles the cache service's records with files on disk and with
     * the playback state, off the main thread. The list is redrawn in onPostExecute if any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio603759 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            Boolean result = (Boolean)resultObject;
            // Nothing is redrawn for a cancelled task or when no record changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] unused) {
            CacheItem info;
            boolean needUpdate = false;
            boolean downloadQueued = false;
            int count;
            int size;
            Playlist playlist = activity.playlist;
            String path;
            boolean gotItem;

            // Without a playlist or a cache service, the task reports no change.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no item here is treated as the playing one.
                    boolean playlistMatches =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            playlistMatches
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    AudioItem item;
                    boolean isCurrentlyPlaying;
                    for (count = 0, needUpdate = false,
                                 size = activity.playlist.size();
                         count < size && !isCancelled(); count++) {
                        item = activity.playlist.getItem(count);
                        if (item != null) {
                            path = item.uri;
                            isCurrentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                info = activity.cacheService.getItem(path);
                                // A record marked cached loses its cached flag when its file is
                                // gone, and also whenever caching is disabled.
                                if (info.cached) {
                                    gotItem = cacheEnabled && isCachedFile(activity, info.fileName);
                                    if (!gotItem) {
                                        activity.cacheService.setItemFlag(path, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    // A downloaded but unflagged record is flagged if its file
                                    // exists; otherwise it goes back to NONE. Either way the list
                                    // needs a redraw.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        gotItem = cacheEnabled && isCachedFile(activity, info.fileName);
                                        if (gotItem) {
                                            activity.cacheService.setItemFlag(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            } else {
                                info = null;
                            }

                            // An item with no cache record counts as NONE, so it is neither queued
                            // nor stopped below.
                            CacheItem.CacheState status;
                            if (info != null) {
                                status = info.state;
                            } else {
                                status = CacheItem.CacheState.NONE;
                            }

                            // Queue downloads if required
                            if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadWithDefaults(item.uri);
                                }

                                // Stop anything that isn't currently playing or paused
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isCurrentlyPlaying)) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }

                            // Update current/active item playback status if needed.
                            if (playlistMatches && isCurrentlyPlaying) {
                                // A playing service marks the current item STREAMING or PLAYING
                                // depending on isStreaming, and a paused one marks it PAUSED. A
                                // stopped service changes nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flags are reconciled; queuing and
                    // playback states are left alone.
                    for (count = 0, needUpdate = false;
                         count < activity.playlist.size() && !isCancelled(); count++) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item != null) {
                            String filePath = item.uri;
                            CacheItem info2 = null;
                            if (activity.cacheService.hasItem(filePath)) {
                                info2 = activity.cacheService.getItem(filePath);
                                if (info2.cached) {
                                    if (!(cacheEnabled
                                            && isCachedFile(activity, info2.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        needUpdate = true;
                                    }
                                } else if (info2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled
                                            && isCachedFile(activity, info2.fileName)) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (Boolean)needUpdate;
        }
    }

    /**
     * True only when the cache service exists, the name is non-empty, and the path getItemPath
     * maps it to exists on disk.
     */
    private static boolean isCachedFile(Audio603759 activity, String filePath) {
        return activity.cacheService != null
                && filePath != null && filePath.length() > 0
                && new File(activity.cacheService.
                getItemPath(filePath)).exists();
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view == null) return;
        id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service, then starts it at the playlist's
            // current index, or at 0 without a playlist. Pressing play therefore switches the
            // service to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio603759_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603759");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist is in the service, the service moves the track. Otherwise only
            // the local current index moves and the list is redrawn; no playback starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
            // Toggles between SEQUENTIAL and SHUFFLE according to the mode getShuffleMode reports,
            // with a toast stating the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEventName();
        getString(R.string.Audio603759_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603759");
    }

    /**
     * Moves the playlist to the index and takes the row's item from the adapter. If both the item
     * and the service exist, the service gets this playlist and starts at the index. titleView is
     * cleared so the next title update finds the view again. A service without a live binding, as
     * after onServiceDisconnected, is rebound with the same play intent.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                startService(intent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Each entry's item id is the track index, and its group id is the action
     * onContextItemSelected switches on: 6 details, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int intValue;
        AudioItem trackItem = null;
        String toastText = null;
        int toastDuration = Toast.LENGTH_LONG;
        Intent intentAction = null;

        intValue = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (intValue == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound first needs the write-settings grant on API 23 and later, then the
            // storage permission. Both steps carry the action and index in the pending fields.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_SET_RINGTONE, intValue);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, intValue);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_SET_NOTIFICATION, intValue);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, intValue);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_SET_ALARM, intValue);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM, intValue);
                    }
                }
                break;

            // Shares one row's text from buildNowPlayingText, or the NowPlayingFormatter fallback
            // when that is empty. A missing playlist or item shows a toast instead.
            case 4:
                if (showShareOption) {
                    if (playlist != null) {
                        trackItem = playlist.getItem(intValue);
                        if (trackItem != null) {
                            String playingText = buildNowPlayingText(trackItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        NowPlayingFormatter.format(this, currentTrackIndex));
                            }

                            intentAction = new Intent(android.content.Intent.ACTION_SEND);
                            intentAction.setType("text/plain");
                            intentAction.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastText = getString(R.string.error_no_playlist);
                    }

                    if (toastText != null) {
                        Toast.makeText(this, toastText, toastDuration).show();
                    }
                    if (intentAction != null) {
                        startActivity(intentAction);
                    }
                }
                break;

            // Starts the details flow: the item is stored, and onPrepareDialog for dialog 3 starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    trackItem = playlist.getItem(intValue);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 hold cache and playback actions. Any intentAction or toastText they
            // set is acted on after the inner switch.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                switch(item.getGroupId()){
                    // Download and play: a play intent for this track and playlist, carrying a
                    // load intent for the saved playlist file, is wrapped in a PendingIntent. It
                    // is handed to the cache download as its autoplay intent, either directly or
                    // inside a DOWNLOAD intent.
                    case 11: // Download and play
                        if (playlist != null) {
                            trackItem = playlist.getItem(intValue);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                Playlist newList = playlist;
                                int index = intValue;
                                AudioItem selectedItem = trackItem;
                                // Each PendingIntent gets its own code from RequestCodes.next, so
                                // the load and play PendingIntents are not matched to an earlier
                                // one with the same code and intent.
                                int requestCode = RequestCodes.next();
                                Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                                if (newList != null) {
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", newList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio603759_PlaylistManager.getPrefsName());
                                if (selectedItem.title != null && !selectedItem.title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", selectedItem.title);
                                }
                                String fileName = "Audio603759_playlist.json";
                                Intent loadIntent = Audio603759_PlaylistManager.createLoadIntent(this, fileName);
                                PendingIntent load = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", load);
                                PendingIntent pendingIntentService = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingIntentService != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadItem(selectedItem.uri,
                                                false, true, pendingIntentService);
                                    } else {
                                        Intent intent1 = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent1.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", selectedItem.uri);
                                        intent1.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                        intent1.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
                                                pendingIntentService);
                                        startService(intent1);
                                    }

                                    getAnalyticsEventName();
                                    getString(R.string.Audio603759_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio603759");
                                } else {
                                    toastText = getString(R.string.error_unable_to_start_audio_service);
                                }
                            }
                        }
                        break;
                    // Only downloadable, non-stream items are downloaded, through the bound
                    // service or a DOWNLOAD intent with autoplay off.
                    case 12: // Save to Device
                        if (playlist != null)  {
                            trackItem = playlist.getItem(intValue);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadWithDefaults(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    case 13: // Cancel Save to Device
                        if (playlist != null) {
                            if (cacheService != null)   {
                                trackItem = playlist.getItem(intValue);
                                if (trackItem != null) {
                                    cacheService.cancelDownload(trackItem.uri);
                                }
                            }
                        }
                        break;
                    case 14: // Play
                    case 15: // Play, same as 14
                        playTrack(intValue);
                        getAnalyticsEventName();
                        getString(R.string.Audio603759_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603759");
                        break;
                    // Pause and stop act only on the service's current track when the service
                    // holds this playlist. startPosition and auto-play are reset before the intent
                    // is built.
                    case 16: // Pause
                        if (audioService != null && playlist != null) {
                            boolean playing = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            playing = playing && playlist.isCurrentIndex(intValue);
                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intentAction = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                            }
                        }
                        break;
                    case 17: // Stop
                        if (audioService != null && playlist != null) {
                            boolean playing = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            playing = playing && playlist.isCurrentIndex(intValue);
                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intentAction = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                            }
                        }
                        break;
                    // For the playing track, reset seeks to the start and zeroes its stored
                    // progress. A track that is not playing only has its stored progress zeroed,
                    // which needs the cache service. The list is redrawn when either happened.
                    case 18: // Reset to Beginning
                        if (audioService != null && playlist != null) {
                            boolean resetList = false;
                            boolean playing = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            playing = playing && playlist.isCurrentIndex(intValue);
                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(
                                            playlist.getUri(intValue), 0);
                                }
                                resetList = true;
                            } else if (cacheService != null)     {
                                cacheService.setItemProgress(
                                        playlist.getUri(intValue), 0);
                                resetList = true;
                            }
                            if (resetList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes through the bound cache service, or else through a DELETE intent
                    // started after the inner switch.
                    case 19: // Remove from Device
                        if (playlist != null) {
                            trackItem = playlist.getItem(intValue);
                            if (trackItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(trackItem.uri);
                                } else {
                                    intentAction = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intentAction.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);

                                }
                            }
                        }
                        break;
                }
                if (intentAction != null) {
                    startService(intentAction);
                }

                if (toastText != null) {
                    Toast.makeText(this, toastText, toastDuration).show();
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Example: title "Song", album "A", artist "B" and year "Y" give "Song (A, B, Y)"; without the
     * album the result is "Song (B, Y)". A linked item adds a space and its URI. Without a title
     * only the URI is used. A non-empty result is wrapped in listening_to; an empty one stays
     * empty.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            String playingTitle;
            String playingAlbum;
            String playingArtist;
            String playingYear;
            playingTitle = trackItem.title;
            if (playingTitle != null && playingTitle.length() > 0) {
                playingAlbum = trackItem.album;
                playingArtist = trackItem.artist;
                playingYear = trackItem.year;

                boolean hasAlbum = (playingAlbum != null && playingAlbum.length() > 0);
                boolean hasArtist = (playingArtist != null && playingArtist.length() > 0);
                boolean hasYear = (playingYear != null && playingYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += playingTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += playingAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + playingArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + playingYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += playingArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + playingYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += playingYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText += playingTitle;
                }

                if (trackItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else {
                String title = trackItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = trackItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the scroll. A pending auto-play runs only when the service is stopped, or paused on
     * a different playlist. A service that is playing anything, or paused on this playlist, is
     * left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
        if (audioAdapter == null) {
            final PlaylistAdapter newAdapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio603759);
            recyclerView.setAdapter(newAdapter);
        } else {
            audioAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        // Start auto-play if it was requested.
        if (playlist != null && audioService != null) {
            boolean playlistSame;
            boolean playThis = false;
            if (autoPlayTrackIndex >= 0) {
                playlistSame = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistSame)) {
                    playThis = true;
                }
                if (playThis) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed whether or not it was played, so it never fires
                // later.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirstTrack) {
                playlistSame = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistSame)) {
                    playThis = true;
                }
                if (playThis) {
                    playTrack(0);
                }
            } else {
                // Without an explicit index or a first-track request there is nothing more to do.
                return;
            }
            // The first-track request is consumed here even when it did not play.
            autoPlayFirstTrack = false;
        }
    }

}
