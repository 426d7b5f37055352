/*
 * Hosts a playlist screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, with AudioCacheService handling downloads and per-track cache state. The
 * playlist is either built directly from resource arrays in onCreate or requested from
 * Audio603750_PlaylistManager, which loads a saved JSON file or expands the list in the background
 * and answers with local broadcasts. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so service references and receivers are live
 * only between those two callbacks. isPlayingCurrentPlaylist gates most UI updates, so the control
 * bar only mirrors the service while it plays this activity's playlist. Context menu actions cover
 * track info dialogs, sharing, cache commands and setting a track as ringtone, notification or
 * alarm sound, where the last three pass through a write-settings and storage permission flow.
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
 * The adapter reports row taps to onItemClick and row long-presses to onCreateItemContextMenu, and
 * every control-bar button reports to onClick, so the activity is the single listener for list and
 * controls.
 */
public class Audio603750
extends MivorioActivity
implements PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener,
View.OnClickListener {

    /**
     * Static, so every instance shares one policy object; shouldShowAds asks it with the fixed key
     * "none".
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();
    private static boolean adsEnabled = true;

    // Context menu item and group ids
    private static final int MENU_ITEM_NONE = -1;
    /**
     * A menu item's group id selects the action in onContextItemSelected, and its item id carries
     * the playlist position of the long-pressed row. The numbers only need to differ from each
     * other and from MENU_ITEM_NONE.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_LONG_CLICK = 6;
    /**
     * onContextItemSelected handles the cache groups (11 to 19), while onCreateItemContextMenu in
     * this class adds only the long-click, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ADD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_ADD_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Obtained in onCreate. Receivers are registered with it in onStart and unregistered in
     * onStop, and each receiver field is null whenever its receiver is not registered, which also
     * stops onStart from registering it twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned in onCreate from R.id.recycler. Several methods call recyclerView.getAdapter()
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It is null until a load or expand completes on the expandable
     * path, and it can be replaced by the manager's playlist or by the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Stays -1 in this class; it is passed to NowPlayingFormatter.format only when the share text
     * would otherwise be empty.
     */
    int trackIndex = -1;

    // Pending action after the user has answered a permission request
    private int pendingRequestType = -1;
    /**
     * Position of the track whose ringtone, notification or alarm request waits on a permission
     * answer; -1 means none. It is always reset together with pendingRequestType, and
     * onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Track info stuff
    private TrackInfoLoader pendingAd;
    /**
     * Item whose track info is being fetched. It is non-null while the progress dialog is waiting,
     * is saved under "GettingTrackInfo" so a recreated activity can restart the fetch, and is
     * cleared by each completion, failure and cancel path.
     */
    AudioItem pendingTrackItem;
    /**
     * The background task fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open. OK and cancel on that dialog clear it, onPrepareDialog
     * fills the view only when it is true, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings hold what the info dialog displays. They are saved and restored
     * through the bundle so the dialog can be refilled after recreation, and onPrepareDialog hides
     * every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose metadata came back null or empty; hasNewHtml compares
     * against it to skip fetching that stream again. Being volatile, a write from any thread is
     * seen by later reads.
     */
    volatile String lastBadHtml;

    // called when the track info is ready
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // Cleared before anything else so onSaveInstanceState no longer saves a request that has
        // already finished.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog, so a later showDialog for it
                    // builds and prepares a fresh one.
                    Audio603750.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    String newline = System.getProperty("line.separator");
                    // The comparison with TrackMetadata.empty() is by reference, so it only
                    // catches that exact sentinel object; any other metadata object is formatted.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio603750.this.trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio603750.this.trackInfoTitle = item.title;
                        }
                        int resourceId;
                        // A non-zero status selects the online label; zero selects offline.
                        if (trackMetadata.status != 0) {
                            resourceId = R.string.metadata_status_online;
                        }
                        else {
                            resourceId = R.string.metadata_status_offline;
                        }
                        // Each line comes from a formatted string resource; only the bitrate line
                        // has no trailing separator, so the block ends without a newline.
                        shoutcastInfo = Audio603750.this.getString(resourceId) + newline;
                        shoutcastInfo += Audio603750.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline;
                        shoutcastInfo += Audio603750.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline;
                        shoutcastInfo += Audio603750.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline;
                        shoutcastInfo += Audio603750.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        // Without metadata the dialog shows just the item's title and the
                        // statistics section stays empty and hidden.
                        Audio603750.this.trackInfoTitle = item.title;
                    }
                    Audio603750.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier file-info
                    // dialog do not carry over; onPrepareDialog hides these empty sections.
                    Audio603750.this.trackInfoArtist = "";
                    Audio603750.this.trackInfoAlbum = "";
                    Audio603750.this.trackInfoYear = "";
                    Audio603750.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than at a previous dialog's
                    // saved offset.
                    Audio603750.this.trackInfoScrollY = 0;
                    Audio603750.this.showingTrackInfo = true;
                    Audio603750.this.showDialog(DIALOG_PLAYLIST_ITEM_INFO);
                    Audio603750.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last one that failed. Example:
     * lastBadHtml "u1" with uri "u1" gives false, so onPrepareDialog shows the dialog at once with
     * empty metadata instead of fetching again; uri "u2" gives true.
     */
    private boolean hasNewHtml(String htmlContent) {
        return (htmlContent != null && !htmlContent.equals(this.lastBadHtml));
    }

    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final private int DIALOG_PLAYLIST_ITEM_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    // Cache stuff
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Needs the bound cache service to turn a file name into a path, and a non-empty name; only
     * then does it look on disk. Returns false whenever the service is missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's record for each playlist item with the file system and with
     * what the player is doing, off the UI thread. doInBackground returns a Boolean that is true
     * when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(): doInBackground dereferences it without a check.
         */
        Audio603750 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Turns true on any flag or status change and becomes the task result.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, removeFiles is false and files on disk are treated as
                // absent, so every cached flag gets cleared.
                boolean removeFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While the service plays another playlist, items are compared with
                    // AudioItem.empty(), so no item counts as playing.
                    AudioItem currentAudioItem = (isPlayingSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled() is checked on each iteration, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached whose file is gone, or with caching
                                // disabled, loses its flag.
                                if (cacheItem.cached) {
                                    if (!(removeFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (removeFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream; starting a
                                // download does not mark the result as changed.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingSamePlaylist || !isPlaying)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing playlist then gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // even when the item has no cache record yet.
                            if (isPlayingSamePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the flag and file reconciliation runs;
                    // playback states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (removeFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Skipping here leaves changed untouched, since a present
                                        // file with caching on needs no update.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (removeFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status was written.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // Cache service not bound
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the views alone, since onStop cancels it while the activity
            // goes to the background.
            if (isCancelled()) return;
            // The Boolean result from doInBackground; the adapter is redrawn only when a record
            // changed.
            if (result != null && (Boolean) result && activity.recyclerView != null) {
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

    // Player stuff
    private boolean serviceBound = false;
    /**
     * True from bindService until the connection arrives. It keeps onStart from binding twice and
     * lets onStop unbind a binding that has not connected yet.
     */
    private boolean bindPending = false;
    /**
     * Taken from the binder on connection and cleared in onDestroy. Every use checks it for null,
     * since it is null before the first connection.
     */
    private AudioService audioService;

    /**
     * On connection the cache service switches to "audio_cache.dat" before merging
     * "Audio603750_cache.dat", so the merge runs with the shared file as the current cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The cast assumes the binder returned by the cache service is a ServiceBinder.
            Audio603750.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio603750.this.cacheServiceBound = true;
            Audio603750.this.cacheService.switchCurrentCache("audio_cache.dat");
            Audio603750.this.cacheService.mergeAndDeleteCache("Audio603750_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Clearing the flag keeps onStop from unbinding a connection that is already gone.
            Audio603750.this.cacheServiceBound = false;
            Audio603750.this.pendingAd = null;
        }
    };

    /**
     * On connection the UI is refreshed, the elapsed-time blink resumes when paused, the local and
     * service playlists are reconciled and any pending autoplay is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            Audio603750.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio603750.this.serviceBound = true;

            // This is a one-time way to get the title text shown up quickly.
            refreshPlaybackUi();

            // A paused player on this playlist makes the elapsed time blink, as after a
            // STATE_CHANGED Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState threadState = audioService.getState();
                if (threadState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Nothing to do until the playlist has been initialized.
            if (Audio603750.this.playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                // If the service has no playlist or an empty one...
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    // Assign local playlist to current player instance
                    audioService.setPlaylist(Audio603750.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Use the service's playlist when it matches the local one.
                    if (Audio603750.this.playlist.isSamePlaylist(nowPlaying)) {
                        // Adopting the service's instance means both sides now share one object,
                        // so index and mode changes made here reach the player; the adapter is
                        // switched to the same object.
                        Audio603750.this.playlist = nowPlaying;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                // autoPlayTrack from the launch intent wins over autoPlayPending. Both requests
                // are consumed only inside this block, so when the playlist is not ready yet they
                // wait for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }
            // The icons follow currentShuffleMode and currentRepeatMode, which prefer the stored
            // preferences over the playlist and the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio603750.this.serviceBound = false;
        }
    };
    /**
     * The control views are looked up lazily by their setters; onStop nulls titleText and seekBar
     * so they are found again in the next layout.
     */
    private TextView titleText;
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalTimeText;
    /**
     * The last text given to setTrackTitle, saved under "StatusText". Several places compare it
     * with the no_track string to decide whether a real title is on screen.
     */
    private String currentTrackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace the text of the visible
     * message instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors at the end of onCreate; the icons tint with activeColor when a
     * mode is on and inactiveColor when it is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each tick flips the elapsed time's visibility, starting hidden because visible begins false.
     * The timer starts when playback pauses, and resetBlinking stops it and forces the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean visible = false;
        @Override
        public final void run() {
            if (elapsedText != null) {
                elapsedText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Moves the seek bar and elapsed time once per second and reposts itself only while the
     * service is playing, so the chain ends by itself on pause or stop. A position of -1 shows
     * "0:00", and ProgressBar clamps the -1 progress to zero.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The chain also ends after onStop nulls seekBar or before the service is bound.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setElapsedTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setElapsedTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Reschedule invocation in 1 second
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * BroadcastReceiver that will apply changes to the app based on messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button appears and the position is reset.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);

                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;

                    // Paused keeps the position on screen and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinking();
                        // The title is blanked only when a real title is shown; null or the
                        // no_track placeholder stay as they are.
                        if (currentTrackTitle == null
                                || currentTrackTitle.equals(getString(R.string.no_track))) {
                            // Keep track title as-is
                        } else {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text is blanked when the
                // player is stopped and a real title is already on screen, matching the Stopped
                // branch above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && currentTrackTitle != null
                        && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    // Clear the title while the player is stopped and a real title is shown.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title; the buttons and seek bar are left
                // as they are.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * BroadcastReceiver for messages from SetRingtoneService.
     */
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
     * BroadcastReceiver that will apply changes to the app based on messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Local broadcasts from the playlist manager. The playlist is loaded from file or expanded
         * in the background and handed over through Audio603750_PlaylistManager.getCurrentPlaylist().
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlayer is decided before this.playlist is replaced, because the
                // comparison has to use the old playlist. Example: the service has no playlist, so
                // it becomes true and the new list is handed to the player.
                boolean restartPlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlayer = true;
                    }
                }

                // The loaded playlist takes over the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null result from the manager leaves the screen unchanged.
                Playlist savedPlaylist = Audio603750_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Audio603750.this.playlist = savedPlaylist;
                    Audio603750.this.playlist.repeatMode = repeatMode;
                    Audio603750.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist before the view is refreshed, so
                    // isPlayingCurrentPlaylist already sees the new list when the UI updates.
                    syncServicePlaylist(Audio603750.this.playlist);

                    Audio603750.this.refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Writes the list back with the applied modes; savePlaylistToFile hands it to
                    // the manager before starting SAVE.
                    savePlaylistToFile();

                    // restartPlayer can only be true when audioService was non-null, so this
                    // dereference is covered by that check.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState threadState = audioService.getState();
                        if (threadState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding playlist
                startPlaylistExpand();
                return;
            }
            else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED, except that the expand request already asked
                // the manager to save and the playback UI is not refreshed here. The spinner stops
                // even when no playlist came back.
                boolean restartPlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlayer = true;
                    }
                }
                // Get current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Get expanded playlist
                Playlist expandedPlaylist = Audio603750_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio603750.this.playlist = expandedPlaylist;
                    Audio603750.this.playlist.repeatMode = repeatMode;
                    Audio603750.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio603750.this.playlist);

                    Audio603750.this.refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update after a save.
                return;
            }
            else if ("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                String statusCode = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.checkConsistency();
                if (!nowPlaying.isIdentical(playlist)) {
                    if (!nowPlaying.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist is left alone.
                        return;
                    }
                    int index = nowPlaying.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(nowPlaying.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist by item, then by URI.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Ensure index is valid before seeking
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service even when both lists are identical.
                newPlaylist.playerState = audioService.getState();
            }
            // New playlist replaces the old one in audioService.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Tracking of refresh action visibility state as user can leave activity before the action completes
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu item existed, or was spinning when state
     * was saved ("StartProgressWhenActionReady"); onCreateOptionsMenu then starts it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Removing the action view brings back the item's normal icon.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * With the menu item present the spinner starts at once and the deferred flag is cleared;
     * without it the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Start it once the menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Decides whether the playlist is loaded or expanded through the manager rather than built in
     * onCreate, and whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once the service and playlist are both ready; each
     * consumer resets it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch extra "AutoPlayTrack", read only on a fresh create; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * Rebuilds the control bar from the service. seekBar is looked up on every call; without a
     * layout nothing happens. When the service is not playing this playlist an idle bar with
     * "0:00" times and the no_track title is shown; otherwise duration, title, position and
     * buttons come from the service and a seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Position and duration are asked for only when the service reports it is prepared;
            // before that the bar just shows zero progress.
            if (audioService != null && audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is used only when no real title is shown, so an
                // error message or broadcast text already on screen is kept.
                if (titleText == null || currentTrackTitle == null
                        || currentTrackTitle.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                }
                else {
                    text = "0:00";
                    seekBar.setProgress(0);
                }
                setElapsedTime(text);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                }
                else {
                    text = "0:00";
                }
                setTotalTime(text);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // Starts the once-per-second updater chain when the track is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh. Only user drags seek, and only while this
            // playlist is still the one playing; the elapsed text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setElapsedTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            // audioService is non-null here, since the early return above covers the null case.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * True only when the service is bound and plays a playlist that isSamePlaylist accepts as this
     * one; most UI updates check it first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * setTotalTime, setElapsedTime and setTrackTitle look up their view on first use and ignore
     * the call when the layout lacks it.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }


    private void setElapsedTime(String timeText) {
        if (elapsedText == null){
            elapsedText = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedText != null){
            elapsedText.setText(timeText);
        }
    }

    /**
     * The text is stored even without a view, so onSaveInstanceState and the title checks still
     * see it.
     */
    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Stops the blink and forces the text visible, since the timer may have left it hidden.
     * Nothing happens until the elapsed view has been looked up.
     */
    private void resetBlinking() {
        if (blinkTimer != null && elapsedText != null) {
            blinkTimer.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the track in the local playlist, then, when the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends a PLAY intent with the track
     * index. startService is used so playback survives the unbind in onStop. Without a bound
     * service the intent also binds, and the UI refresh waits for the connection.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter returns a plain Object, hence the cast; without an adapter nothing is
        // played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces setTrackTitle to look up the title view again.
            titleText = null;
            if (! serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.backgroundColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Works out the active and inactive tints, then applies activeColor to play, pause, prev,
     * next, the title and both times, and inactiveColor to the shuffle and repeat indicators;
     * updateShuffleIcon and updateRepeatIcon later switch those two as modes change.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleId));
            }
        }
        else {
            this.activeColor = textColor;
        }
        // Without a resolvable toolbar style the inactive tint equals the active tint.
        this.inactiveColor = this.activeColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, styleId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textElement = (TextView) findViewById(R.id.track_title);
        if (textElement != null) {
            textElement.setTextColor(activeColor);
        }

        textElement = (TextView) findViewById(R.id.time_current);
        if (textElement != null) {
            textElement.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textElement = (TextView) findViewById(R.id.time_total);
        if (textElement != null) {
            textElement.setTextColor(activeColor);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private int backgroundColor;

    @Override
    protected final boolean shouldShowAds() {
        // The shared static policy decides with the key "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603750_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads first, then a banner goes into contentAdLayout.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change and cleared again in
        // onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks storage, the playlist, the position and the track type before starting
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Every
     * refusal is reported with a long Toast. ringtoneTypeLabel throws for any other type, so only
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM may be passed.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range position leaves item null and ends in the "could not get selected
            // item" message.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without telephony, such as a Wi-Fi-only tablet, may still set
                // notification and alarm sounds but not a ringtone.
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reports false only when TelephonyManager says PHONE_TYPE_NONE; a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            // Assume it has telephony service
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. A placeholder
     * playlist carrying the key, current modes and owner class is handed over through a static
     * setter before the EXPAND intent is sent, together with the array ids and file name.
     * SAVE_AFTER_EXPANDING makes the manager save the result, and PLAYLIST_EXPANDED or ERROR
     * reports back to PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603750_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        // The same key is used when onCreate builds the playlist directly.
        pb.key = "Audio603750/playlist_46";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = currentShuffleMode();
        pb.repeatMode = currentRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio603750_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603750_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603750_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603750_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603750_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603750_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // With no menu yet, the spinner is deferred until onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * The manager reads the playlist from its static holder, so it is set before the SAVE intent
     * goes out.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.SAVE", null, this, Audio603750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603750_playlist.json");
        Audio603750_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read Audio603750_playlist.json with a maximum age in milliseconds; it
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadSavedPlaylist(long maxAgeToExpand) {
        Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.action.LOAD", null, this, Audio603750_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603750_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeToExpand);
        startService(serviceIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", currentTrackTitle);
    }

    /**
     * Private preferences shared by the repeat and shuffle settings (REPEAT_MODE, PLAYLIST_MODE);
     * list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default is OFF's name, so whenever preferences exist the result is non-null; a stored
     * name that is not a constant makes valueOf throw. Example: stored "ALL_TRACKS" gives
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same pattern as savedRepeatMode, with SEQUENTIAL as default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Stored preferences win; the playlist, then the service, then OFF are used only when no
     * preferences are available.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stored preferences win; the playlist, then the service, then SEQUENTIAL are used only when
     * no preferences are available.
     */
    private  Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean configChanging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603750_activity_title);

        // The music controls are inflated from a stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id.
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
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's size, so layout passes can skip
        // re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored pending info fetch makes the saved playlist be loaded with a maximum age of 0
        // instead of one day.
        boolean showingTrackInfoPending = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back before the service connects, so the title does not
            // flash the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent stuff
        Intent launchIntent = getIntent();
        // Read only on a fresh create, so a rotation does not replay the autoplay request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Set up the playlist
        if (!Audio603750_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager: the refresh action is enabled and the saved
            // file is requested, answered later by PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603750_track_types,
                    R.array.Audio603750_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadSavedPlaylist((showingTrackInfo|| showingTrackInfoPending) ? 0L : 86400000L); // 1 day
            } else {
                // Initialize playlist immediately
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                // The same key used by startPlaylistExpand.
                pb.key = "Audio603750/playlist_46";
                Playlist.PlaylistExpander tracks = pb.addTracks(this,
                        R.array.Audio603750_track_files,
                        R.array.Audio603750_track_titles,
                        R.array.Audio603750_track_descriptions,
                        R.array.Audio603750_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no second request is sent; its result arrives once
            // onStart registers the receiver. The flags are recomputed only on a fresh create,
            // since a restore brought them back from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603750_track_types,
                        R.array.Audio603750_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A rebuilt activity resumes the spinner while an expand runs.
            if (Audio603750_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the text color come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * gives the existing adapter the new playlist; then restores the scroll position. A pending
     * autoplay starts when the service is stopped, or paused on another playlist, since && binds
     * tighter than ||. Example: paused on this playlist, so nothing plays, yet the request is
     * still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603750));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing was requested, so the method returns without touching the service.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant on the system screen; older
     * versions grant it with the install.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks if the app has permission to write to device storage.
     *
     * <p/>If the app does not have permission then the user will be prompted to grant permissions.
     */
    private void requestSavePermission(int requestCode, int position) {
        // The request is recorded first so the asynchronous dialog and permission callbacks can
        // resume it. Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Check if an explanation is required
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why file write is being requested, then request it if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603750.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio603750.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later callback has
                                // nothing to resume.
                                Audio603750.this.pendingRequestType = -1;
                                Audio603750.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603750.this.pendingRequestType = -1;
                        Audio603750.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission granted, go ahead and set ringtone.
        switch (requestCode) {
            // With permission already granted the matching setAsRingtone runs at once and the
            // pending request is cleared.
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the request, then explains that writing settings is needed. OK opens the system
     * write-settings screen for this app with request code 50, which onActivityResult picks up to
     * continue with the storage permission; declining or cancelling clears the request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result arrives in onActivityResult
                        Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(manageWriteSettingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio603750.this.pendingRequestType = -1;
                        Audio603750.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio603750.this.pendingRequestType = -1;
                Audio603750.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps to its ringtone type and uses the stored position. An empty grant
        // array, from a cancelled request, counts as a refusal. The pending request is cleared
        // afterwards on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * If the activity resumes from the write settings screen, check if permission has been granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission. After the grant, the flow
        // moves on to the storage permission with the saved request; without it the request is
        // dropped. The base class is called in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id holds the playlist position set by onCreateItemContextMenu, and the group id
        // chooses the action. Any known group returns true even when nothing could be done;
        // unknown groups and MENU_ITEM_NONE go to the base class.
        int track = item.getItemId();
        if (track != MENU_ITEM_NONE) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case MENU_GROUP_LONG_CLICK:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            // Showing the progress dialog makes onPrepareDialog start the info
                            // fetch for this item.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    // Writing settings is checked first; with it granted the storage permission is
                    // requested, otherwise the user is sent to the system settings screen first.
                    // The notification and alarm cases follow the same steps with request codes 2
                    // and 3.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(1, track);
                            break;
                        }
                        // Show explanation and redirect to Settings
                        requestSettingsPermission(1, track);
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, track);
                            break;
                        }
                        requestSettingsPermission(2, track);
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, track);
                            break;
                        }
                        requestSettingsPermission(3, track);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(track);
                            if (shareItem != null) {
                                // An item whose title and URI are both empty yields an empty text,
                                // which falls back to the formatted now-playing text.
                                String playlistText = describeTrack(shareItem);
                                if (playlistText.length() == 0) {
                                    playlistText = getString(R.string.listening_to, NowPlayingFormatter.format(this, trackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playlistText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable()
                                && ! audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents whose intents differ
                            // only in extras and share a request code are treated as the same one,
                            // which would let one track's play request stand in for another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // Intent that plays the track once the download has finished
                            Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603750_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent for loading the saved
                            // playlist file, with its own request code.
                            Intent loadIntent = Audio603750_PlaylistManager.createLoadIntent(this, "Audio603750_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent reaches the service with the same
                                // autoplay PendingIntent, which plays the track when the download
                                // finishes.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Send intent to download service
                                    intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio603750_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603750");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable()
                                && ! audioItem.type.isLiveStream()) {
                            // Downloads without autoplay, directly when the cache service is bound
                            // or through a DOWNLOAD intent otherwise.
                            if (this.cacheService != null) {
                                this.cacheService.downloadWithDefaults(audioItem.uri);
                            } else {
                                // Send intent to download service
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both groups simply play the chosen track.
                case MENU_GROUP_CACHE_ADD_PLAY:
                case MENU_GROUP_PLAY_NOW:
                    playTrackAt(track);
                    buildEventName();
                    getString(R.string.Audio603750_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603750");
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Deletes through the bound service or, when unbound, through a DELETE
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PAUSE:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_CACHE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_CACHE_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing track the player seeks to 0 and the stored progress is
                        // reset; for any other track only the cache service's progress is reset,
                        // which needs the service bound. The list is redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(track), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Web links get their URI appended after a space. An item with no title uses its URI,
     * and a non-empty text is wrapped in listening_to; an empty one stays empty.
     */
    private String describeTrack(AudioItem shareItem) {
        String playlistText = "";
        if (shareItem != null) {
            if (shareItem.title != null && shareItem.title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = shareItem.artist;
                String album = shareItem.album;
                String year = shareItem.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                playlistText = shareItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    playlistText += " (";
                    if (hasArtist) {
                        playlistText += artist;
                        if (hasAlbum) {
                            playlistText += ", " + album;
                            if (hasYear) {
                                playlistText += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            playlistText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        playlistText += album;
                        if (hasYear) {
                            playlistText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // hasArtist and hasAlbum are both false
                        playlistText += year;
                    }
                    playlistText += ")";
                }
                if (shareItem.hasUrl()) {
                    if (playlistText.length() > 0) {
                        playlistText += " ";
                    }
                    playlistText += shareItem.uri;
                }
            }
            else {
                // An item without a title uses its URI as the whole text.
                if (shareItem.uri != null && shareItem.uri.length() > 0) {
                    playlistText = shareItem.uri;
                }
            }
        }
        // Example: "Song (A)" becomes listening_to formatted with it; an empty text stays empty so
        // callers can pick their own fallback.
        return playlistText.length() > 0 ? this.getString(R.string.listening_to, playlistText) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a Toast saying there is no current track is shown.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Prefers the service's now-playing text, plus the item's URL when it has one, while a
            // track is prepared; otherwise the playlist's current item is described. An empty text
            // falls back to the formatted now-playing text.
            case R.id.share:
                handled = true;
                String playlistText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioItemTitle = audioService.getNowPlayingText();

                    if (audioItemTitle != null && audioItemTitle.length() > 0
                        && (!audioItemTitle.equals(getString(R.string.no_track)))) {
                        playlistText = getString(R.string.listening_to, audioItemTitle);
                    }
                    AudioItem currentFile = audioService.getCurrentItem();
                    if (currentFile != null) {
                        if (currentFile.hasUrl()) {
                            if (playlistText.length() > 0) {
                                playlistText += " ";
                            }
                            playlistText += currentFile.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int playTrack = playlist.getCurrentIndex();
                        if (playTrack != -1) {
                            AudioItem shareItem = playlist.getCurrentItem();
                            playlistText = describeTrack(shareItem);
                        }
                    }
                }
                if (playlistText.length() == 0) {
                    playlistText = getString(R.string.listening_to, NowPlayingFormatter.format(this, trackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playlistText);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved before the expand, so refreshPlaylistView can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                startPlaylistExpand();
                handled = true;

                buildEventName();
                getString(R.string.Audio603750_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603750");
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int resourceId;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                }
                MenuItem item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio603750_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // Nulled views are looked up again after a restart, and the progress updater stops once
        // seekBar is null.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
        resetBlinking();
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind audio player service
        if ((! serviceBound) && (! bindPending)) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // bindService returns false when the service cannot be bound, so the flag stays false
            // and onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Each filter lists the actions its receiver handles plus the default category; a
            // receiver is only registered while its field is null.
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603750.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio603750_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603750");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode currentMode = currentShuffleMode();
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS with the "repeating all songs" message.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is updated and shown.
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
     * Applies the mode to the service and the local playlist, updates the icon, stores the mode
     * with a synchronous commit so currentRepeatMode reads it at once, and shows the message when
     * one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on, then does the
     * same for the service's playlist, stores the mode with a synchronous commit and shows the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist nowPlaying = null;
        if (audioService != null) {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
            // Shuffle the service's playlist separately unless it already has the local playlist's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !nowPlaying.hasSameOrder(playlist))) {
                nowPlaying.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only while external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the first fully visible row (-1, meaning none, becomes 0) plus the playlist's player
     * state and current index in the activity's own preferences file.
     */
    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        int track = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (track == -1) {
            track = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", track);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * Scrolls to the stored row, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int track = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scroll to this position
                layoutManager.scrollToPosition(track);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Invalid value
            return;
        }
        playTrackAt(position);
        buildEventName();
        getString(R.string.Audio603750_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603750");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {

            AdManager.refresh();

            // If the saved playlist is out of date, expand it again; otherwise load it.
            PlaylistStatus status = Audio603750_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L); // 24 hours
            }
        }
    }

    /**
     * true asks for the pause button, but it only appears while this playlist plays; otherwise
     * play shows. Example: true while another playlist plays shows the play button.
     */
    private void updatePlayPauseButtons(boolean stopButton) {
        boolean state = stopButton && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (state) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PLAYLIST_ITEM_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio603750.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio603750.this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int arg) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingInfoDialog = new ProgressDialog(Audio603750.this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(this.getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and discards the dialog;
                // without a task it just closes.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (Audio603750.this.trackInfoTask != null) {
                            Audio603750.this.trackInfoTask.cancel(true);
                            Audio603750.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog (final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PLAYLIST_ITEM_INFO:
                // Without showingTrackInfo the old view is left as it was.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() >0) {
                        title = trackInfoTitle;
                    }
                    else {
                        // A blank title shows the "track has no title" text.
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the
                        // description; only a dialog with a description gets its scroll position
                        // back.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // A live stream fetches metadata unless it failed last time on the same URI; a
                    // null or empty result records the URI in lastBadHtml so the next request
                    // shows the dialog at once.
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(trackItem.uri)) {
                            // Create task to get web meta info
                            pendingTrackItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, metadata);
                                }
                            });
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                        }
                        else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                        break;
                    }

                    // Get file info
                    pendingTrackItem = trackItem;
                    // The callback may arrive off the UI thread, so it records the values and
                    // posts the dialog change to mainHandler. A missing info gives an empty
                    // artist, album and year and the item's own title.
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A file without readable tags shows the item's title and no other
                            // tags.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty tag title falls back to the playlist item's
                                        // title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_PLAYLIST_ITEM_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder "music"
                    // and uri "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri
                    // alone.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset; the handler below
                            // then clears the request and reports the failure on the UI thread.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // AssetFileDescriptor fetch failed
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio603750.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items pass their URI straight to the file task.
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(trackItem.uri);
                    }
                }
                else {
                    // Restored without a pending track
                    if (this.mainHandler != null) {
                        // A restored progress dialog with no pending item cannot fetch anything,
                        // so it is closed with an error message.
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio603750.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Gives the label used in the refusal messages; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive, SHUFFLE keeps the drawable and tints
     * it active, and any other value tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;
            int shuffleResId = R.drawable.ic_shuffle_black_24dp;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(shuffleResId));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(shuffleResId));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint, and any other value the plain
     * icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;
            int repeatResId = R.drawable.ic_repeat_black_24dp;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENU_GROUP_LONG_CLICK, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * These flags decide which context-menu entries are added and which of their handlers act;
     * shareActionEnabled controls the share button in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


}
