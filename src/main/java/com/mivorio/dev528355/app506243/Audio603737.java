/*
 * Runs the playlist screen for a set of audio tracks: it shows the tracks in a RecyclerView,
 * drives playback through a bound AudioService, and tracks cached downloads through a bound
 * AudioCacheService. The playlist comes either from the Audio603737_PlaylistManager service, which
 * loads, expands and saves it and hands it over through a static slot plus a local broadcast, or
 * it is built directly from resource arrays when it is not expandable. State-change, position and
 * title broadcasts from the audio service keep the seek bar, time labels, title and play/pause
 * buttons in step, but only while the service holds this screen's playlist. onCreate must run
 * first, because it creates the LocalBroadcastManager and views that onStart needs; onStart binds
 * the services and registers the receivers, and onStop undoes both. Shuffle and repeat modes
 * persist in a named SharedPreferences file, and the list scroll position persists in the
 * activity's own preferences.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter; refreshList passes this for both adapter
 * callbacks. Every field is read and written on the UI thread, except that CacheSyncTask reads the
 * playlist and service references from a background thread.
 */
public class Audio603737 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; shouldShowAds asks it with the placement name "none"
     * each time it is called.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Keys for the instance-state Bundle; onSaveInstanceState writes every one of them and
     * onCreate reads them back, so a key renamed in one place must be renamed in the other.
     */
    static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * These three flags carry the refresh-spinner request, whether the refresh menu item is shown,
     * and whether the playlist comes from the manager service, across a configuration change.
     */
    static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Stores pendingItem as a Parcelable; its presence on restore means a track-info fetch was in
     * progress, which in onCreate suppresses the one-day playlist max age.
     */
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Holds the text last passed to setTrackTitle, so the title bar shows it again right after a
     * rotation, before the service reconnects.
     */
    static final String STATUS_TEXT = "StatusText";

    /**
     * Builds the string by lowercasing the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends
     * after setAsSound starts it; both branches leave the screen unchanged.
     */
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
     * Receives the outcome of the LOAD and EXPAND requests sent to the playlist manager service.
     * The loaded playlist itself does not travel in the intent; it is read from
     * Audio603737_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync stays true when the service is bound and either has no playlist or already
                // has this same playlist. It turns false when the service is not bound or is
                // playing some other playlist, so a reload never pushes this screen's list over
                // another screen's playback.
                boolean sync = true;
                if ((audioService == null) ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sync = false;
                }
                // The modes are read before the playlist field is replaced. currentRepeatMode and
                // currentShuffleMode prefer the stored preferences, so the user's chosen modes
                // override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The static slot is filled by the manager service before it broadcasts; null
                // means there is nothing to take over, and then the screen stays as it is.
                Playlist intentPlaylist = Audio603737_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaylist must run before refreshList: it moves the service's current
                    // track index onto the new instance, so the adapter draws the playing row
                    // correctly the first time.
                    restorePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the freshly loaded list back to Audio603737_playlist.json;
                    // savePlaylist also stores the playlist in the manager's static slot again.
                    savePlaylist();
                    // Only when sync held is the new instance handed to the service, with playback
                    // restarting from position 0 the next time it starts.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Check if we're playing a track, but paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the bundled
                // resource arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED, but with no save here: expandPlaylist asks the
                // manager to save after expanding. The controls are not refreshed in this branch
                // either.
                boolean sync = true;
                if ((audioService == null) ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sync = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist intentPlaylist = Audio603737_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was handed over, so a failed or empty
                // expand never leaves it running.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Because the PLAYLIST_SAVED test is implied by the ERROR test, this branch runs
                // only for ERROR; PLAYLIST_SAVED is registered but causes nothing. The status
                // names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException if the extra is not the name of
                    // a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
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
     * Applies playback broadcasts from the audio service to the control bar. After each state
     * change it also redraws every playlist row so the per-row play indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is bound and holds this same playlist.
            // Broadcasts from another screen's playback therefore never touch these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if it is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here in case a Stopped
                        // broadcast arrives before updateControls has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows a track name; the "no track"
                        // text is left in place so it does not flicker to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole control bar: duration, position, title and
                        // the once-a-second progress polling.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink; Playing, Preparing and Stopped all stop
                    // the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        // While preparing, the title comes straight from the service and the pause
                        // button is shown at once, so the user can cancel before audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate, which runs before any receiver is registered in
                // onStart, so it is non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, which updateControls uses
                    // as the seek bar maximum, so the thumb and the label stay consistent.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeCurrent(time);
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. While the service is
                // stopped, a track name is replaced by an empty title rather than a stale name.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // as it was.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Remembers the last background color given to applyColors; -1 means no color, and the field
     * then keeps its previous value.
     */
    private int layoutColor;

    /**
     * Sets the control-bar background only when a color is given, then always recolors the icons
     * and labels through applyThemeColors with textColor.
     */
    @Override
    protected final void applyColors(final int color, final int textColor) {
        if (color != -1) {
            layoutColor = color;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Shadow of the title text. updateControls and AudioServiceReceiver compare it with the "no
     * track" string to decide whether a title may be overwritten, and onSaveInstanceState saves
     * it.
     */
    private String statusText;
    /**
     * Connection to the cache service. cacheBound is also set from the return value of bindService
     * in onStart; this callback sets it again once the connection is live.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; the service object
            // is taken from it directly rather than through a remote interface.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // On every connection the service switches to the shared cache file and is given this
            // screen's own cache file to fold into it.
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603737_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Disconnection drops the loader too, since it works against the service that has just
            // gone away.
            trackInfoLoader = null;
        }
    }
    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * service's one and then runs any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below, so the bar
            // reflects the service's state even when this screen has no playlist yet.
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: if the service holds a non-empty copy of this same playlist, that
            // instance is adopted, so the screen and the service share one current index and
            // state. If it holds a different non-empty playlist, that one is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Example: both lists have the same key but are separate objects after a
                    // rotation; the service's object replaces the local one, and the adapter is
                    // pointed at it.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, this screen's playlist is
                    // handed over, with auto-play off so binding alone never starts audio.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent and is played once, then reset to
                // -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                } else if (pendingFirstPlay) {
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    }
    // AudioCache service
    private AudioCacheService audioCacheService;
    /**
     * Each connection object is created once per activity, because unbindService must receive the
     * same object that bindService was given.
     */
    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
    private boolean cacheBound;
    private TrackInfoLoader trackInfoLoader;
    // Audio service
    private AudioService audioService;
    private AudioServiceConnection serviceConnection = new AudioServiceConnection();
    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs it
     * while paused; stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cancelled and cleared in onStop so no background pass outlives the service bindings it
     * reads.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across rotation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The track-info dialog fields are filled by setTrackInfo, saved in the Bundle and shown by
     * onPrepareDialog; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (id 3) is up,
     * is saved in the Bundle, and is cleared by showTrackInfo, cancellation and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Handle on the running fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so that stream is not fetched again. A successful fetch sets it to "". It is declared
     * volatile so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other tap
     * plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio603737_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603737");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each menu entry encodes the action in its group id and the row in its item id;
        // onContextItemSelected decodes them the same way. The header falls back to a generic
        // title when the row has no item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row resolved to an item, because
                // the info dialog needs the item's URI and type.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option also requires telephony; on devices whose phone type is NONE it
            // is left out.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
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
        return getString(R.string.Audio603737_activity_title);
    }

    /**
     * Ad display is decided by the shared policy on each call, not cached per instance.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The superclass loads its ads first; then a banner goes into this layout's own
     * contentAdLayout container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the dialog fields from the item and, for streams, the server metadata. Artist, album
     * and year are always cleared here, so those dialog sections stay hidden after it runs.
     */
    private void setTrackInfo(final AudioItem file, TrackMetadata metadata) {
        // Both null and the shared empty instance, compared by reference, mean "no metadata": the
        // title is then just the item's title and the stream section is empty.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = file.title;
            trackInfoShoutcast = "";
        } else {
            // Example: file title "Radio X" and song title "Tune" give "Radio X", a blank line,
            // then "Tune", using the platform line separator.
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = file.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = file.title;
            }
            // Any non-zero status is reported as online. The five lines are status, current/unique
            // listeners, peak, maximum and bitrate, with no separator after the last.
            int serverStatus = metadata.status;
            String status = getString((serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            StringBuilder sb = new StringBuilder();
            sb = sb.append(status).append(lineSep);
            sb = sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
            sb = sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
            sb = sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
            sb = sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        // The description is taken from the item regardless of the metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = file.description;
    }

    /**
     * Switches from the progress dialog (3) to the info dialog (2). The switch is posted to the
     * handler because the caller may be a fetch callback, and dialogs must be changed on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem file, final TrackMetadata metadata) {
        // Cleared first, so a rotation after this point does not restore and refetch an item that
        // has already been answered.
        pendingItem = null;
        trackInfoTask = null;
        // handler is final and created at construction, so this check always passes; the work
        // simply runs on the next main-loop turn.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(file, metadata);
                    // A new track's dialog starts at the top; only a rotation restores a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(file.uri);
                }
            });
        }
    }

    /**
     * needRefresh keeps the Refresh menu item for manager-backed playlists. startProgressWhenReady
     * records a spinner request made before the options menu existed.
     */
    private boolean needRefresh;
    private boolean startProgressWhenReady;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Row index passed to NowPlayingFormatter when no share text could be built from the playlist
     * or the service.
     */
    int trackIndex = -1;
    /**
     * Row to auto-play, taken from the "AutoPlayTrack" extra on a fresh launch; -1 means none. It
     * is consumed by the first of onServiceConnected or refreshList that can act on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared in onCreate. refreshList and onServiceConnected play row 0 only while it is true.
     */
    private boolean pendingFirstPlay;
    /**
     * The permission flow spans dialogs, the system settings screen and permission callbacks, so
     * the request code (1 ringtone, 2 notification, 3 alarm) and the row are kept here; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The playlist shown here. After onServiceConnected or restorePlaylist it may be the very same
     * object the service plays, so changes to its index or modes also reach the service.
     */
    private Playlist playlist;

    /**
     * Set only while the refresh item is in the menu; null means any spinner request is deferred
     * until onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private TextView currentTimeView;
    private TextView totalTimeView;

    boolean showingTrackInfo;
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mostly opaque white until applyThemeColors replaces them; primary colors the active icons
     * and labels, secondary the inactive mode indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * One Toast is reused, so a quick run of mode changes replaces the message instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * serviceBound is true only after onServiceConnected; bindRequested is true from the
     * bindService call until onStop. Together they stop onStart from binding twice and let onStop
     * unbind a bind that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the system asks to retain state across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Gates for the context menu entries; each is re-checked in onContextItemSelected before
     * acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Current phase of the blinking time label; flipped on each timer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * If the menu item exists, its action view becomes a progress spinner at once. Otherwise the
     * request is remembered, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        // Example: expandPlaylist called from onCreate runs before the menu is built, so
        // refreshItem is null and startProgressWhenReady becomes true.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the spinner and any deferred request, so a later menu rebuild does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Selects the row in the local playlist, then starts it in the service. Nothing is sent unless
     * the adapter has an item at that index and the service is bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter rather than the playlist, so the row shown is
        // the row played; recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackInfo = adapter != null ? (AudioItem)(adapter.getItem(index)) : null;
        // The whole playlist is handed over before the play command, so the service plays this
        // list even if another screen's list was active.
        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Both the action and the target class come from the service instance, so the command
            // reaches whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not connected yet, the same intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the whole control bar from the service. It works only when the seek bar exists;
     * when this playlist is not the service's, every control is reset to its idle state.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service is bound and holds this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached
                    // yet, no title was set, or the "no track" text is showing, so a newer status
                    // or error message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the bar and label then show the start,
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeCurrent(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setTimeCurrent(time);
                    }
                    // Example: a duration of -1 shows "0:00" as the total, while the seek bar
                    // maximum above was set to the raw value.
                    int duration = audioService.getDuration();
                    String timeTotal  = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTimeTotal(timeTotal);
                    // Polling starts only while audio is actually playing; progressRunnable keeps
                    // re-posting itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call; it acts only on user drags, never
                // on the programmatic setProgress calls above.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                // A drag moves playback only when this playlist is the one
                                // playing, but the time label follows the thumb in either case.
                                if (fromTouch && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    String time = TimeFormatter.format(progress);
                                    setTimeCurrent(time);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The play/pause pair follows the service's actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at zero, "0:00" for both times, the "no track" title,
                // no blinking, and every row redrawn without a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this playlist is playing, play
     * otherwise. The views are looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // A playing service counts only if it plays this same playlist; another screen's playback
        // shows the play button here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * The playlist travels through the manager's static slot, not the intent; the slot is set
     * before startService so the service finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.action.SAVE", null, this, Audio603737_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603737_playlist.json");
        Audio603737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so playback never stops with the time hidden in the
     * off phase of a blink. Nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B", no year, plus a
     * location gives "Song (A, B) " followed by the location, then wrapped by listening_to. With
     * no artist, album or year, the parentheses are dropped. Without a title only the location is
     * used; with neither, the text stays empty.
     */
    private String getNowPlayingText(final AudioItem item) {
        // Starts empty, so an item with neither a title nor a URI yields "" and the caller falls
        // back to NowPlayingFormatter.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo = title + " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                // A URL is appended only to titled items; untitled items use the URI alone in the
                // branch below.
                if (item.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format string; empty input stays "",
        // which callers test for.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Asks the manager service to load Audio603737_playlist.json. age is the maximum accepted age
     * in milliseconds: onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(final long age) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.action.LOAD", null, this, Audio603737_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603737_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Polls the service once a second while playing. The chain ends when playback stops, when the
     * service reference is cleared, or when onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeCurrent(time);
                } else {
                    // On an unknown position the raw -1 is passed to setProgress, which
                    // ProgressBar clamps to its minimum, so the thumb rests at the start.
                    seekBar.setProgress(position);
                    String time = "0:00";
                    setTimeCurrent(time);
                }
                // Re-posting only while playing keeps at most the chains already started running,
                // and none survive a pause.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Shows the current playlist, restores the scroll position, and then runs any pending
     * auto-play. The adapter is created on the first call and only re-pointed on later ones.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as both its click listener and its context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603737));
        } else {
            PlaylistAdapter adapter =  (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the data is set, so the saved row index exists in
        // the list.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play needs both the playlist and a connected service; otherwise the request
            // waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !same). A stopped service
                // always auto-plays; a paused service auto-plays only if it holds a different
                // playlist, so a paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused()) && !serviceIsSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so it runs at most once.
                autoPlayTrack = -1;
            } else {
                // Without a first-play request the method ends here, before pendingFirstPlay is
                // reset.
                if (!pendingFirstPlay) {
                    return;
                }
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !serviceIsSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingFirstPlay = false;
        }
    }

    /**
     * A named file, shared by every instance of this screen, that stores the PLAYLIST_MODE and
     * REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary color; SHUFFLE keeps the current drawable
     * and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // The default case tints with the secondary color itself and returns before the shared
            // tint below.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's one, updates the icon,
     * persists the mode and shows the optional toast. SHUFFLE reshuffles the local list
     * immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist!= null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the same object as the local one; in that case
        // hasSameOrder is expected to match, and the list is not shuffled a second time.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports that it
                // differs from this screen's playlist. Without a local playlist it is always
                // reshuffled.
                boolean deal = true;
                if (playlist != null) {
                    deal = !svcPlaylist.hasSameOrder(playlist);
                }
                if (deal) {
                    svcPlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even if neither playlist exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so currentShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            // For ALL_TRACKS the theme's colorPrimary filter set inside the case is replaced by
            // the SRC_IN tint after the switch.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's repeat mode is set directly, the local playlist's mode is set too, and the
     * mode is persisted under REPEAT_MODE, so the next screen start restores it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMsg) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both icons follow the effective modes, where stored preferences win over the playlist's and
     * the service's.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service. If the service was playing an equivalent list,
     * the current track is carried over first; if it plays a different list, the method returns
     * and the service keeps its own.
     */
    private void restorePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // checkConsistency is called before the comparisons that follow.
                Playlist.checkConsistency();
                // When the service already holds this.playlist itself, no index needs carrying
                // over; only the player state is copied.
                if (!svcPlaylist.isIdentical((Object) this.playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist is playing in the service; leave it alone
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int newIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list by equality,
                    // then by URI. Example: the service's index is -1 and it plays "b.mp3", which
                    // sits at row 2 of the new list, so newIndex becomes 2.
                    if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1 or out of range) leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state, which saveListPosition later persists.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist: the new list becomes the service's,
            // starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts SetRingtoneService for a row after checking, in order: mounted storage, a playlist, a
     * valid item, not a live stream, and telephony for ringtones. Each failed check shows a long
     * toast and stops.
     */
    private void setAsSound(final int position, final int soundType) {
        // The storage check comes first, because the toast names the sound type, and
        // getSoundTypeName throws for any type other than ringtone, notification or alarm.
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range row gives null and the "could not get selected item" toast instead of an
        // exception.
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item != null) {
            // A live stream has no fixed file to set as a sound.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The item, the playlist's folder and the RingtoneManager type are all sent to the
            // service; its result comes back as a broadcast to SetRingtoneReceiver.
            Intent svcIntent = new Intent(this, SetRingtoneService.class);
            svcIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
            svcIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svcIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(svcIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * null and empty strings are ignored; otherwise the single shared Toast is re-texted and
     * shown.
     */
    private void showToast(final String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or an outside tap go to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Runs setAsSound once storage permission is held, mapping 1 to ringtone, 2 to notification
     * and 3 to alarm. The pending fields are set first, because the grant arrives in
     * onRequestPermissionsResult carrying only the request code.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Example: with permission already granted, request 2 for row 5 calls setAsSound(5,
        // TYPE_NOTIFICATION) at once and clears both pending fields.
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system wants an explanation first; the permission request is made only when the
            // user presses OK, and any other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the pending field, which holds requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio603737.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog is shown directly; the answer comes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Unknown codes do nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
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
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult resumes with the storage permission if access was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
                        // access is to be changed.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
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
     * The view is looked up on first use and cached. If the layout lacks it, the call does
     * nothing.
     */
    private void setTimeCurrent(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTimeTotal(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The shadow field is updated even when the view is missing, so status decisions and the saved
     * Bundle still see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three constants.
     */
    private String getSoundTypeName(final int type) {
        int m;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                m = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                m = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                m = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(m);
    }

    /**
     * The stored preference wins. Because storedRepeatMode defaults to OFF when nothing is stored,
     * the playlist and service fallbacks are reached only if no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = storedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = storedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. Enum.valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode storedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode storedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Asks the manager service to rebuild the playlist from the bundled resource arrays. It places
     * an empty, keyed playlist carrying the current modes in the manager's static slot, passes the
     * array ids in the intent, and shows the refresh spinner until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603737_PlaylistManager.class);
        // The key, the modes and the owner class go into the skeleton, so the expanded list keeps
        // this screen's identity and modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603737/playlist_39";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio603737_PlaylistManager.setCurrentPlaylist(expander.build());
        int filesResId = R.array.Audio603737_track_files;
        // Only resource ids are sent: the files, titles, descriptions and types arrays, which the
        // manager resolves itself.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int resId = R.array.Audio603737_track_titles;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", resId);

        resId = R.array.Audio603737_track_descriptions;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);

        resId = R.array.Audio603737_track_types;
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603737_playlist.json");

        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // Called after startService, so the spinner is only requested once the work has been sent
        // off.
        startRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * True whenever the service is bound and holds an equivalent playlist, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Before API 23 apps need no special grant to write system settings, so this counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type except NONE
     * does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A stream URI is fetched unless it is null or equals the last one that failed; after a
     * success the field is "", so every URI counts as new again.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it reports
     * exists on disk.
     */
    private boolean isFileCached(final String fileName) {
        boolean cached = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            cached = (new File(audioCacheService.getItemPath(fileName))).exists();
        }
        return cached;
    }

    /**
     * Background pass that brings the cache service's per-track flags and states in line with the
     * files on disk and the current playback. owner must be set before execute; the pass reads the
     * owner's fields off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio603737 owner;

        @Override
        protected Boolean doInBackground(final Void... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean saveMobile = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The current item is the service's only when this playlist is the one loaded
                    // in the service; otherwise the empty item is used for the comparisons below.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every row, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String location = item.uri;
                        boolean locationIsCurrentItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(location)) {
                            CacheItem cachedItem = owner.audioCacheService.getItem(location);
                            // A cached flag survives only when caching is enabled and the file
                            // still exists; otherwise it is dropped. Example: caching off means
                            // every cached flag is cleared.
                            if (cachedItem.cached) {
                                boolean keep = saveMobile && owner.isFileCached(cachedItem.fileName);
                                if (!keep) {
                                    owner.audioCacheService.setItemFlag(location, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry without the cached flag is flagged when its
                                // file is kept, or reset to NONE when it is not.
                                boolean keep = saveMobile && owner.isFileCached(cachedItem.fileName);
                                if (keep) {
                                    owner.audioCacheService.setItemFlag(location, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState itemState = cachedItem.state;
                            // Queued entries start downloading only with auto-download on, and
                            // only for downloadable, non-live items.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadWithDefaults(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING state left on any track other than the
                                // one the service is playing is reset to STOPPED.
                                if (!isCurrentPlaylist || !locationIsCurrentItem) {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track now playing gets STREAMING or PLAYING from the service; a
                        // paused one gets PAUSED.
                        if (isCurrentPlaylist && locationIsCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only reconcile the cache flags with the cached files
                    int count = owner.playlist.size();
                    // Unlike the branch above, this loop never touches download or play states,
                    // because there is no service to ask about them.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String location = item.uri;
                        if (owner.audioCacheService.hasItem(location)) {
                            CacheItem cachedItem = owner.audioCacheService.getItem(location);
                            // A kept cached entry is skipped without setting changed, so an
                            // unchanged pass does not redraw the list.
                            if (cachedItem.cached) {
                                boolean keep = saveMobile && owner.isFileCached(cachedItem.fileName);
                                if (keep) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(location, false);
                            } else {
                                // Only DOWNLOADED entries are reconciled here; every other state
                                // is left as it is.
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean keep = saveMobile && owner.isFileCached(cachedItem.fileName);
                                if (keep) {
                                    owner.audioCacheService.setItemFlag(location, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // The rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Binds both services and registers the three local receivers. localBroadcastManager must
     * already have been created in onCreate. The controls are refreshed at the end.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether the bind request succeeded, so onStop knows whether it
            // must unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, keeping each start and stop paired.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar from whatever is known now; if the service connects later,
        // onServiceConnected refreshes it again.
        updateControls();
    }

    /**
     * Mirrors onStart: saves, cancels background work, unbinds, unregisters and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only for manager-backed lists, and only while the manager is not
        // already saving or expanding, so two writes do not overlap.
        if (playlistExpandable && !Audio603737_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound, since the task reads that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that has not connected yet is still unbound here, because bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // audioCacheService is cleared by hand, because onServiceDisconnected is not called for a
        // deliberate unbind.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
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
        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;
        // Spinner and blinking are both visual-only and are stopped, so they are not left running
        // while hidden.
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * The scroll position and the playback state are saved on every pause, so a restart lands on
     * the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the options menu; Share is pinned to the action bar when enabled, and Refresh is kept
     * only for manager-backed playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // A spinner requested before the menu existed starts now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's createOptionsMenu decides the final return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for the items handled here; items marked unhandled, including the shuffle ones,
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603737_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603737");
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items set the mode and then let the superclass handle the item as
                // well.
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop command goes through startService using the service's own stop
                    // action.
                    startService(new Intent(audioService.getStopAction(), null, Audio603737.this, audioService.getClass()));
                }
                break;

            case R.id.share: {
                String trackInfo = "";
                // Share text preference: the service's now-playing text plus the URL of its
                // current item, then the local current item, then NowPlayingFormatter.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not prepared; getNowPlayingText already wraps
                    // the text in listening_to.
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackInfo = getNowPlayingText(currentItem);
                }
                // Example: no service and no selected row leave the text empty, so the formatter's
                // text for trackIndex is wrapped instead.
                if (trackInfo.length() == 0) {
                    trackInfo = NowPlayingFormatter.format(this, trackIndex);
                    trackInfo = getString(R.string.listening_to, trackInfo);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            }

            default:
                wasHandled = false;
                break;
        }
        // Short-circuit: the superclass is called only when this method did not handle the item.
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                // SEQUENTIAL checks Off; any other mode checks On.
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleModeMenu.findItem(modeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Off is the default, so an unlisted repeat mode still shows a checked entry.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = repeatModeMenu.findItem(modeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes the entry as onCreateItemContextMenu built it: the item id is the row and the group
     * id is the action. Unknown groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are the sound types, 4 share and 6 track info; groups 11 to 19 are the
        // download and playback actions.
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        // showDialog(3) runs onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (showRingtoneOption) {
                    // Write-settings access comes first; the storage permission follows, either at
                    // once or from onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (showShareOption) {
                    // The share intent is built only when the row resolves; otherwise one of the
                    // two error toasts is shown.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareText = getNowPlayingText(trackItem);
                            // An item with no title and no URI falls back to the formatter text.
                            if (shareText.length() == 0) {
                                String trackInfo = NowPlayingFormatter.format(this, trackIndex);
                                shareText = getString(R.string.listening_to, trackInfo);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case 11: {
                // Download, then play when the download is done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The play intent and the load intent each get their own request code.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and overwrite each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603737_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        }
                        // The service can use this to reload the saved playlist when the download
                        // finishes.
                        Intent loadIntent = Audio603737_PlaylistManager.createLoadIntent(this, "Audio603737_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The pending play intent is what starts playback once the download
                        // completes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a start command with the URI, the auto-play flag and the
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio603737_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603737");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The download goes through a start command when the cache service is not
                        // bound, and directly otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadWithDefaults(trackItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound service; without it the entry does nothing.
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, just as a tap on it does.
            case 14:
            case 15: {
                // Play
                playTrack(position);
                getEventName();
                getString(R.string.Audio603737_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603737");
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only on the row that is current in this playlist while
                    // the service holds it; other rows are ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio603737.this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio603737.this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the playing row the playback is rewound and its stored progress cleared;
                    // on any other row only the stored progress is cleared, and only if the cache
                    // service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // The list is redrawn only if progress was actually reset.
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deletion goes through a start command when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(trackItem.uri);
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
     * Saves the first fully visible row (a RecyclerView reports -1 when none is fully visible,
     * stored as 0), plus the player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences uses a file private to this activity, separate from the mode
            // preferences.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The state and index are written only when a playlist exists; otherwise only
                    // the row is written.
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
     * Only the scroll row is read back; listIndex defaults to 0 when never saved.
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
     * The flag is set as the system prepares to keep this instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background, a manager-backed playlist is refreshed according to the
     * manager's last status, and ads are refreshed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED means the last run built the list from resources, so it is expanded again;
            // the return skips the load below.
            PlaylistStatus playlistStatus = Audio603737_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // SAVED means a file exists, so it is loaded if it is no older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state, the dialog text, the menu flags and the title. The scroll offset
     * is read live from the dialog, so it matches what the user sees.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is saved; its presence tells onCreate that a fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing; otherwise the last known
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Finishes a storage-permission request; the row comes from pendingTrackIndex because the
     * callback carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 call setAsSound only when the first result is a grant; an empty result
        // array, which can come from a cancelled request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the control bar: play, pause and stop go to the service, while previous and next go
     * to the service or just move the local selection. The shuffle and repeat indicators cycle
     * their modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play re-hands this playlist to the service first, so play resumes this list
                    // even if another was active.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio603737.this, audioService.getClass());
                    // Plays the playlist's current row, or row 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio603737_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603737");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio603737.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio603737.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While this list is the service's, previous and next go to the service; otherwise
                // only the local selection moves, and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio603737.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio603737.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                 }
            }
        }
    }

    /**
     * Cancels any track-info fetch, so its callback does not post dialogs to a dead activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info view, and id 3 the indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog2 = null;
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a rotation afterwards does not
                // show the dialog again.
                dialog2 = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Progress dialog while the track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                dialog2 = dialog;
                // The progress dialog can be cancelled by the user, which cancels the fetch.
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling cancels and drops the task and the pending item, and removes
                        // the dialog so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog2 = super.onCreateDialog(id);
                break;
            }
        }

        return dialog2;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info view from the fields; for id 3 it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View labelView;
        View separatorView;
        TextView textView;
        switch (id) {
            case 2: {
                // After a rotation the system can re-prepare a dialog the user already closed;
                // nothing is filled unless it should be showing.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Each section's heading, rule and text are shown or hidden together, depending on
                // whether its field is non-empty.
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable, after the new text has been
                        // laid out; otherwise the offset would be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Chooses a fetch by item type: stream metadata for live streams, asset tags for
                // bundled assets, and file tags for everything else. Every path ends in
                // showTrackInfo.
                final AudioItem file = pendingItem;
                if (file != null) {
                    if (file.type.isLiveStream()) {
                        // A stream that failed last time is not fetched again; the dialog opens at
                        // once with empty metadata.
                        if (isNewHtml(file.uri)) {
                            pendingItem = file;
                            MetadataFetchTask metadataFetcher = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(final TrackMetadata metadata) {
                                    if (metadata != null) {
                                        // A null result marks the URI as failed, so the next
                                        // request for it skips the network.
                                        lastBadHtml = "";
                                    } else {
                                        lastBadHtml = file.uri;
                                    }
                                    showTrackInfo(file, metadata);
                                }
                            });
                            // Stored so that cancelling the dialog or destroying the activity can
                            // cancel the fetch.
                            trackInfoTask = metadataFetcher;
                            metadataFetcher.execute(new String[]{file.uri});
                            return;
                        }
                        showTrackInfo(file, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = file;
                    TrackInfoListener fileListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            showTrackInfo(file, null);
                        }
                    };
                    // Assets are opened from the playlist's folder. Example: folder "music" and
                    // URI "a.mp3" give "music/a.mp3"; an empty or missing folder uses the URI
                    // alone.
                    if (file.isAsset()) {
                        AssetInfoTask assetFetcher = new AssetInfoTask(fileListener);
                        trackInfoTask = assetFetcher;
                        try {
                            String fileName = file.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFile = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                            // openFd throws IOException if the asset is missing or compressed; the
                            // catch below then shows the dialog with empty metadata.
                            assetFetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(file, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset items are read from their URI by a file task.
                    FileInfoTask fileFetcher = new FileInfoTask(fileListener);
                    trackInfoTask = fileFetcher;
                    fileFetcher.execute(new String[]{file.uri});
                    return;
                }
                // With no pending item, for example after restoring without one, the progress
                // dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Derives primaryColor and secondaryColor and tints the control-bar icons and labels with
     * them. The shuffle and repeat indicators get the secondary color.
     */
    private void applyThemeColors(int primary) {
        // -1 means no color was given: take it from the toolbar theme
        if (primary != Color.WHITE) {
            // Any color other than white is used directly; white, which onCreate passes, takes the
            // text color of the toolbar theme instead.
            primaryColor = primary;
        } else {
            // If the theme attribute is missing, the primary color keeps its previous value.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                primaryColor = primary;
            }
        }
        // The secondary color defaults to the primary and is derived from the toolbar theme when
        // the theme exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), primaryColor);
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 comes back from the write-settings screen; if access is now granted, the pending
     * ringtone flow continues with the storage permission.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings())  {
                // The flow continues only if both pending values survived; a cleared one means the
                // user backed out.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // If access is still denied, the request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the views, restores saved state, and obtains the playlist. For a manager-backed list
     * it sends a load request; otherwise it builds the list from the resource arrays and shows it
     * at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603737_activity_title);

        // The control bar is a ViewStub; it is inflated with no id on the inflated view, and
        // hidden if inflation yields nothing.
        ViewStub includedLayout = (ViewStub) this.findViewById(R.id.music_controls);
        if (includedLayout != null) {
            includedLayout.setLayoutResource(R.layout.music_controls);
            includedLayout.setInflatedId(View.NO_ID);
            View view = includedLayout.inflate();
            if (view == null) {
                includedLayout.setVisibility(View.GONE);
            }
        }

        // The buttons are wired once here; updatePlayPauseButtons later only switches their
        // visibility.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The RecyclerView must exist before anything calls refreshList or a receiver runs, since
        // those dereference it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager  = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Saved state restores the track-info fields, the title and the menu flags; the playlist
        // itself is not in the Bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a fetch was under way; onPrepareDialog restarts it if the
            // progress dialog is restored.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            String savedTitle = savedInstanceState.getString(STATUS_TEXT);
            if (savedTitle != null) {
                setTrackTitle(savedTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; only an explicit request would set it.
        pendingFirstPlay = false;
        // If the manager is already loading, no second load is sent; the screen waits for its
        // broadcast.
        if (!Audio603737_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603737_track_types,
                    R.array.Audio603737_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A one-day maximum age is sent only when no track-info dialog or fetch is being
                // restored; otherwise 0 is sent.
                boolean force = !showingTrackInfo && !gettingTrackInfo;
                long maxAge = force ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built in place from the four resource arrays,
                // with the current modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603737/playlist_39";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio603737_track_files,
                        R.array.Audio603737_track_titles, R.array.Audio603737_track_descriptions,
                        R.array.Audio603737_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, expandability is computed here, because the Bundle
            // that would normally carry it is absent.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603737_track_types,
                        R.array.Audio603737_track_files);
            }
            // The spinner is shown while an expand is already running.
            if (Audio603737_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing white makes applyThemeColors take the icon colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
