/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and controls playback in a bound AudioService by starting that service with play,
 * pause, stop, previous and next action intents. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes each of these, so the service
 * references and receivers are live only between those two calls. Playlist manager broadcasts
 * replace the playlist field and hand it to the service, and audio service broadcasts update the
 * seek bar, times, title and play/pause buttons. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and copied into both the activity's playlist and the service's playlist.
 * A per-track context menu leads to a track info dialog, sharing, cache downloads, and setting the
 * track as a ringtone, notification or alarm sound after permission checks.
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

import com.mivorio.dev528355.app506243.AudioService.PlaybackState;
import com.mivorio.dev528355.app506243.CacheItem.CacheState;
import com.mivorio.dev528355.app506243.Playlist.RepeatMode;
import com.mivorio.dev528355.app506243.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks, so the PlaylistAdapter built in
 * refreshList reports a track position back here. The same instance is also the click listener for
 * every player button that onCreate wires up, and onClick tells them apart by view id.
 */
public class Audio603742 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Each receiver field is non-null only between onStart and onStop. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so one activity never has two of the same receiver registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available.
     * refreshList and onServiceConnected read it only when autoPlayTrack is negative, and they
     * clear it after use. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The playlist the list shows. PlaylistManagerReceiver replaces it after each load or
     * expansion. onServiceConnected replaces it with the service's own instance when
     * isSamePlaylist reports a match, so from then on both sides share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding by the
     * playlist manager service. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean playlistExpandable;

    //Layout View Variables ====================================================================
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    //Menu Variables ============================================================
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. startRefreshSpinner leaves
     * it true when there is no menu item yet, and onCreateOptionsMenu starts the spinner later
     * when it finds the flag set.
     */
    private boolean spinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
     * expandable playlists, and it is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when this is set, and both dismiss paths of the dialog clear it.
     */
    boolean showingTrackInfo;

    //Track Info Variables =======================================================================================
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. The fields are filled just before
     * showDialog(DIALOG_TRACK_INFO), copied into the views by onPrepareDialog, and written to and
     * read from the instance state so a recreated activity can show the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Its presence in the saved state makes onCreate load
     * the playlist with a max age of 0, and the progress dialog's onPrepareDialog reads it to pick
     * a fetch task.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. hasNewBadHtml compares against
     * it so that stream is not fetched again. The field is volatile, so a write made on one thread
     * is visible to reads on any other.
     */
    volatile String lastBadHtml;
    //Track Info Variables =======================================================

    //Adapter and Adapter View Variables =======================================
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1. The share paths pass it to NowPlayingFormatter.format when no other share text
     * could be built.
     */
    int currentIndex = -1;
    //Adapter View Variables ====================================================

    //Audio Service ========================================
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. onStart therefore does not bind twice while a connection is pending, and
     * onStop unbinds even if the connection never completed.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    //Audio Service ========================================

    //Cache Service ========================================
    private AudioCacheService audioCacheService;
    /**
     * cacheBound holds the return value of bindService straight away. onStop clears it, and
     * onServiceDisconnected also clears it.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader pendingCacheTask;
    //Cache Service ========================================

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means no request. Whichever of refreshList or onServiceConnected first runs with both
     * playlist and service present plays it and resets the field to -1.
     */
    private int autoPlayTrack = -1;

    //Context Menu ===========================================================================
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareContextItem = true;
    private boolean showShareAction = true;
    //Context Menu ===========================================================================


    //Colors =================================================================================
    private int backgroundColor;
    /**
     * Accent used until applyThemeColors resolves one from the toolbar theme. dimColor starts
     * equal to it and is later replaced by the theme's secondary text color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = accentColor;
    //Colors =================================================================================

    private final Handler handler = new Handler();


    /**
     * Negative positions are dropped before playTrack. The analytics event is logged whether or
     * not playTrack could start anything.
     */
    @Override
    public final void onItemClick(final int pos) {
        if (pos < 0)
            return;
        playTrack(pos);
        analyticsEventName();
        getString(R.string.Audio603742_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603742");
    }

    /**
     * Sets the activity's playlist to pos, hands that playlist to the service, and starts the
     * service's play action with the track index. Before sending, it zeroes the service's
     * startPosition and clears its autoplay flag. Nothing is sent when the adapter gives no item
     * at pos or the service is not connected yet.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        // Both the item and the service must exist. Before onServiceConnected runs, a tap on a row
        // therefore plays nothing.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio603742.this, audioService.getClass());
            intent.putExtra(C.ExtraTrackIndex, pos);
            startService(intent);

            // Drops the cached title view, so the next setTrackTitle looks it up again with
            // findViewById.
            trackTitleView = null;
            // Without a live binding, the play intent doubles as the bind intent, and
            // onServiceConnected then refreshes the controls. With a binding the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int btnId = v.getId();
        // Starts the activity playlist's current index, or 0 when there is no playlist, with
        // player type 0 in the extras. It does nothing until the service is connected.
        if (btnId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio603742.this, audioService.getClass());
                final int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(C.ExtraTrackIndex, startTrack);
                intent.putExtra(C.ExtraPlayerType, 0);
                startService(intent);

                analyticsEventName();
                getString(R.string.Audio603742_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603742");
            }
        } else if (btnId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio603742.this, audioService.getClass());
                startService(intent);
            }
        } else if (btnId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio603742.this, audioService.getClass());
                startService(intent);
            }
        } else if (btnId == R.id.prev) {
            // Previous and next go to the service only when it holds this same playlist. Otherwise
            // they move the activity playlist's own cursor and redraw the list, which starts no
            // sound. A toast reports when there is no playlist at all.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (btnId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (btnId == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so the
            // toggle switches it off.
            final ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (btnId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is stored in
            // preferences and announced with a toast.
            final RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with files on disk, and with what the audio
     * service is playing, on a background thread. onPostExecute then redraws the list if any
     * record changed. The activity field must be assigned before execute, because doInBackground
     * reads every input through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Context, Boolean> {

        Audio603742 activity;

        /**
         * Returns true when at least one cache record was changed. A missing playlist or an
         * unbound cache service returns false without touching anything.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            final Playlist playlist = activity.playlist;
            boolean anyNeedUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {

                // With caching disabled, verifyCacheOnDisk is false, so available is false for
                // every record. Every record flagged cached is then unflagged, and every
                // DOWNLOADED record is reset to NONE.
                boolean verifyCacheOnDisk = CacheSettings.isCacheEnabled();
                boolean autoCacheTracks = CacheSettings.isAutoDownloadEnabled();

                // With the audio service connected, the loop also marks the row being played.
                // Without it, the else branch only checks disk consistency.
                if (activity.audioService != null) {

                    // When the service holds another playlist, current is AudioItem.empty() and
                    // currentPlaylistPlaying is false. The STOPPED branch below then applies to
                    // every PLAYING or STREAMING record, whatever active is.
                    final boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem current = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean active = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem state = activity.audioCacheService.getItem(uri);
                                // A record flagged cached whose file is not found is unflagged.
                                // Either case sets anyNeedUpdate so the list is redrawn.
                                if (state.cached) {
                                    boolean available = verifyCacheOnDisk && activity.cachedFileExists(state.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        anyNeedUpdate = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED record is flagged again when its
                                    // file exists, and reset to NONE when it does not.
                                    if (state.state == CacheState.DOWNLOADED) {
                                        boolean available = verifyCacheOnDisk && activity.cachedFileExists(state.fileName);
                                        if (available) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                        anyNeedUpdate = true;
                                    }
                                }
                                final CacheState cs = state.state;
                                // QUEUED items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record is set to STOPPED unless it belongs to the
                                // service's current item in this playlist.
                                if (autoCacheTracks && cs == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadWithDefaults(item.uri);
                                        }
                                    }
                                } else if (cs == CacheState.PLAYING ||
                                        cs == CacheState.STREAMING) {
                                    if (!currentPlaylistPlaying || !active) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        anyNeedUpdate = true;
                                    }
                                }
                            }
                            // The active row's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. This is set even when the
                            // cache service had no record for the uri. In any other service state,
                            // continue skips anyNeedUpdate and leaves the record unchanged.
                            if (currentPlaylistPlaying && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                anyNeedUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, continue skips the update flag for cached records
                    // whose file is present and for unflagged records in any state other than
                    // DOWNLOADED. Only real changes count.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem state = activity.audioCacheService.getItem(uri);
                                if (state.cached) {
                                    boolean available = verifyCacheOnDisk && activity.cachedFileExists(state.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (state.state == CacheState.DOWNLOADED) {
                                        boolean available = verifyCacheOnDisk && activity.cachedFileExists(state.fileName);
                                        if (available) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                anyNeedUpdate = true;
                            }
                        }
                    }
                }
            }
            return anyNeedUpdate;
        }

        /**
         * A cancelled task never redraws. A null result counts as no change.
         */
        @Override
        protected void onPostExecute(Boolean anyNeedUpdate) {
            if (!isCancelled()) {
                if (anyNeedUpdate != null && anyNeedUpdate && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A null or empty name counts as missing without asking the cache service for a path.
     * Otherwise the name is resolved through getItemPath and checked with File.exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Each entry uses the track position as its item id and a C.MenuGroup value as its group, and
     * onContextItemSelected switches on that group. A missing playlist or an out-of-range position
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int menuItemId) {
        if (playlist != null && playlist.isValidIndex(menuItemId)) {
            final AudioItem item = playlist.getItem(menuItemId);
            // The track info entry appears only when the item exists. A null item still gets the
            // other entries under the generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(C.MenuGroupTrackInfo, menuItemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem) {
                // The ringtone entry is hidden on devices without phone service. Notification and
                // alarm entries do not depend on it.
                final boolean hasPhoneService = hasPhoneService();
                if (hasPhoneService) {
                    menu.add(C.MenuGroupRingtone, menuItemId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(C.MenuGroupNotification, menuItemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(C.MenuGroupAlarm, menuItemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareContextItem) {
                menu.add(C.MenuGroupShare, menuItemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only a fully mounted state passes. MEDIA_MOUNTED_READ_ONLY is a different string, so a
     * read-only card makes setRingtone refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE counts as having none, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions are taken as allowed,
     * so the settings screen is never opened there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603742_activity_title);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with maxAgeMs as its age
     * limit. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and on
     * not-loaded it expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(C.LoadPlaylistAction, null, this, Audio603742_PlaylistManager.class);
        intent.putExtra(C.ExtraFileName, C.PlaylistFileName);
        intent.putExtra(C.ExtraMaxAgeMs, maxAgeMs);
        startService(intent);
    }

    // Fills the track info fields of a live stream from its stream metadata
    private void fillStreamTrackInfo(final AudioItem item, final TrackMetadata md) {
        String info;
        // Compared by identity, so only the instance returned by TrackMetadata.empty() counts as
        // no metadata.
        if (md != null && md != TrackMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: item title Radio with song title Tune gives Radio, two line separators,
            // then Tune. An empty song title leaves the item title alone.
            if (md.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + md.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 selects the offline text and any other value selects online. Current
            // and unique listeners, peak, max and bitrate follow, one per line.
            info = getString(md.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, md.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, md.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, md.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Streams carry no artist, album or year here. These fields are blanked so onPrepareDialog
        // hides their rows instead of showing values left from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs as the metadata task's callback. The task references are cleared at once, and the
     * dialog work is posted to the handler, whose looper is the one of the thread that built the
     * activity, so the dialog calls run there.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata md) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, md);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result records the stream's uri in lastBadHtml. hasNewBadHtml then
                    // returns false for that uri, so the next info request for it shows the item's
                    // own text without fetching.
                    if (md == null || md == TrackMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service holds
     * this playlist, play in every other case. Each view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The binder is cast to ServiceBinder and the service is taken from its serviceRef.
     * audioService may still be null afterwards, and refreshPlayerControls and the checks below
     * allow for that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == PlaybackState.Paused)) {
                startTimeBlink();
            }

            // When the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance, so both share one current index and state. A
            // service with no playlist or an empty one receives the activity's. A different
            // non-empty playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over autoPlayPending. Both requests are consumed
                // here only when playlist and service exist. Otherwise refreshList can still pick
                // them up.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the bind, because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to PodcastCacheFilename first, and only then asked
     * to mergeAndDeleteCache with AppCacheFilename.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentCache(C.PodcastCacheFilename);
            audioCacheService.mergeAndDeleteCache(C.AppCacheFilename);
        }

        // pendingCacheTask is dropped together with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Action, extra and broadcast names, menu group ids and file names used between this activity
     * and the services it starts. Group ids must stay distinct, because onContextItemSelected
     * switches on them. The ringtone, notification and alarm groups must also keep the values of
     * the matching permission request codes.
     */
    static final class C {
        C() {
        }

        //Audio service ========================================================================
        static final String ActionPlay = "com.mivorio.dev528355.app506243.audio.action.PLAY";
        static final String ActionStart = "com.mivorio.dev528355.app506243.audio.action.START";
        static final String ExtraPlayerType = "com.mivorio.dev528355.app506243.extra.PLAYER_TYPE";
        static final String ExtraTitle = "com.mivorio.dev528355.app506243.extra.TITLE";
        static final String ExtraTrackIndex = "com.mivorio.dev528355.app506243.extra.TRACK_INDEX";
        static final String ExtraPlaylistId = "com.mivorio.dev528355.app506243.extra.PLAYLIST_ID";
        static final String ExtraManagerPrefix = "com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX";
        static final String ExtraLoadIntent = "com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT";
        static final String ExtraState = "com.mivorio.dev528355.app506243.extra.STATE";
        static final String ExtraSeekPosition = "com.mivorio.dev528355.app506243.extra.SEEK_POSITION";
        static final String ExtraNowPlayingText = "com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT";
        static final String ExtraErrorMessage = "com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE";
        static final String BroadcastStateChanged = "com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED";
        static final String BroadcastNowPlayingTextChanged = "com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String BroadcastPositionChanged = "com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED";
        static final String BroadcastTrackChanged = "com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED";
        static final String BroadcastError = "com.mivorio.dev528355.app506243.broadcast.ERROR";
        //Audio service ========================================================================

        //Audio cache ==========================================================================
        static final String ActionDownload = "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD";
        static final String ActionDelete = "com.mivorio.dev528355.app506243.AudioCache.action.DELETE";
        static final String ExtraFromUri = "com.mivorio.dev528355.app506243.extra.FROM_URI";
        static final String ExtraAutoPlay = "com.mivorio.dev528355.app506243.extra.AUTOPLAY";
        static final String ExtraAutoPlayIntent = "com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT";
        //Audio cache ==========================================================================

        //Ringtone service =====================================================================
        static final String BroadcastRingtoneSet = "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET";
        static final String BroadcastRingtoneError = "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR";
        static final String ExtraAudioItem = "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM";
        static final String ExtraAudioFolder = "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER";
        static final String ExtraRingtoneType = "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE";
        //Ringtone service =====================================================================

        //Playlist manager =====================================================================
        static final String ExtraFileName = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME";
        static final String ExtraMaxAgeMs = "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String ExtraFilesResId = "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID";
        static final String ExtraTitlesResId = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID";
        static final String ExtraDescriptionsResId = "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String ExtraTrackTypesResId = "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String ExtraSaveAfterExpanding = "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String ExtraStatus = "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS";
        static final String BroadcastPlaylistLoaded = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String BroadcastPlaylistNotLoaded = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String BroadcastPlaylistSaved = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String BroadcastPlaylistExpanded = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String BroadcastPlaylistError = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.broadcast.ERROR";
        /**
         * 86,400,000 ms is 24 hours. onCreate and onRestart pass it as the playlist's max age.
         */
        static final long DefaultExpireTime = 86400000L;
        //Playlist manager =====================================================================

        //Menu Groups ================================================
        static final int MenuGroupRingtone = 1;
        static final int MenuGroupNotification = 2;
        static final int MenuGroupAlarm = 3;
        static final int MenuGroupShare = 4;
        static final int MenuGroupTrackInfo = 6;
        static final int MenuGroupDownloadAndPlay = 11;
        static final int MenuGroupDownload = 12;
        static final int MenuGroupCancelDownload = 13;
        static final int MenuGroupPlay = 14;
        static final int MenuGroupResume = 15;
        static final int MenuGroupPause = 16;
        static final int MenuGroupStop = 17;
        static final int MenuGroupResetPosition = 18;
        static final int MenuGroupDelete = 19;
        //Menu Groups ================================================

        static final String AppCacheFilename = "Audio603742_cache.dat";
        static final String PodcastCacheFilename = "audio_cache.dat";
        static final String PlaylistFileName = "Audio603742_playlist.json";
        static final String PlaylistId = "Audio603742/playlist_41";
        static final String LoadPlaylistAction = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.LOAD";
        static final String ExpandPlaylistAction = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.EXPAND";
        static final String SavePlaylistAction = "com.mivorio.dev528355.app506243.Audio603742.PlaylistManager.action.SAVE";

        /**
         * ListIndexKey lives in getPreferences(). The shuffle and repeat keys live in the
         * SharedPrefsName file.
         */
        static final String ListIndexKey = "listIndex";
        static final String ShuffleModeKey = "PLAYLIST_MODE";
        static final String RepeatModeKey = "REPEAT_MODE";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //Broadcast Receiver for activity notifications from AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, so the controls follow only
            // playback of this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (C.BroadcastStateChanged.equals(action)) {
                final String state = intent.getStringExtra(C.ExtraState);
                intent.getIntExtra(C.ExtraPlayerType, 0);
                // PlaybackState.valueOf throws on a null or unknown state name in the extra.
                switch (PlaybackState.valueOf(state)) {
                    // A new track resets progress and time to zero and shows the pause button
                    // before playback actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    // The seek bar is looked up again because onStop nulls the cached one. The
                    // title is cleared only when it shows something other than no_track, so a stop
                    // also wipes an earlier error message.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list, so the row indicators follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (C.BroadcastPositionChanged.equals(action)) {
                // Position updates are dropped while seekBar is null, that is, after onStop and
                // before the next refreshPlayerControls.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(C.ExtraSeekPosition, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if (C.BroadcastNowPlayingTextChanged.equals(action)) {
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // replaced by an empty title unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra(C.ExtraNowPlayingText);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (C.BroadcastError.equals(action)) {
                // Errors are shown in the title line. A broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra(C.ExtraErrorMessage);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (C.BroadcastRingtoneSet.equals(action)) {
                return;
            } else if (C.BroadcastRingtoneError.equals(action)) {
                return;
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A load or expansion result replaces the playlist, a
     * missing saved playlist starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (C.BroadcastPlaylistLoaded.equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the old
                // playlist. A service with no playlist at all counts as playing this one.
                final boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences first, so the new playlist keeps the stored
                // shuffle and repeat settings rather than the modes it was loaded with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio603742_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only this load branch calls savePlaylist. The expanded branch below does
                    // not, and expandPlaylist instead passes ExtraSaveAfterExpanding as true.
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if (C.BroadcastPlaylistNotLoaded.equals(action)) {
                // No saved playlist was found, so expansion is started. Its result arrives in the
                // expanded branch below, which also stops the spinner that expandPlaylist starts.
                expandPlaylist();
            } else if (C.BroadcastPlaylistExpanded.equals(action)) {
                final boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio603742_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (C.BroadcastPlaylistSaved.equals(action)) {
            } else if (C.BroadcastPlaylistError.equals(action)) {
                final String error = intent.getStringExtra(C.ExtraStatus);
                if (error != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist p) {
        // Does nothing until the service is connected. The loaded playlist then waits for
        // onServiceConnected to reconcile it.
        if (audioService != null && p != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.checkConsistency();
                // The identity check uses the playlist field while the rest uses p. Both callers
                // pass the field itself, so both refer to the same object there.
                if (!srvPlaylist.isIdentical(playlist)) {
                    // A service holding an unrelated playlist keeps it: the method returns before
                    // the service is given p.
                    if (!srvPlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    // If the service playlist's index does not point at the service's current
                    // item, the item is searched in p, first with indexOf and then by uri.
                    // Example: found at 5, p's index becomes 5. Not found leaves -1, which
                    // isValidIndex rejects, so p keeps its own index.
                    int pos = srvPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(srvPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            pos = p.indexOf(current);
                            if (pos == -1) {
                                pos = p.indexOfUri(current.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (p.isValidIndex(pos)) {
                        p.setCurrentIndex(pos);
                    }
                }
                // Copies the playback state whenever the service already had a playlist, even an
                // identical one.
                p.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist. p is then handed over with no index
            // mapping.
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. With both playlist and service present, it consumes any pending autoplay
     * request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio603742));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Plays only when the service is stopped, or paused on another playlist, so a track
        // already playing or paused here is not restarted. autoPlayTrack is reset even when
        // playback was skipped, so a request is tried once.
        if (autoPlayTrack >= 0) {
            final boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !currentPlaylistPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            final boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !currentPlaylistPlaying)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }


    /**
     * Builds a playlist from an expander with only key, modes and owner set, and registers it as
     * the manager's current playlist. It then starts the manager's expand action with the four
     * track resource array ids and the playlist file name. The spinner started here is stopped by
     * the expanded broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(C.ExpandPlaylistAction, null, getApplicationContext(), Audio603742_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        //required fields ========================================================================
        expander.key = C.PlaylistId;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        //required fields ========================================================================

        //optional fields ========================================================================
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        //optional fields ========================================================================

        Audio603742_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(C.ExtraFilesResId, R.array.Audio603742_track_files);
        intent.putExtra(C.ExtraTitlesResId, R.array.Audio603742_track_titles);
        intent.putExtra(C.ExtraDescriptionsResId, R.array.Audio603742_track_descriptions);
        intent.putExtra(C.ExtraTrackTypesResId, R.array.Audio603742_track_types);
        intent.putExtra(C.ExtraFileName, C.PlaylistFileName);
        intent.putExtra(C.ExtraSaveAfterExpanding, true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist is put in the manager's static current slot before the save intent starts, so
     * the playlist handed over is the one set here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(C.SavePlaylistAction, null, this, Audio603742_PlaylistManager.class);
        intent.putExtra(C.ExtraFileName, C.PlaylistFileName);
        Audio603742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker is started only from paused states: the Paused broadcast, and on bind or load
     * when the service is paused on this playlist.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, because the blinker may have left it hidden
     * partway through a cycle.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean timeVisible = false;

    /**
     * Last text passed to setTrackTitle. It is kept even when the view is not found, compared with
     * no_track in several places, and saved across recreation.
     */
    private String statusText;

    /**
     * A c of -1 means deriving the accent from the toolbar theme's text color. Because -1 equals
     * 0xFFFFFFFF, opaque white cannot be passed as an explicit accent. If the theme attribute does
     * not resolve, the previous accent stays. dimColor becomes the theme's secondary text color
     * for that accent, and shuffle and repeat start dimmed.
     */
    private void applyThemeColors(int c) {
        if (c == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                accentColor = c;
            }
        } else {
            accentColor = c;
        }
        dimColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        //Set up shuffle and repeat indicators
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = ((ImageView) findViewById(R.id.indicator_repeat));
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The accent is always
     * forwarded, and there -1 again means the theme color.
     */
    @Override
    protected final void applyColors(final int background, final int accent) {
        if (background != -1) {
            backgroundColor = background;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    private static boolean sAllowed = true;
    private static MivorioActivity.AccessChecker sAdChecker = new MivorioActivity.AccessChecker();
    private Toast toast = null;

    @Override
    protected final boolean shouldShowAds() {
        return sAdChecker.isEnabled(this, "none");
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
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603742_activity_title);

        // With View.NO_ID, the inflated root keeps the id from its own layout. applyColors
        // then finds R.id.music_controls only if that root carries the id and is a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = ((ImageButton) findViewById(R.id.prev));
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = ((ImageButton) findViewById(R.id.next));
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadLastState = false;
        // loadLastState is true only when a track info fetch was in progress when the state was
        // saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadLastState = pendingTrackInfoItem != null;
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
            spinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Autoplay extras are read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through the
        // manager, while a plain one is built here from the resource arrays and shown at once.
        // When the manager is loading, its broadcast will bring the playlist, and only the refresh
        // state is restored.
        if (!Audio603742_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio603742_track_types,
                            R.array.Audio603742_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: recreated with a pending track info fetch or an open info dialog,
                // maxAgeMs is 0. Otherwise it is DefaultExpireTime, 24 hours.
                loadPlaylist((loadLastState || showingTrackInfo) ? 0 : C.DefaultExpireTime);
            } else {
                // A synchronous build. refreshList can then start autoplay straight away if the
                // service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                //required fields ========================================================================
                expander.key = C.PlaylistId;
                //required fields ========================================================================

                //optional fields ========================================================================
                expander = expander.addTracks(this, R.array.Audio603742_track_files,
                        R.array.Audio603742_track_titles,
                        R.array.Audio603742_track_descriptions,
                        R.array.Audio603742_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                //optional fields ========================================================================

                playlist = expander.build();

                refreshList();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction come from the saved state,
            // so isExpandable is re-checked only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio603742_track_types,
                                R.array.Audio603742_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio603742_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }
    private int displayRotation = -1;

    /**
     * The running info task is cancelled with interruption and the pending item is dropped. The
     * service is unbound in onStop, so here its reference is only cleared.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the stopped state, the manager's stored status decides what happens to an
     * expandable playlist. EXPANDED runs the expansion again, SAVED reloads it with the 24-hour
     * limit, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio603742_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(C.DefaultExpireTime);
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

    /**
     * Runs only during a configuration-change teardown, after onPause has already cleared the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving on every pause lets refreshList scroll back to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    /**
     * With nothing saved, the index defaults to 0, which is the top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(C.ListIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The guard used by most control paths. False while the service is unbound, when there is no
     * playlist, or when the service holds a playlist that isSamePlaylist does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * -1, meaning no fully visible row such as in an empty list, is stored as 0. The playlist's
     * player state and current index go into the same preferences, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(C.ListIndexKey, index);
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
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final ShuffleMode mode = getShuffleMode();
                final int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem child = sub.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem child = sub.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Preferences win. loadShuffleMode returns a value whenever getSharedPreferences returns an
     * object, defaulting to SEQUENTIAL, so the playlist and service fallbacks apply only if that
     * object is null. getRepeatMode follows the same order with OFF.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode res = loadShuffleMode();
        if (res == null) {
            if (playlist != null) {
                res = playlist.shuffleMode;
            } else if (audioService != null) {
                res = audioService.getShuffleMode();
            } else {
                res = ShuffleMode.SEQUENTIAL;
            }
        }
        return res;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode res = loadRepeatMode();
        if (res == null) {
            if (playlist != null) {
                res = playlist.repeatMode;
            } else if (audioService != null) {
                res = audioService.getRepeatMode();
            } else {
                res = RepeatMode.OFF;
            }
        }
        return res;
    }

    final static String SharedPrefsName = "com.mivorio.dev528355.app506243.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
    }

    private ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a ShuffleMode constant name. Only
        // setShuffleMode writes this key, always with mode.name().
        return prefs != null ? ShuffleMode.valueOf(prefs.getString(C.ShuffleModeKey, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString(C.RepeatModeKey, RepeatMode.OFF.name())) : null;
    }

    /**
     * The refresh item stays only for expandable playlists. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (spinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * spinnerActive stays true only when the menu item does not exist yet, so onCreateOptionsMenu
     * starts the spinner later. Once the action view is set, the flag is cleared because the
     * spinner is showing.
     */
    private void startRefreshSpinner() {
        spinnerActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            spinnerActive = false;
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, and shuffles
     * the activity playlist when turning shuffle on. The service playlist is shuffled again only
     * when hasSameOrder reports its order differs from the activity's. The mode is then stored and
     * shown.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field, so this.playlist is used below to reach the activity's
        // playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                final boolean playlistsMatch = this.playlist != null ?
                        playlist.hasSameOrder(this.playlist) : false;
                if (!playlistsMatch) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(C.ShuffleModeKey, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        spinnerActive = false;
    }

    /**
     * SHUFFLE only recolors with the accent and keeps the current drawable. Every other mode
     * resets the drawable and dims it.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE: {
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK end tinted with the
     * accent, and OFF is dimmed.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * One Toast instance is reused, so quick toggles replace its text instead of queuing separate
     * toasts.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity playlist's field is set
     * directly. The mode is then stored in preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(C.RepeatModeKey, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio603742_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603742");
                res = true;
                break;
            }
            // With a prepared service, the text is listening_to with the now-playing text,
            // followed by the current item's uri when it has a url. Otherwise describeTrack of the
            // playlist's current item is used. If still empty, listening_to wraps
            // NowPlayingFormatter's text for currentIndex.
            case R.id.share: {
                String playingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            playingText = (playingText.length() > 0 ? playingText + " " : "") + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    playingText = describeTrack(currentItem);
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                res = true;
                break;
            }
            // res stays false for the shuffle entries, so super.onOptionsItemSelected is also
            // called for them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    res = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    res = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    res = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio603742.this, audioService.getClass()));

                }
                res = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                res = true;
                break;
            }
        }
        if (!res) {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog only inflates its layout here, and its text is filled by onPrepareDialog
     * each time it shows. Both dismiss paths clear showingTrackInfo, so a recreated activity does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            // Cancelling stops the fetch and removes the dialog. The next request then builds a
            // new one, and its onPrepareDialog starts a fresh fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
     * is written, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScroll != null) {
                    trackInfoScrollY = trackInfoScroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", spinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A null tag returns false. Any uri other than the last empty-result stream returns true.
     */
    private boolean hasNewBadHtml(String tag) {
        return tag != null && !tag.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional field (artist, album, year, stream info, description) shows its
            // heading, divider line and text only when non-empty, and hides all three otherwise.
            // An empty title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleText = (TextView)
                                trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        final View artistHeading = (View)
                                trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine =
                                (View) trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView)
                                trackInfoView.findViewById(R.id.artist_text);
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
                        final View albumHeading =
                                (View) trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine =
                                (View) trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        final View yearHeading =
                                (View) trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine =
                                (View) trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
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
                        final View shoutcastHeading =
                                (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine =
                                (View) trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        final View descriptionHeading = (View)
                                trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine =
                                (View) trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text is laid out.
                                    // The saved offset is restored only when there is a
                                    // description.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                    }
                }
                break;
            }
            // Showing the progress dialog starts the fetch. This case reads pendingTrackInfoItem
            // and picks a task by the item's source, and each result path removes this dialog
            // before showing DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch metadata only when the uri is not the last stream that
                    // came back empty. That stream goes straight to the info dialog with empty
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            final MetadataFetchTask t = new MetadataFetchTask(listener);
                            trackInfoTask = t;
                            t.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Tags are read in the background, and the views are set in a posted
                        // runnable on the handler's thread.
                        pendingTrackInfoItem = item;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A file without readable tags shows the item's title and no
                                // other tags.
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // The asset path is the playlist folder, a slash, then the uri. Example:
                        // folder music and uri a.mp3 open music/a.mp3. If openFd throws, the
                        // dialog shows only the title and description.
                        if (item.isAsset()) {
                            final AssetInfoTask t = new AssetInfoTask(listener);
                            trackInfoTask = t;
                            try {
                                String fileName = item.uri;
                                String subDir = playlist != null ? playlist.folder : null;
                                fileName = (subDir != null && !"".equals(subDir)) ?
                                        subDir + "/" + fileName : fileName;
                                t.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileInfoTask t = new FileInfoTask(listener);
                            trackInfoTask = t;
                            t.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after a cancel, the progress dialog is
                    // just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id carries the track position set in onCreateItemContextMenu, and the group selects
     * the action. An id of -1 and unknown groups go to super, and every handled group returns true
     * even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The write-settings permission comes first and storage permission second. The group
            // value doubles as the permission request code, matching PERMISSION_REQUEST_RINGTONE,
            // _NOTIFICATION and _ALARM_SOUND (1, 2 and 3).
            case C.MenuGroupRingtone:
                if (showRingtoneItem) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(C.MenuGroupRingtone, menuItemId);
                    } else {
                        requestStoragePermission(C.MenuGroupRingtone, menuItemId);
                    }
                }
                break;
            case C.MenuGroupNotification:
                if (showNotificationItem) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(C.MenuGroupNotification, menuItemId);
                    } else {
                        requestStoragePermission(C.MenuGroupNotification, menuItemId);
                    }
                }
                break;
            case C.MenuGroupAlarm:
                if (showAlarmItem) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(C.MenuGroupAlarm, menuItemId);
                    } else {
                        requestStoragePermission(C.MenuGroupAlarm, menuItemId);
                    }
                }
                break;
            // describeTrack gives an empty string for an item with neither title nor uri, and the
            // formatter fallback then supplies the text.
            case C.MenuGroupShare:
                if (showShareContextItem) {
                    Intent in = null;
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        final AudioItem it = playlist.getItem(menuItemId);
                        if (it != null) {
                            String playingText = describeTrack(it);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                            }
                            in = new Intent(android.content.Intent.ACTION_SEND);
                            in.setType("text/plain");
                            in.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (in != null) {
                        startActivity(in);
                    }
                }
                break;
            case C.MenuGroupTrackInfo: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a play intent for AudioService carrying the track index, playlist id, manager
            // prefix, title and a nested PendingIntent for the playlist load. The play intent is
            // wrapped in a PendingIntent and handed to the cache service with the download
            // request, either directly when bound or in an ActionDownload intent.
            case C.MenuGroupDownloadAndPlay: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;
                        final Intent audioIntent = new Intent(C.ActionPlay, null, Audio603742.this, AudioService.class);
                        audioIntent.putExtra(C.ExtraTrackIndex, menuItemId);
                        audioIntent.putExtra(C.ExtraPlayerType, 0);
                        if (p != null) {
                            audioIntent.putExtra(C.ExtraPlaylistId, p.id);
                        }
                        audioIntent.putExtra(C.ExtraManagerPrefix, Audio603742_PlaylistManager.getPrefsKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra(C.ExtraTitle, title);
                        }
                        Intent loadIntent = Audio603742_PlaylistManager.createLoadIntent(this, C.PlaylistFileName);
                        // Each PendingIntent takes its own code from RequestCodes.next().
                        // PendingIntents with equal intents and request codes are matched by the
                        // system, so distinct codes keep them apart.
                        audioIntent.putExtra(C.ExtraLoadIntent, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent resultIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (resultIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, resultIntent);
                            } else {
                                Intent downloadIntent = new Intent(C.ActionDownload, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(C.ExtraFromUri, audioItem.uri);
                                downloadIntent.putExtra(C.ExtraAutoPlay, true);
                                downloadIntent.putExtra(C.ExtraAutoPlayIntent, resultIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio603742_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603742");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case C.MenuGroupDownload: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(C.ActionDownload, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(C.ExtraFromUri, audioItem.uri);
                            downloadIntent.putExtra(C.ExtraAutoPlay, false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it the selection does nothing.
            case C.MenuGroupCancelDownload: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case C.MenuGroupPlay:
            case C.MenuGroupResume: {
                playTrack(menuItemId);
                analyticsEventName();
                getString(R.string.Audio603742_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603742");
                break;
            }
            // Pauses only when the row is the service's current track in this same playlist. Any
            // other row is ignored.
            case C.MenuGroupPause: {
                if (audioService != null && playlist != null) {
                    boolean pausePlayback = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId);
                    if (pausePlayback) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio603742.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case C.MenuGroupStop: {
                if (audioService != null && playlist != null) {
                    boolean stopPlayback = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId);
                    if (stopPlayback) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio603742.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the row the service is on, it seeks to 0 and clears the stored progress. For any
            // other row only the stored progress is cleared, and only with the cache service
            // bound. The list is redrawn when something changed.
            case C.MenuGroupResetPosition: {
                if (audioService != null && playlist != null) {
                    boolean stopPlayback = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId);
                    boolean removePending = false;
                    if (stopPlayback) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        removePending = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                            removePending = true;
                        }
                    }
                    if (removePending) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes directly when the cache service is bound, and otherwise sends an
            // ActionDelete intent with the uri.
            case C.MenuGroupDelete: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(C.ActionDelete, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(C.ExtraFromUri, audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Codes 1 to 3 equal the ringtone, notification and alarm menu groups and are passed to
     * requestPermissions as given. 50 is the startActivityForResult code for the write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The type and track kept across the permission dialogs and the settings screen. -1 means
     * none, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Stores the request, then asks for storage permission, showing a rationale dialog first when
     * the system suggests one. With the permission already granted, it sets the sound at once and
     * clears the pending pair.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio603742.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio603742.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Any other type sets nothing. The pending pair is cleared either way.
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * An empty grantResults array, such as from an interrupted request, counts as a denial. The
     * pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the request and asks before opening the system write-settings screen.
     * onActivityResult continues with the storage step.
     */
    private void requestSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and the which argument tells them apart.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The resultCode is not used. canWriteSettings is checked again, and on success the storage
     * step continues with the remembered type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, and that the item is not a live stream. It then starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows its own toast.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(pos) ? this.playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        // Equivalent to hasPhoneService or a type other than TYPE_RINGTONE.
                        // Notification and alarm sounds are allowed without phone service.
                        if (!(!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(C.ExtraAudioItem, item);
                            intent.putExtra(C.ExtraAudioFolder, this.playlist.folder);
                            intent.putExtra(C.ExtraRingtoneType, ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Binds both services and registers the three receivers. The receivers match on action and
     * Intent.CATEGORY_DEFAULT.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(C.ActionStart, null, this, AudioService.class);
            intent.putExtra(C.ExtraPlayerType, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored at once, unlike serviceBound, which waits for
            // onServiceConnected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver listens for the actions from its C section. TRACK_CHANGED is in the filter
        // but has no branch in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(C.BroadcastStateChanged);
            filter.addAction(C.BroadcastNowPlayingTextChanged);
            filter.addAction(C.BroadcastPositionChanged);
            filter.addAction(C.BroadcastTrackChanged);
            filter.addAction(C.BroadcastError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(C.BroadcastRingtoneSet);
            filter.addAction(C.BroadcastRingtoneError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(C.BroadcastPlaylistLoaded);
            filter.addAction(C.BroadcastPlaylistNotLoaded);
            filter.addAction(C.BroadcastPlaylistSaved);
            filter.addAction(C.BroadcastPlaylistExpanded);
            filter.addAction(C.BroadcastPlaylistError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet, so this can show the no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
     * the sync task, unbinds both services, unregisters all three receivers and drops cached
     * views, so the next onStart starts fresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio603742_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only bindRequested is set, because bindService was already called.
        // audioService keeps its reference until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopTimeBlink();
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist and is
     * prepared, max, progress and times come from the service, with -1 shown as 0:00. Otherwise
     * everything resets to the no-track state and the list is redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms until the service stops
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks only while this playlist is playing. The time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up on first use and then cached. setTotalTimeText works the same way.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is stored even when the view is not found, so a later refreshPlayerControls or
     * onSaveInstanceState still sees it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web uri
     * is added after a space, and an empty title uses the uri alone. A non-empty result is wrapped
     * in the listening_to string; an empty one stays empty.
     */
    private String describeTrack(AudioItem it) {
        String playingText = "";
        if (it != null) {
            String itemTitle = it.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = it.artist;
                String itemAlbum = it.album;
                String itemYear = it.year;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;
                // Each later part gets a comma before it. Example: album B and year 2001 with no
                // artist append (B, 2001).
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += itemArtist;
                        if (haveAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (haveAlbum) {
                        itemTitle += itemAlbum;
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (haveYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                if (it.hasUrl()) {
                    playingText = (itemTitle.length() > 0 ? itemTitle + " " : "") + it.uri;
                } else {
                    playingText = itemTitle;
                }
            } else {
                // Without a title, the uri alone is used, with no url check.
                String uri = it.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = it.uri;
                }
            }
        }
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Flips visibility on each tick. stopTimeBlink forces the text back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself while playing. A -1 position shows 0:00,
     * and setProgress clamps -1 to the bar's minimum of 0. It stops at once if onStop has cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            final int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
}
