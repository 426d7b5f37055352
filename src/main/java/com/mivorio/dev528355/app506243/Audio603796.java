/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions: track info, sharing, downloading, and setting a track as ringtone, notification or
 * alarm sound. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio603796_PlaylistManager. The manager's broadcasts swap in the result and hand it to the
 * audio service through assignPlaylist. onStart binds the audio and cache services and registers
 * the local receivers, and onStop unbinds and unregisters them again; service state reaches the
 * controls through those receivers, the connection callback and the one-second progressRunnable.
 * Shuffle and repeat modes live in a private preferences file and override the playlist's own
 * values, while the list position and the track info dialog survive through activity preferences
 * and the saved instance bundle.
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
 * An activity creating a list of audio tracks and allowing selection and playback
 */
public class Audio603796 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener,
                View.OnClickListener {

    private static boolean autoAdvanceEnabled = true;
    /**
     * Static, so one policy object is shared by every instance of this activity; shouldShowAds
     * asks it whether ads are enabled for this activity.
     */
    private static MivorioActivity.AdPolicy sharedState = new MivorioActivity.AdPolicy();
    /**
     * Background colour last applied to the music controls; applyColors stores it only when it is
     * given a value other than -1.
     */
    private int musicControlsColor;

    /**
     * Off the UI thread, brings the cache service's per-track records into line with the files on
     * disk and with what the audio service is doing. Afterwards it repaints the list if any record
     * changed. Each pass walks the whole playlist once and stops early when cancelled; onStop
     * cancels the running task through syncTask.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning activity. It must be set before execute, because doInBackground dereferences it
         * on its very first step; every read of the playlist and of both services goes through it
         * from the worker thread.
         */
        Audio603796 activity;

        @Override
        protected final Boolean doInBackground(Void... nothing) {
            // Becomes true after any call that changes a cache record, so onPostExecute knows
            // whether the adapter must be notified.
            Boolean dataChanged = false;
            Playlist playlistToSync = activity.playlist;

            // Nothing is synced without both a playlist and a bound cache service. The two caching
            // settings are read once, so the whole pass judges every track by the same values even
            // if the user changes them meanwhile.
            if (playlistToSync != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the pass also corrects play states; without one the
                // branch further down only repairs the cached flags and download states.
                if (activity.audioService != null) {
                    // Sync audio service and AudioCacheService info
                    boolean isAudioServiceTrack =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current track, so no item of this list is treated as the one playing.
                    AudioItem curTrack = isAudioServiceTrack
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Iterate through the playlist looking for cached items
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item, so a cancel from onStop ends the loop within one
                        // iteration instead of after the whole list.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(curTrack);

                            // Only URLs the cache service already has a record for are reconciled
                            // here; unknown URLs skip this block, though the current-track
                            // override below still runs for them.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record flagged cached loses the flag when caching is turned
                                // off or its file is gone. Example: caching enabled but the cached
                                // file deleted, so isCachedFileAvailable is false, the flag is
                                // cleared and dataChanged becomes true.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }

                                } else {
                                    // A DOWNLOADED record without the flag gets the flag back when
                                    // caching is on and the file exists; otherwise its state falls
                                    // back to NONE. Both outcomes change the record, hence
                                    // dataChanged is set in either case.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);

                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                // Decides from the record's state whether to start a queued
                                // download or to correct a play state the audio service does not
                                // back up.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks start downloading only when auto download is
                                // enabled, and never for items that are not downloadable or are
                                // live streams.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download is enabled and track is in queue - start it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING for any track other
                                    // than the service's current one on this playlist is reset to
                                    // STOPPED.
                                    if (!isAudioServiceTrack || !current) {
                                        // Track is marked as playing or streaming, but the audio
                                        // service is not playing it - stop it
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // If this is the current track in the audio service, override the status
                            if (isAudioServiceTrack && current) {
                                // The service's view wins for its current track: playing maps to
                                // STREAMING or PLAYING depending on isStreaming, paused maps to
                                // PAUSED, and any other service state leaves the record untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Sync AudioCacheService without checking AudioService
                    int count = activity.playlist.size();
                    // Same flag and DOWNLOADED repair as the branch above, without any play-state
                    // correction, since there is no audio service to compare with.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);

                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // Runs on the UI thread. A cancelled task repaints nothing, and neither does a pass in
            // which no record changed.
            if (isCancelled()) return;

            if (dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * No cleanup is needed on cancel: each change was already made through the cache service
         * while the loop ran.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts onto the playback controls and the list;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored outright, so these controls only
            // ever reflect playback of this activity's list.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the service must always send one of the constant names.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(name);

                switch (audioState) {
                    // Preparing: the title comes from the service, the pause button is shown,
                    // blinking stops and the progress restarts at 0:00 for the incoming track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Looked up again because onStop clears the seekBar field and this
                        // broadcast can arrive before anything else has found the view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A real title is blanked on stop, while the no-track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing re-reads duration and position from the service and restarts the
                        // one-second progress loop through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused starts blinking the current time; the other states end the
                        // blinking through stopTitleBlink.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Every state change repaints the list so row indicators follow the new state.
                // recyclerView is set in onCreate, which always runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight to the seek bar, whose max refreshPlaybackUi takes
                // from getDuration, and is also shown as formatted time; a missing extra counts as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no-track placeholder. A text that arrives
                // while the service is stopped blanks a real title instead, matching the Stopped
                // handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without a message leaves
                // the title unchanged.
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

    /**
     * Applies results sent by Audio603796_PlaylistManager: a loaded or expanded playlist replaces
     * the current one, a failed load triggers an expansion from the resource arrays, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be worked out before the playlist field is replaced, because
                // isSamePlaylist compares against the old playlist. A service with no playlist
                // counts as using this one.
                boolean audioServiceUsingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the saved or current choices carry over onto
                // the loaded playlist and overwrite whatever it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through its static current playlist, not
                // through the intent; a null result leaves this activity unchanged.
                Playlist loadedPlaylist = Audio603796_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // assignPlaylist lines the new list up with the service's current track before
                    // any view is refreshed from it.
                    assignPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back through the manager so the saved file carries the modes just
                    // applied.
                    savePlaylist();

                    // Hands the list over even where assignPlaylist returned early, using the flag
                    // worked out against the old playlist; the start position restarts at 0.
                    if (audioServiceUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-reads the service state for the new list and restarts the time blinking
                    // if this list's playback is paused.
                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist to force the assets to be read again
                expandPlaylist();

            } else if ("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean audioServiceUsingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603796_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServiceUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress even when no playlist came back, so the spinner
                // started by expandPlaylist never outlives the request.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on; every other status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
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

            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Binding callbacks for the audio service. On connect it decides which playlist instance both
     * sides use, refreshes the controls and runs any auto play requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. serviceRef.get() can hand back null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the connection live; onStop unbinds while this flag or bindingStarted is set.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service whose playlist is non-empty keeps it unless it is this same playlist;
                // a missing or empty one is replaced by this activity's list with auto play off.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // The activity adopts the service's instance, so later cursor and mode changes
                    // act on one shared object, and the adapter is pointed at it as well.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the audio service's instance of this playlist
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                } else {
                    // AudioService has no playlist - assign the current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack from the launching intent takes priority and is reset after use,
                // so a later reconnect does not play it again; autoPlayPending falls back to track
                // 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last, after the playlist choice above has settled which object
            // getShuffleMode and getRepeatMode may fall back to.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the live flag is cleared; bindingStarted stays set, so onStart does not bind
            // again while this binding is still held.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect it calls switchCurrentCache with the
     * shared cache file and then mergeAndDeleteCache with this activity's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603796_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheJob is dropped together with the connection.
            cacheJob = null;
        }
    };

    /**
     * Returns the saved shuffle mode. The playlist, then the service, then SEQUENTIAL are
     * consulted only when readSavedShuffleMode returns null, which happens only if
     * getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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
     * Same fallback chain as getShuffleMode: saved value first, then the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Private preferences file holding only the shuffle and repeat modes, separate from the
     * activity preferences that store the list position.
     */
    private static final String PREFERENCES_FILE =
            "com.mivorio.dev528355.app506243.AudioActivity";

    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key for the shuffle mode, stored as a ShuffleMode constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw, so only names written by setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(REPEAT_MODE, defaultMode);

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(PLAYLIST_MODE, defaultMode);

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Set in onCreate and used without null checks by playTrack, onClick, the receivers and
     * refreshPlaybackUi, so those paths must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is shown; saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info description, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled before showDialog(2), read by onPrepareDialog, and saved
     * and restored under matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows; saved in the bundle so onCreate can
     * tell a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, cancelled from the progress dialog's cancel or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null, so later requests for it
     * skip the fetch. Volatile because the fetch callback writes it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Last text put in the title line, kept even when the view is missing and compared against the
     * no-track placeholder by the receivers and refreshPlaybackUi.
     */
    private String statusText;
    /**
     * startProgress defers the refresh animation until the menu exists, needRefresh decides
     * whether the refresh item is kept, and playlistExpandable marks a list that goes through the
     * playlist manager.
     */
    private boolean startProgress, needRefresh, playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once service and playlist are both ready; configChanging is
     * set when the activity is retained for a configuration change and cleared on pause.
     */
    private boolean autoPlayPending, configChanging;
    /**
     * Bound audio service; null until connected and again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while a cache binding is held or requested; onStart takes it from bindService's result.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Views are cached after their first lookup; onStop clears trackTitleView and seekBar so they
     * are found again on next use.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Only read as the fallback index given to NowPlayingFormatter when share text cannot be
     * built.
     */
    int currentTrackIndex = -1;
    /**
     * -1 means no request is pending. Otherwise they hold the sound type (1 ringtone, 2
     * notification, 3 alarm) and the track while a permission answer is awaited.
     */
    private int pendingSoundType = -1, pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors(-1) in onCreate replaces both before any icon is
     * tinted.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Switches for the per-track context menu entries and for the share item in the options menu.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true;
    private boolean showAlarmMenu = true, showShareMenu = true, showShareItem = true;

    /**
     * Blink phase of the current time: true means the next tick shows it.
     */
    private boolean titleVisible = false;
    /**
     * Created during field initialization on the UI thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; used once the
     * service and playlist are both available, then reset.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Example: a tick with titleVisible false hides the time and flips the flag to true,
            // so the following tick shows it again; BlinkTimer decides the interval.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Refresh menu item, kept only when needRefresh is set; startRefreshAnimation needs it to
     * attach the progress view.
     */
    private MenuItem refreshItem;
    /**
     * bindingStarted stops onStart from binding a second time while a bind is already in flight.
     */
    private boolean serviceBound, bindingStarted;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheJob;

    /**
     * A row tap plays that track; a negative index, meaning no row, is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);

        eventName();
        getString(R.string.Audio603796_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603796");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                // A missing item still gets the sound and share entries under a generic header,
                // but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices that report no telephony.
            if (showRingtoneMenu && hasPhoneSupport()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names of the app's activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603796_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared AdPolicy, passing the fixed key "none".
        return sharedState.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into contentAdLayout, the same container onCreate loads it into.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows the repeat mode: OFF uses the plain repeat icon in accentColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in iconColor. Any other mode returns
     * early with the plain icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }

                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // Applied last, so the colour chosen in the switch replaces any filter set inside it.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE keeps the drawable already set and
     * only tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }

                case SHUFFLE: {
                    color = iconColor;
                    break;
                }

                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * bundle still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the view on first use; with no such view in the layout this does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are dropped.
     */
    private void showToast(String message) {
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
     * Example: "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the SAVE intent starts the service. The file name matches the one loadPlaylist and
     * expandPlaylist pass.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.action.SAVE",
                null,
                this,
                Audio603796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603796_playlist.json");
        Audio603796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; onCreate and
     * onRestart pass 86400000 ms, which is 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.action.LOAD",
                null,
                this,
                Audio603796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603796_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Parks a freshly built playlist, with no tracks added here, as the manager's current
     * playlist, then asks the manager to fill it from the track resource arrays and save it
     * afterwards. Completion arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and
     * both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio603796_PlaylistManager.class);

        // Uses the same key, expand mode, current modes and owner class that onCreate sets when it
        // builds the list directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603796/playlist_63";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603796_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603796_track_files);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603796_track_titles);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603796_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603796_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603796_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the share text for one track. Example: title "A", artist "B", year "1999" gives "A
     * (B, 1999)". A URL item also gets its URI appended after a space. Without a title only the
     * URI is used, and with neither the text is empty.
     */
    private String buildListeningText(AudioItem item) {
        // Stays empty when the item has neither title nor URI, which makes the method return an
        // empty string rather than the listening_to text.
        String detailText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean listingArtist = artist != null && artist.length() > 0;
                boolean listingAlbum = album != null && album.length() > 0;
                boolean listingYear = year != null && year.length() > 0;
                boolean haveAlbumInfo = listingArtist || listingAlbum || listingYear;
                String albumText;

                // Example: title "A" with only album "C" gives "A (C)"; with only year "1999" it
                // gives "A (1999)"; with no artist, album or year it is just "A".
                if (haveAlbumInfo) {
                    albumText = title + " (";

                    if (listingArtist) {
                        albumText += artist;
                        if (listingAlbum) {
                            albumText += ", " + album;
                        }
                        if (listingYear) {
                            albumText += ", " + year;
                        }

                    } else if (listingAlbum) {
                        albumText += album;
                        if (listingYear) {
                            albumText += ", " + year;
                        }
                    } else if (listingYear) {
                        albumText += year;
                    }

                    albumText += ")";
                } else {
                    albumText = title;
                }

                // Example: a URL item titled "A" with no album info gives "A", a space, then its
                // URI.
                if (item.hasUrl()) {
                    if (albumText.length() > 0) {
                        albumText += " ";
                    }
                    albumText += item.uri;
                }

                detailText = albumText;

            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    detailText = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; callers take an empty result as
        // the cue to fall back to NowPlayingFormatter.
        return detailText.length() > 0 ? getString(R.string.listening_to, detailText) : "";
    }

    /**
     * Determines if the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing; otherwise the answer comes from
        // Playlist.isSamePlaylist against the service's playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the fully mounted state counts, so a read-only mount makes setSoundFromTrack refuse.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * No cache service, or a null or empty name, counts as unavailable; otherwise the file at the
     * service's path for that name must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings the given playlist up to date with the audio service's playlist and hands it to
     * the audio service.
     */
    private void assignPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens at all. A service that has no playlist
        // skips the matching below and simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list is not identical to the activity's, the new list must be
                // the same playlist as the service's, or the method returns without handing
                // anything over.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's current index. If that is -1 or its item is
                    // not the one the service is on, the playing item is looked up in the new
                    // list, first by item, then by URI. Example: the service is on a track held at
                    // index 4 of its old list and index 2 of the new one, giving position 2.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index the new list rejects, including -1, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Carries the service's playback state onto the new list; saveListState later
                // stores it.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all. The start position restarts for
            // the playlist just handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the saved shuffle mode
     *
     * @param shuffleMode the ShuffleMode to set and save
     * @param message     an optional user message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list is shuffled each time SHUFFLE is chosen, even when it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        // The service's list gets the mode too; it is shuffled only when hasSameOrder does not
        // match the activity list, so two lists already in step are not shuffled apart.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place by the
                // time the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the saved repeat mode
     *
     * @param repeatMode the RepeatMode to set and save
     * @param message    an optional user message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // through its playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist; in every other
     * case play is shown, so the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMyPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isMyPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isMyPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then handles any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio603796));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto play only interrupts a stopped service, or one paused on a different playlist.
            // Example: the service is paused on this very list, so nothing plays, yet
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                // Without a pending request there is nothing more to do.
                if (!autoPlayPending) return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // The request is dropped whether or not it played, so it is tried only once after both
            // playlist and service are available.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor first. If the adapter has an item at that index and a service is
     * bound, the list is handed to the service and the play action is sent with the index; without
     * a service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already exist; the adapter's item, not the playlist's, decides whether
        // playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            // If the service is not yet bound, binds with the same intent and lets
            // onServiceConnected refresh the controls; otherwise refreshes them now.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. The sound type doubles as the permission request code, so a
     * result with code 2, for instance, sets a notification sound for pendingTrackIndex. With the
     * permission already held it acts at once and clears the pending values.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms first; OK requests
            // the permission, while the negative button, any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingSoundType still holds this call's soundType,
                                        // since the dialog answer only comes after this method has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Audio603796.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingSoundType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }

        } else {
            // Types other than 1, 2 and 3 do nothing but still clear the pending values below.
            switch (soundType) {
                case 1: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and a ringtone is only set on a phone-capable device. Each
     * failure shows a toast and stops. On success it starts SetRingtoneService with the item, the
     * playlist's folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as phone support; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before VERSION_CODES.M this is always true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    /**
     * Keeps the request pending and asks the user to confirm. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes through
     * setSoundWithPermission once access is granted.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }

        return typeName;
    }

    /**
     * With -1, iconColor comes from the toolbar theme's text colour and keeps its old value if
     * that theme attribute is missing. accentColor starts equal to iconColor and becomes the
     * theme's secondary text colour derived from it when the theme resolves. Play, pause, prev,
     * next, title and both times get iconColor; shuffle and repeat get accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Derive the icon color from the toolbar theme
            int currentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentThemeId != 0) {
                this.iconColor = ThemeUtils.getTextColor(
                        ThemeUtils.wrapTheme(this, currentThemeId));
            }
        } else {
            this.iconColor = color;
        }

        this.accentColor = this.iconColor;

        // Resolved again here because the first lookup only ran when color was -1.
        int currentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.wrapTheme(this, currentThemeId), this.iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    // Starts the refresh progress now, or once the refresh menu item is available
    private void startRefreshAnimation() {
        // refreshItem exists only after onCreateOptionsMenu ran with needRefresh set; until then
        // startProgress remembers the request and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears the deferred flag too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * Reads the service directly and redraws the seek bar, times, title and buttons. When this
     * playlist is not the one the service is on, every control goes back to the idle state with
     * the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration to use, so only the progress
                // is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces only a missing or placeholder title, keeping
                    // any text already on screen.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressRunnable keeps re-posting
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. A user drag seeks the service only while
                // this playlist plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress,
                                                                boolean fromUser) {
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
                // audioService is non-null here, as the enclosing branch checked.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Repaints the rows so no row keeps showing a play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks every 1000 ms while the service plays; once playback stops, the loop ends after the
     * next tick. A -1 position is still given to the seek bar, with the label shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;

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
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * True for any non-null URI other than the last one whose fetch failed. Example: after a
     * failed fetch for stream X, isNewHtml(X) is false and dialog 3 shows X with empty metadata
     * straight away.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the UI thread closes the progress dialog, fills the track
     * info fields from the item and the stream metadata, and shows dialog 2. Reached from the
     * metadata fetch callback or directly with TrackMetadata.empty().
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata trackMD) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastTitle;
                    String shoutcastInfo;

                    // Example: item "A" whose stream reports song title "S" gets the title "A",
                    // two line breaks, then "S"; an empty song title leaves just "A".
                    if (trackMD != null && trackMD != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (trackMD.getSongTitle().length() > 0) {
                            shoutcastTitle = item.title + newline + newline + trackMD.getSongTitle();
                        } else {
                            shoutcastTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        String status = getString(trackMD.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        String listeners = getString(R.string.metadata_current_listeners,
                                trackMD.currentListeners, trackMD.uniqueListeners) + newline;
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackMD.peakListeners) + newline;
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                trackMD.maxListeners) + newline;
                        String bitrate = getString(R.string.metadata_bitrate,
                                trackMD.bitrate);

                        shoutcastInfo = status +
                                listeners +
                                peakListeners +
                                maxListeners +
                                bitrate;
                    } else {
                        shoutcastTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = shoutcastTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no tag fields here, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops the timer and leaves the time visible, so a stop during the hidden phase does not
     * leave it blank; does nothing if the time view was never found.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access now holds and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as start intents;
     * prev and next go to the service only while it plays this playlist, and otherwise just move
     * this list's cursor and repaint.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String serviceAction = audioService.getPlayAction();
                // Plays from the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(
                        serviceAction, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio603796_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603796");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                String serviceAction = audioService.getPauseAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                String serviceAction = audioService.getStopAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                String serviceAction = audioService.getPreviousAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String serviceAction = audioService.getNextAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);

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
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Switches between the two shuffle modes and announces the new one with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row position and the group id the action, as set up in
     * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass. Handled groups
     * return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                // Track Info
                if (playlist != null) {
                    // Showing dialog 3 starts the fetch in onPrepareDialog, which reads
                    // pendingTrackInfoItem.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: {
                if (showRingtoneMenu) {
                    // Without write-settings access the user is first sent to grant it; with it,
                    // the storage permission step follows directly.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);

                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);

                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);

                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4: {
                if (showShareMenu) {
                    int msgId = 0;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // An item without title or URI falls back to NowPlayingFormatter with
                            // currentTrackIndex.
                            String detailText = buildListeningText(audioItem);
                            if (detailText.length() == 0) {
                                detailText = getString(R.string.listening_to,
                                        NowPlayingFormatter.format(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detailText);

                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                        }

                    } else {
                        msgId = R.string.error_no_playlist;
                    }

                    if (msgId != 0) {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Builds a play intent carrying the track index, playlist id, manager prefix, optional
            // title and a PendingIntent that loads the saved playlist file. That play
            // PendingIntent goes to the bound cache service, or inside a DOWNLOAD intent when none
            // is bound.
            case 11: {
                // Download the track and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so
                        // Android does not match it with one created earlier from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603796_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio603796_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio603796_playlist.json");

                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, playIntent);

                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio603796_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603796");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Without a bound cache service a DOWNLOAD intent starts the service with
                        // autoplay off; otherwise the service's default download is used.
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);

                        } else {
                            cacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups play the chosen track just as a row tap does.
            case 14:
            case 15: {
                playTrack(itemId);

                eventName();
                getString(R.string.Audio603796_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603796");
                break;
            }

            case 16: {
                // Pause, like the stop group below, acts only when the service plays this playlist
                // and the chosen item is its current track.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Reset the playback position of the track
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    // For the playing track the service also seeks to 0; any other track only has
                    // its stored progress reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        refreshList = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or by starting the
                        // service with a DELETE intent when none is bound.
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            startService(intent);

                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, restores saved state, then either asks the
     * playlist manager for the list or builds it directly from the resource arrays. Colours are
     * applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603796_activity_title);
        // The stub is replaced by the controls layout; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // Must find the view, since later code uses recyclerView without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored; a saved fetch item also counts as track info
        // still to show.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the auto
        // play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; refreshPlaylistView and the service connection are the places
        // that act on it.
        autoPlayPending = false;
        boolean loadingOrExpanding =
                Audio603796_PlaylistManager.isLoadingOrExpanding(this);

        // If the manager is not busy, an expandable list is loaded from its file, while any other
        // list is built in memory right away.
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603796_track_types,
                    R.array.Audio603796_track_files);

            if (playlistExpandable) {
                // Try to load the playlist
                needRefresh = true;
                // Example: with no track info to restore the max age is 86400000 ms, which is 24
                // hours; with the dialog showing or a fetch pending, 0 is passed.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);

            } else {
                // Built with the same key, modes and owner class that expandPlaylist uses, plus
                // the tracks from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603796/playlist_63";
                expander = expander.addTracks(this,
                        R.array.Audio603796_track_files,
                        R.array.Audio603796_track_titles,
                        R.array.Audio603796_track_descriptions,
                        R.array.Audio603796_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // While the manager is busy its broadcast will deliver the list, so only the flags are
            // set, and the refresh animation resumes if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603796_track_types,
                        R.array.Audio603796_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio603796_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched. Closing
     * dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the fetch and removes the
     * dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled; with none, the cancel simply
                        // dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Runs before each showing. For dialog 2 it fills the sections from the trackInfo fields and
     * hides heading, divider and text of each empty one; for dialog 3 it starts the fetch that
     * suits pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posted so the scroll happens after layout, once the description has
                            // its height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // Live streams fetch stream metadata unless their URI failed before; a null
                    // result records the URI in lastBadHtml and still shows the dialog with the
                    // item's own text.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new MetadataFetchTask.LoadCallback() {

                                        @Override
                                        public void onLoaded(TrackMetadata trackMD) {
                                            if (trackMD == null) {
                                                lastBadHtml = item.uri;
                                            }
                                            showTrackInfo(item, trackMD);
                                        }
                                    });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }

                        // A URI that failed before gets no new fetch, only the empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The title and description are the item's. The tags come from the
                            // file; a null result falls back to the item's own fields.
                            final AudioItem source = item;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = source.title;
                                        trackInfoAlbum = info != null ? info.album : source.album;
                                        trackInfoArtist = info != null ? info.artist : source.artist;
                                        trackInfoYear = info != null ? info.year : source.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = source.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened under the playlist folder when one is set, e.g. folder "f"
                    // and URI "t.mp3" give "f/t.mp3"; any other item is read from its URI by
                    // FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            return;

                        } catch (IOException exc) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own fields.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileInfoTask fileTask = new FileInfoTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, as after a cancel, the progress dialog is just closed.
                if (handler != null) {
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
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * refreshItem is kept only when needRefresh is set, and a refresh animation requested earlier
     * starts now; otherwise the refresh item is removed. Returns through the superclass's
     * createOptionsMenu helper.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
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

    /**
     * Any item that leaves used false, the two shuffle items among them, is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;

        switch (item.getItemId()) {
            // Shows the no_current_track toast in every case and does not move the list.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                used = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, since the expansion replaces the list and
                // refreshPlaylistView restores that position.
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio603796_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603796");
                used = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    used = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    used = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    used = true;
                }
                break;
            }

            case R.id.share: {
                String detailText = "";

                // A prepared service supplies the share text: its now-playing text unless empty or
                // the placeholder, plus the current item's URI for URL items. Otherwise the
                // playlist's current item goes through buildListeningText.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        detailText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (detailText.length() > 0) {
                            detailText += " ";
                        }
                        detailText += currentItem.uri;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        detailText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (detailText.length() == 0) {
                    detailText = getString(R.string.listening_to,
                            NowPlayingFormatter.format(this, currentTrackIndex));
                }

                Intent intent;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detailText);
                startActivity(intent);
                used = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Counted as handled even without a bound service.
            case R.id.stop: {
                if (audioService != null) {
                    String serviceAction = audioService.getStopAction();
                    Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                    startService(intent);
                }

                used = true;
                break;
            }
        }

        if (!used) {
            used = super.onOptionsItemSelected(item);
        }

        return used;
    }

    /**
     * The scroll position and play state are saved on every pause, and configChanging is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Reads the activity's own preferences from getPreferences, not PREFERENCES_FILE; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. With a playlist, its player state and current track are saved alongside, and
     * playerState must be non-null at that point.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);

                        int starting = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", starting);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that setSoundWithPermission used as request codes. Denied
     * or empty results do nothing, and the pending values are cleared in every case, codes passed
     * to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // ensure that the permission request was granted
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, refreshes ads and resyncs with the manager: an EXPANDED status
     * reruns the expansion, a SAVED one reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio603796_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only if not done
     * already, then redraws the controls. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // Binds with the START action and player type 0, the same type the play button sends.
            Intent intent = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a bind that fails is tried again at the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Called when the activity is kept across a configuration change, so configChanging marks that
     * case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate restores. The dialog's scroll offset is read only while track info
     * shows; otherwise TrackInfoScrollY is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio603796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindingStarted) {
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds afresh.
            serviceBound = false;
            bindingStarted = false;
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

        // These views are looked up again on next use; stopTitleBlink still sees currentTimeView
        // and makes it visible.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
