/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService and shows cache state through a bound AudioCacheService. The playlist comes either
 * straight from resource arrays or from the Audio603683_PlaylistManager service, which loads,
 * expands and saves it and answers through local broadcasts. onStart binds both services and
 * registers the broadcast receivers, and onStop undoes all of it, so the service fields and views
 * are only usable between those two calls. Player state reaches the seek bar, time labels and
 * play/pause buttons through broadcasts and a one-second updater. Shuffle and repeat choices
 * persist in shared preferences. Row context menus set ringtone, notification or alarm sounds
 * after the needed permissions, show a track info dialog, or drive downloads.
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
 * The screen is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Every callback runs on the main thread and reads
 * the shared playlist, audioService and audioCacheService fields directly.
 */
public class Audio603683  extends MivorioActivity
    implements  View.OnClickListener
        , PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one ad policy; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdPolicy licenseChecker = new MivorioActivity.AdPolicy();

    /**
     * Background pass that brings the cache database's entries for this playlist in line with the
     * files on disk and with the player's live state. It returns true when it wrote any flag or
     * status, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning screen, read on the worker thread for its playlist and services and on the main
         * thread for its recycler view; neither method checks it for null, so it must be assigned
         * before execute.
         */
        Audio603683 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Set only when a database flag or status is written, so an unchanged pass skips the
            // full list redraw.
            boolean modified = false;

            // With no playlist or no bound cache service there is nothing to compare, and the
            // result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass; with caching off, every isDownloaded check below is false,
                // so flagged entries lose their flag and DOWNLOADED entries go back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String uri;

                // With a bound audio service the pass also marks the current item's playing state
                // and stops stale PLAYING or STREAMING entries; without one it only checks files.
                if (activity.audioService != null) {
                    // When the player holds some other list, the selection becomes
                    // AudioItem.empty(), and every later selection check also requires
                    // playerHasList, so no row of this list is treated as the playing one.
                    final boolean playerHasList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = playerHasList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends
                    // the scan between items rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        final boolean isSelectedItem = item.isSameAs(selectedItem);
                        // Flag and status reconciliation only touches items that already have a
                        // database entry; the live playing-state update further down runs for the
                        // selected item whether or not it has one.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem dbItem = activity.audioCacheService.getItem(uri);
                            // Pinned items only have their presence on disk checked.
                            if (dbItem.cached) {
                                // A flagged entry keeps its flag only while caching is on and its
                                // file exists under the cache service's item path; otherwise the
                                // flag is cleared.
                                boolean isDownloaded = cacheEnabled && activity.cachedFileExists(dbItem.fileName);
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else {
                                // An unflagged entry is only checked when it says DOWNLOADED: a
                                // present file turns the flag on, a missing one resets the status
                                // to NONE. Example: caching disabled and state DOWNLOADED gives
                                // isDownloaded false, so the status becomes NONE.
                                if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = cacheEnabled && activity.cachedFileExists(dbItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }

                            // state comes from the snapshot read before the writes above, so an
                            // entry just reset from DOWNLOADED to NONE is still judged by
                            // DOWNLOADED here.
                            final CacheItem.CacheState state = dbItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is downloadable and not a live stream; starting a download does
                            // not set modified.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the player's
                                // current item of this list is stale, so it is set to STOPPED.
                                if (!playerHasList || !isSelectedItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // For the player's current item the status follows the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // the entry as it is.
                        if (playerHasList && isSelectedItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file presence is reconciled; each
                    // continue skips an entry that needs no write, so modified is only set by a
                    // real change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem dbItem = activity.audioCacheService.getItem(uri);
                            // Flagged entry: nothing to do while the file is there; otherwise the
                            // flag is cleared and modified is set below.
                            if (dbItem.cached) {
                                boolean isDownloaded = cacheEnabled && activity.cachedFileExists(dbItem.fileName);
                                if (isDownloaded) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                // Unflagged entries other than DOWNLOADED need no file check and
                                // are skipped.
                                if (dbItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isDownloaded = cacheEnabled && activity.cachedFileExists(dbItem.fileName);
                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(final Boolean modified) {
            // A cancelled task or an unchanged pass leaves the list alone; otherwise every row is
            // rebound so the cache indicators match the new database state.
            if (!isCancelled() && modified && activity.recyclerView != null) {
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
     * Cancelled with interruption and cleared in onStop, so no pass outlives the bound cache
     * service.
     */
    private CacheSyncTask cacheTask;

    // Views
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators; updateControlColors sets it to primaryColor and
     * then, when a toolbar theme exists, to that theme's secondary text color.
     */
    private int secondaryColor = 0xDFFFFFFF;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility the blink runnable applies; starting false means the first tick hides the
     * time label.
     */
    private boolean blinkVisible = false;

    // Player
    private boolean bindRequested = false;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; together with
     * bindRequested it keeps onStart and playTrack from binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService from onStart, so a failed bind leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist
    private Playlist playlist;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate which row context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Passed to NowPlayingFormatter to build share text when neither the service nor the playlist
     * yields any.
     */
    int selectedIndex = -1;
    /**
     * Mirrors the text last put in the title view; comparing it with the no_track string decides
     * whether a new now-playing text may replace it, and it is saved so the title survives
     * recreation.
     */
    private String statusText;
    private int backgroundColor;
    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; dialog changes from fetch callbacks are posted
     * through it.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * Means progress was requested while the refresh menu item did not yet exist;
     * onCreateOptionsMenu shows it once the item is found. It is saved and restored across
     * recreation.
     */
    private boolean refreshProgressShown;
    private boolean refreshAvailable;
    /**
     * Uri of the last live stream whose metadata fetch came back empty; isNewBadHtml makes the
     * info dialog skip fetching that stream again. Volatile because fetch tasks may read it from
     * another thread.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a list that must be expanded through the playlist
     * manager; it then drives loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service are ready;
     * cleared when either refreshList or onServiceConnected acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once when list and
     * service are ready and then reset to -1; it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;

    // Set while the activity is being recreated after a configuration change
    private boolean retainedInstance;

    // Pending ringtone/notification/alarm request
    private int permissionRequestCode = -1;
    /**
     * With permissionRequestCode it carries a ringtone, notification or alarm request across the
     * permission dialog or the system settings screen; -1 in either means nothing is pending. The
     * code values 1, 2 and 3 are the context-menu group ids, later mapped to sound types 1, 2 and
     * 4.
     */
    private int pendingTrackIndex = -1;

    // Metadata display dialog
    boolean trackInfoShowing;
    /**
     * Text for the track info dialog; all of these are saved in onSaveInstanceState and restored
     * in onCreate so a dialog open during recreation comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read on save and applied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; a non-null value in saved state tells onCreate that a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled or the screen is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receives the audio service binding. On connect it decides which Playlist object both sides
     * use and runs any pending auto-play, which needs both the list and the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // The service instance is reached through the binder's serviceRef; the steps below
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update play and pause buttons
            updatePlayerUi();
            // Reconnecting while this list is paused restarts the blinking time label, which the
            // UI refresh above stopped.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service list of the same identity is adopted, so the screen and the
            // service then work on one Playlist object; an empty or missing service list is
            // replaced by this screen's. A non-empty service list of some other identity is left
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // startPosition 0 and auto-play off stop the service from resuming or starting
                    // on its own after the list is handed over.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list, so this screen's list becomes its list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Execute any early loads started before
                // we had a working list ready and loaded
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =  new ServiceConnection()  {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connect switches the service to the shared audio_cache.dat file and passes this
            // screen's own cache file name to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603683_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the flag, so the label alternates between shown and hidden once
                // per BlinkTimer period.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself one second later while the service is playing, so ticks stop by themselves
     * once playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * With the refresh menu item present, its action view becomes the refresh_progress layout at
     * once; without it, refreshProgressShown records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startProgressNow;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressNow = false;
        } else {
            startProgressNow = true;
        }
        refreshProgressShown = startProgressNow;
    }

    /**
     * Restores the normal refresh icon and drops any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up again on each call because onStop clears the field, and nothing is done when
     * the layout has none.
     */
    private void updatePlayerUi() {
        // Update seekbar and time related views
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar the rest of the controls are left as they are.
        if (seekBar == null) {
            return;
        }
        // Either no service or the service is playing some other list: every control shows the
        // idle state.
        if (audioService == null ||
                !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are rebound so list indicators reflect the idle state as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
            // Before the player is prepared only the progress is zeroed; the maximum, times and
            // title wait for a later call, such as the Playing broadcast.
            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when there is no title view, no
                // text yet, or the no_track text; a message already set, such as an error, stays.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTimeText;
                String totalTimeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTimeText);
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            // The listener is set again on every call. Only user drags seek, and only while the
            // service plays this list; the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {

                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {

                }

                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Programmatic progress updates arrive with fromUser false and never seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Besides stopping the timer, the label is forced visible so it cannot stay hidden if blinking
     * stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is running and it
     * is this screen's list. The buttons are looked up lazily because the controls are inflated
     * from a stub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        // Update the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazy lookup; the label keeps its text even when the view is missing at this moment.
     */
    private void setCurrentTime(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons still see the latest text. onStop and playTrack clear titleView to force a new
     * lookup.
     */
    private void setTrackTitle(final String executedMethod) {
        statusText = executedMethod;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(executedMethod);
        }
    }

    /**
     * Sound types 1, 2 and 4 name ringtone, notification and alarm; any other value throws
     * IllegalArgumentException, so callers map menu codes to these three first.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; when the theme has no toolbar theme attribute,
     * primaryColor keeps its previous value.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts as the primary and is replaced by the theme's secondary text
        // color derived from it when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }
        // Play, pause, previous, next, title and both time labels take the primary color; only the
        // shuffle and repeat indicators take the secondary color, which updateShuffleIcon and
        // updateRepeatIcon apply again for inactive modes.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows a toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, final int type) {
        if (!isExternalStorageMounted()) {
            String soundMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, soundMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist==null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index gives null and the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String soundMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, soundMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones (type 1) need a phone; notification and alarm sounds are allowed on
        // devices without telephony.
        if (!isPhoneSupported() &&
                type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Work continues in the service, so the result arrives by broadcast after this method has
        // returned.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * ringtoneType here is the menu code 1, 2 or 3, stored with the row index so the answer from
     * the permission dialog can finish the request. With the storage permission already held the
     * sound is set at once and nothing stays pending.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // When the permission is already held, the sound is set at once without a dialog.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK asks the system with permissionRequestCode as the request code, which
                // onRequestPermissionsResult maps back to a sound type; Cancel, any other button
                // and dismissal clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603683.this,
                                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel shares the default branch, so both drop the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionRequestCode);
            }
        } else {
            // We already have permission, just go ahead...
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                // Menu code 3 is the alarm, whose sound type is 4. Example: the alarm entry on row
                // 5 leads to setAsSound(5, 4).
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path so a later settings result cannot replay this request.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when WRITE_SETTINGS is not granted. The request is stored, and OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then continues
     * with the storage permission step.
     */
    private void requestSettingsPermission(final int ringtoneType, final int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in the uri must match the application id, or
                                // the settings screen opens for a different app.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 using the stored row index; denial
     * does nothing. The pending request is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingTrackIndex;
                    setAsSound(index, 1);
                }
                break;

            case 2: // Notification
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingTrackIndex;
                    setAsSound(index, 2);
                }
                break;

            case 3: // Alarm
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingTrackIndex;
                    setAsSound(index, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path so a stale index cannot reach a later request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when switching to
     * SHUFFLE, then updates the icon, saves the mode under PLAYLIST_MODE and shows the message if
     * it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newValue, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local list's,
                // so a list the screen shares with the service is not shuffled a second time; with
                // no local list it is always shuffled.
                boolean differentPlaylists = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newValue);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        // commit writes synchronously, so the mode is stored before this method returns.
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", newValue.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and saves it under
     * REPEAT_MODE; the menu passes a null message and shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newValue, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        updateRepeatIcon(newValue);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", newValue.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button argument; cancel
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary color, SHUFFLE keeps the current
     * drawable in the primary color; any other value falls back to the sequential look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both in the primary color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the primaryColor filter applied
                    // after the switch.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast is updated and shown.
     */
    private void showToast(final String text) {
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
     * Hands the manager a Playlist built from this screen's key, modes and owner class, then
     * starts the EXPAND action with the four resource array ids, asking for a save afterwards. The
     * reply comes as PLAYLIST_EXPANDED or ERROR, and refresh progress stays visible until then.
     */
    private void expandPlaylist() {
        Intent intent =  new Intent("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio603683_PlaylistManager.class);

        // The builder gets no tracks here; the track data travels as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603683/playlist_21";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the list over to the playlist manager service.
        Audio603683_PlaylistManager.setCurrentPlaylist(builder.build());

        // Files, titles, descriptions and types are parallel arrays that the manager reads by
        // resource id.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio603683_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio603683_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603683_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio603683_track_types);

        // Same file name that loadPlaylist and savePlaylist use, so all three actions work on one
        // stored list.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603683_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata; artist, album and year
     * are always cleared, so those dialog sections stay hidden.
     */
    private void setTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Song" with a non-empty song title gives "Song", two line
            // separators, then the song title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                audioItem.title;
            // Listing: online or offline by a non-zero status, then current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcastInfo = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        // The empty string on the no-metadata path hides the stream section of the dialog.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes. The task and item are cleared at once so saved state no longer
     * reports a fetch, and the dialog switch is posted to the main thread through the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        // Posting swaps the progress dialog (3) for the info dialog (2) after the current callback
        // has returned.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    final Audio603683 activity = Audio603683.this;
                    activity.removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    activity.showDialog(2);
                    // A live stream that gave no metadata is not fetched again while it is the
                    // last one.
                    if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it is the last stream whose metadata
     * came back empty.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires the cache service, a non-empty name and an existing file at the path the service
     * builds for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Lowercases the type name and appends the suffix, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Shared preference file for the shuffle and repeat modes; the list position and player state
     * go to the activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the stored list if it is no older than lifespan milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long lifespan) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio603683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603683_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", lifespan);
        startService(intent);
    }

    /**
     * Stored names go through valueOf, so a name that is not a RepeatMode constant throws
     * IllegalArgumentException; OFF is the default when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeText);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeText);
        } else {
            return null;
        }
    }

    // The saved user choice wins; otherwise the local playlist's,
    // the service's, or the default mode is used.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = loadRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same order as getRepeatMode: saved choice, local list, service, then SEQUENTIAL.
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
     * Defaults to the top row when no position was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
     * name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current list, then
     * restores the scroll position and runs any auto-play that was waiting for the list.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    this.playlist,
                    R.layout.audio_list_row_audio603683));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Execute any early loads started before
        // we had a previous expanded list present.
        if (playlist != null && audioService != null) {
            // Auto-play never interrupts running playback: it starts only when the service is
            // stopped, or paused on a different list. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always qualifies and a paused one
                // only when its list is another one.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here; autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager reads the list from the static handoff set just before starting it; the reply is
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio603683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603683_playlist.json");
        Audio603683_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service list is identical to the local one it is simply replaced. A
                // service list of another identity means the service plays something else, and
                // nothing is handed over. Otherwise the current track is carried into the new
                // list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the playing track was at 3 and sits at
                    // 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows draw the right
                // indicator.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Marks the track current on the local list, hands the list to the service and sends the play
     * action with the index. Nothing is sent when the adapter has no item at that index or the
     * service is not bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // Set before the hand-over so the list the service receives already points at the
            // chosen track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);

            startService(serviceIntent);
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind; the UI
            // refresh then comes from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when the bound service holds a list of the same identity as the local one;
     * broadcasts and controls use it to ignore other music.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install time, so no settings screen is needed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing telephony manager counts as phone support; only an explicit PHONE_TYPE_NONE rules
     * it out.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager =
                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls' background as it was; the foreground always goes to
     * updateControlColors, where -1 means the theme color.
     */
    @Override
    protected final void applyColors(final int background, final int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        updateControlColors(foreground);
    }

    /**
     * Order matters: controls are inflated and wired first, saved dialog and title state is
     * restored, then the playlist is built or requested, since refreshList needs the recycler view
     * and layout manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts only reach receivers in this process; onStart registers with this
        // manager and onStop unregisters.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603683_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id. applyColors finds it by
            // R.id.music_controls and casts it to LinearLayout, so the music_controls layout must
            // use that id on a LinearLayout root.
            stub.setInflatedId(View.NO_ID);
            // When the stub yields no view the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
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
        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needTrackInfo;
        // A saved fetch item means the info dialog was still loading, so the playlist is reloaded
        // without an age limit below.
        if (bundle != null) {
            needTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = needTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation the saved state is used
        // instead.
        if (intent != null && bundle == null) {
            // -1 means no track was requested; a value of 0 or more plays once, when both the list
            // and the service are ready. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is requested from storage
        // and a fixed list is built straight from the resource arrays; while it is loading, the
        // screen waits for its broadcast and only restores the refresh availability and progress.
        if (!Audio603683_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603683_track_types,
                    R.array.Audio603683_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A fresh start accepts a stored list up to 86400000 ms, which is 24 hours old;
                // when the info dialog has to come back the age passed is 0.
                loadPlaylist(!trackInfoShowing && !needTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603683/playlist_21";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio603683_track_files,
                        R.array.Audio603683_track_titles,
                        R.array.Audio603683_track_descriptions,
                        R.array.Audio603683_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are computed from
            // the resource arrays.
            if (bundle == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603683_track_types,
                        R.array.Audio603683_track_files);
            }
            if (Audio603683_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded once per creation of the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 picks the text colors of the toolbar theme.
        updateControlColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int button) {
                        // Closing the info dialog by OK or back clears the flag so it is not
                        // brought back after recreation.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Cancels any fetch so its callback cannot post dialogs to a destroyed screen, and stops the
     * blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio and cache services, registers the three receivers once each, and refreshes
     * the controls. onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 is only used to bind; BIND_AUTO_CREATE creates the
        // service when it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
     * both services, unregisters receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save runs through the manager service, so it continues after the screen stops.
        if (playlistExpandable && !Audio603683_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind still in progress, since the connection must be released
        // even before onServiceConnected has run.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next update looks the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    //
    // Menu Callback Methods
    //

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so refreshList can scroll back to it.
        saveListState();
        retainedInstance = false;
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(shuffleItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = repeatSubMenu.findItem(menuId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu dispatch; items that return handled false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // Always shows the no-current-track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the position first so the expanded list opens at the same row, then asks the
            // manager to expand.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio603683_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603683");
                handled = true;
                break;

            // Repeat choices are ignored without a playlist and go to the superclass.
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

            // Share text prefers what the prepared service is playing, title and then url;
            // otherwise the local current track; otherwise NowPlayingFormatter with selectedIndex.
            case R.id.share: {
                String listeningMessage = "";
                final AudioService service = audioService;
                // Example: now-playing text "Song" and a current item with a url give the
                // listening_to text for "Song" followed by a space and the uri.
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (listeningMessage.length() > 0) {
                            listeningMessage += " ";
                        }
                        listeningMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningMessage = formatListeningText(playlist.getCurrentItem());
                }

                if (listeningMessage.length() == 0) {
                    listeningMessage = getString(R.string.listening_to,
                                                 NowPlayingFormatter.format(this, this.selectedIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Shuffle items change the mode but return false so the superclass still sees them.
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

        // The superclass only sees items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise; refresh is kept only
     * for expandable lists, and a deferred progress request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // showRefreshProgress now finds the item, so it shows the progress view and clears the
        // deferred flag.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise the last
     * stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Set when the framework retains state across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to the screen an expandable list is refreshed from the manager's last status:
     * EXPANDED triggers a new expansion, SAVED a reload accepting a list up to one day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603683_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that will replace
     * it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String titleValue = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleValue);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the view has taken the new text; only
                        // the description section restores the scroll.
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } });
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
            }
        } else if (id == 3) {
            // Live streams get a network metadata fetch unless the uri is the last one that gave
            // nothing, assets are read through an asset descriptor, and other items go through
            // FileInfoTask. Each path ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A stream known to give no metadata skips the fetch and shows its info dialog at
                // once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadCallback metadataReceiver = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataReceiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Set so saved state can show that a fetch is under way.
                trackInfoItem = item;
                TrackInfoListener metadataReceiver = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // File tags are not shown: the dialog keeps the item's title and
                        // description.
                        showTrackInfo(item, null);
                    }
                };
                // Asset paths are relative to the playlist folder when it is non-empty. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataReceiver);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioe) {
                        // Opening the asset failed: the fetch state is cleared and the dialog is
                        // shown with empty metadata.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Non-asset items are passed to FileInfoTask by uri.
                FileInfoTask task = new FileInfoTask(metadataReceiver);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed after
            // the current callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Class names come from the activity_000_classes string array.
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
        return getString(R.string.Audio603683_activity_title);
    }

    /**
     * Ads show only when the shared policy allows them for the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds share text from the item: title, then album, artist and year in parentheses when
     * present, then the url; with no title the uri alone is used. Example: title "Song", artist
     * "Band", year "1999", no album gives "Song (Band, 1999)".
     */
    private String formatListeningText(final AudioItem audioItem) {
        String listenTo;

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0 ) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            listenTo = title;

            // Album leads when present, then artist, then year, joined by ", ".
            if(hasAlbum || hasArtist || hasYear) {
                listenTo += " (";
                if (hasAlbum) {
                    listenTo += album;
                    if (hasArtist) {
                        listenTo += ", " + artist;
                    }
                    if (hasYear) {
                        listenTo += ", " + year;
                    }
                } else if (hasArtist) {
                    listenTo += artist;
                    if (hasYear) {
                        listenTo += ", " + year;
                    }
                } else if (hasYear) {
                    listenTo += year;
                }
                listenTo += ")";
            }

            // A url is appended after a space when the item has one.
            if (audioItem.hasUrl()) {
                if (listenTo.length() > 0) {
                    listenTo += " ";
                }
                listenTo += audioItem.uri;
            }

        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            listenTo = audioItem.uri;
        } else {
            listenTo = "";
        }

        // A non-empty result is wrapped in the listening_to text; an empty one stays empty.
        return listenTo.length() > 0 ? getString(R.string.listening_to, listenTo) : listenTo;
    }

    /**
     * Dispatches the control buttons; every action that needs the player is sent as an intent to
     * the service's own class.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play always hands the local list to the service first, so the index sent refers
                // to this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    // With no playlist the index defaults to 0.
                    serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getString(R.string.Audio603683_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603683");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, prev goes to the service; otherwise only the
                // local current index moves and rows are redrawn, with nothing played.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // The local list moves without playback, so the next play starts from the new
                    // current track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getString(R.string.Audio603683_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603683");
    }

    /**
     * The menu group id names the action and the item id carries the row index;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row's item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
             } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as its flag, the same rule setAsSound applies.
            if (ringtoneEnabled && isPhoneSupported()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index,  0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index,  0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the action and the item id is the row index. Groups 1, 2 and 3 go through
     * the permission steps, 4 shares, 6 shows info, and 11 to 19 act on downloads, playback and
     * stored progress.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent = null;
        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS the settings screen comes first and the storage
                    // permission follows in onActivityResult; with it, the storage step runs
                    // directly.
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, itemId);
                    } else {
                        requestRingtonePermission(1, itemId);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, itemId);
                    } else {
                        requestRingtonePermission(2, itemId);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, itemId);
                    } else {
                        requestRingtonePermission(3, itemId);
                    }
                }
                break;

            case 4: // Share
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningMessage = formatListeningText(audioItem);
                            if (listeningMessage.length() == 0) {
                                listeningMessage = getString(R.string.listening_to,
                                        NowPlayingFormatter.format(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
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

            // Starts a download whose completion fires a PendingIntent that plays this row through
            // AudioService, carrying the playlist id, the manager's prefs name, the title and a
            // second PendingIntent that reloads the stored list.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents are not matched to each other or to earlier
                        // ones.
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String titleForIntent = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (listToPlay != null) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603683_PlaylistManager.getPrefsName());
                        if (titleForIntent != null && !titleForIntent.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", titleForIntent);
                        }
                        Intent loadIntent = Audio603683_PlaylistManager.createLoadIntent(this, "Audio603683_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the uri, the auto-play flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio603683_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603683");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // An unbound cache service gets a DOWNLOAD intent without auto-play,
                        // started after the switch.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(itemId);
                buildEventName();
                getString(R.string.Audio603683_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603683");
                break;

            case 16: // Pause
                // Pause applies only to the row that is the current track of the list the service
                // is playing; for other rows no intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;

            case 18: { // Reset position
                if (audioService != null && playlist != null) {
                    boolean indicatorChanged = false;
                    // For the current track of the playing list the player seeks to 0 and the
                    // stored progress is reset; for any other row only the stored progress is
                    // reset. Rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        indicatorChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        indicatorChanged = true;
                    }
                    if (indicatorChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Set by the pause, stop, download and delete branches when the work has to go through an
        // intent.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if the permission is now
     * granted, the stored request goes on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since dismissing the settings dialog clears them.
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Service Listener and Receiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts only while the service plays this screen's list.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return; // Ignore messages from other music than this playlist
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // The state name goes through valueOf, so an unknown or missing name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // since playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full update, which also sets the seek bar range and starts
                    // the one-second updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a title other than no_track is shown, which keeps the stopped screen
                // empty.
                if (text == null || text.length()  == 0 ) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded list becomes the local list with the
     * saved modes, is synced with the service and shown; a list that is not loaded starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: it ends true only when the service
                // is bound and has no list or holds one matching the current local list, and then
                // the new list is pushed to the service again after syncPlaylist.
                boolean different = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    different = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static field rather than the intent.
                Playlist result = Audio603683_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    // syncPlaylist may already have handed the list over; this push also covers a
                    // service that had no list.
                    if (different) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list; expansion also ends the refresh progress, even
                // when no list came back.
                boolean different = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    different = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio603683_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (different) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a list arrived.
                hideRefreshProgress();
            } else if ("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev528355.app506243.Audio603683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf; only ERROR_EXPANDING has an effect, ending
                // the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
