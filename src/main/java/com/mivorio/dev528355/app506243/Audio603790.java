/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and per-track context actions such as ringtone, share, download and track info. Playback goes
 * through a bound AudioService, and downloads through a bound AudioCacheService. Both are bound in
 * onStart and unbound in onStop, so every service call first checks for a null reference. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Audio603790_PlaylistManager, whose results come back as local broadcasts. Whenever the
 * service already holds an equivalent playlist, the activity adopts the service's instance so both
 * sides share one current index and state. Dialog, status and refresh state are written to the
 * instance Bundle and read back in onCreate, so they survive recreation.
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
 * The activity acts as its own click listener, item click listener and context menu listener, and
 * it passes itself three times to the PlaylistAdapter constructor in refreshPlaylistAdapter.
 */
public class Audio603790 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The trackInfo fields hold what the track info dialog shows. They are filled by fillTrackInfo
     * or by the tag-reading callback in onPrepareDialog, written to the Bundle in
     * onSaveInstanceState and read back in onCreate, so the dialog can be shown again after
     * recreation with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details the progress dialog is to load. onContextItemSelected sets it before
     * showDialog, and onPrepareDialog reads it to start the loader. It is cleared when loading
     * finishes, fails or is cancelled. It is saved as "GettingTrackInfo", so onCreate can tell
     * that a load was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or tag loader. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and set to null once its result has been handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned null. It is volatile
     * because the fetch callback writes it. hasTextChanged compares against it, so that stream is
     * not fetched again and empty metadata is shown at once.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are available. An
     * index given through audioConnectionFlags takes priority over it.
     */
    private boolean autoPlayPending;

    private boolean inOnRetain;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel listeners clear it. It
     * is also saved in the Bundle, and in onCreate it selects a playlist max age of zero so the
     * playlist is reloaded while the dialog is being restored.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * When true, the refresh spinner still has to be shown once the menu item exists.
     * onCreateOptionsMenu acts on it, and it is persisted as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists; otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. Several places
     * compare it with the no_track string to decide whether the shown title may be replaced.
     */
    private String statusText;
    private Playlist playlist;
    private AudioService audioService;
    private TrackInfoLoader cacheItemHolder;
    /**
     * Set from the return value of bindService, so it becomes true when binding starts, before the
     * connection callback has delivered audioCacheService.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 in the code shown. It is passed to NowPlayingFormatter as the fallback when a share
     * text cannot be built from a track.
     */
    int selectedIndex = -1;

    // Context menu groups
    private static final int ITEM_TYPE_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with its type as the group
     * and the playlist index as the item id, and onContextItemSelected dispatches on the group.
     */
    private static final int ITEM_TYPE_NOTIFICATION = 2;
    private static final int ITEM_TYPE_ALARM = 3;
    private static final int ITEM_TYPE_SHARE = 4;
    private static final int ITEM_TYPE_TRACK_INFO = 6;

    private static final int ITEM_TYPE_DOWNLOAD = 11;
    private static final int ITEM_TYPE_DOWNLOAD_WITH_OPTIONS = 12;
    private static final int ITEM_TYPE_CANCEL = 13;
    private static final int ITEM_TYPE_DELETE_DOWNLOAD = 19;
    private static final int ITEM_TYPE_PLAY = 14;
    private static final int ITEM_TYPE_PLAY_NO_DOWNLOAD = 15;
    private static final int ITEM_TYPE_PAUSE = 16;
    private static final int ITEM_TYPE_STOP = 17;
    private static final int ITEM_TYPE_MARK_AS_LISTENED = 18;

    /**
     * Request code for the system write-settings screen. onActivityResult recognises the return by
     * this code and resumes the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three values must stay equal to ITEM_TYPE_RINGTONE, ITEM_TYPE_NOTIFICATION and
     * ITEM_TYPE_ALARM. setAsRingtone receives the menu group as its type, passes it to
     * requestPermissions as the request code, and compares it against these constants both in its
     * own switch and in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Ids for the legacy showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Carry the menu group and the playlist index across the asynchronous permission steps. A
     * value of -1 means nothing is pending. Every deny, cancel and result path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionMode = -1;

    private static boolean firstRun = true;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new mode message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    private int shuffleColor = 0xDFFFFFFF;
    private int repeatColor = 0xDFFFFFFF;
    private int controlsColor;

    /**
     * bindRequested is true from the bindService call until onStop. onStart therefore does not
     * bind a second time while a connection is still pending, and onStop unbinds if either flag is
     * set.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

    // User configurable settings
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    // Share action
    private boolean showShareAction = true;

    /**
     * Static, so every instance of this activity shares one policy object.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Created when the activity is constructed, which ties it to the main thread's looper. Loader
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever
     * of onServiceConnected and refreshPlaylistAdapter first has both a service and a playlist
     * plays it once and resets the field to -1.
     */
    private int audioConnectionFlags = -1;
    // Handle toggling of the current time text while paused
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible, which makes the
     * paused time blink. showStatusText stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later, but only while the service is playing. It therefore stops by itself after a
     * pause or stop and must be restarted by refreshPlayerControls. A position of -1 means none
     * and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference taken from the binder may be null, which is why the steps below check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Called first so the seek bar, buttons and title reflect the service's state before
            // the playlists are reconciled.
            refreshPlayerControls();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A service already paused on this playlist when the activity binds gets the
                // blinking time label right away, the same as a Paused broadcast would give it.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds an equivalent non-empty playlist, the
                    // activity adopts the service's instance rather than its own copy. Current
                    // index and playback state are then shared, and the adapter is pointed at that
                    // instance. A non-empty service playlist that is not the same playlist is left
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's playlist becomes the activity's playlist. Clearing
                        // startPosition and autoplay here keeps the adoption from restarting or
                        // moving playback.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service holds no playlist or an empty one, so the activity's playlist is
                    // handed over. startPosition 0 and autoplay off keep the service from starting
                    // on its own.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Play the requested track once the service is available.
                if (audioConnectionFlags >= 0) {
                    // The index from the launch intent takes priority over autoPlayPending. Both
                    // are cleared so the track plays once, even if refreshPlaylistAdapter later
                    // runs with the service present.
                    playTrack(audioConnectionFlags);
                    audioConnectionFlags = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs after reconciliation because getShuffleMode and getRepeatMode can fall back on
            // the playlist or the service, and both may just have changed.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * When the cache service connects, it switches to the shared "audio_cache.dat" cache and
     * merges this activity's own cache file into it, deleting that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603790_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };
    /**
     * Null whenever the cache service is not connected; onStop sets it back to null. Callers
     * either check it or send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Shows the progress spinner as the refresh item's action view. If the menu has not been
     * created yet, refreshInProgress is left true so onCreateOptionsMenu calls this method again
     * once refreshMenuItem exists.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            // The menu isn't ready yet; start the progress once it is.
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner if the item exists, and always clears the deferred flag, so a later menu
     * creation does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it. When the service holds
     * this playlist, the controls are enabled and filled from the service; otherwise everything is
     * reset to the no-track state.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Display track title and duration
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String s;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    int dur = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00. For example, 125000
                    // goes through TimeFormatter instead.
                    s = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(s);

                    // Starts the once-a-second progress loop when the service is playing. Paused
                    // or stopped playback leaves the values just set in place.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek in the service only when the service holds this playlist.
                // Otherwise just the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showStatusText();

                // Uncheck any checked items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row so no row is still shown as playing once the service no longer
                // holds this playlist.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds and caches the label on first use. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is running on this
     * playlist, so a service playing another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the index in the playlist even when no service is bound, so the selection is kept.
     * The adapter lookup then rejects an index that has no item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            // The play intent is sent with startService, so playback keeps running after onStop
            // unbinds. TRACK_INDEX tells the service which item to start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlayerControls look it up again
            // and rewrite the title from the service, as the condition there allows.
            trackTitleView = null;

            // If the activity is not bound yet, the controls are refreshed from onServiceConnected
            // instead; otherwise they are refreshed at once.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * statusText is recorded even when no title view is found, because other code compares against
     * it.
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
     * Does nothing if the time label has never been looked up; the blinker keeps running in that
     * case.
     */
    private void showStatusText() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds "title (album, artist, year)" and skips the parts that are missing. For example,
     * title "Song", no album, artist "Band" gives "Song (Band)". Streams get a space and their uri
     * appended. Without a title the uri alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String describeTrack(AudioItem audioItem) {
        // For example, title "Song", album "Hits", no artist and year "1999" gives "Song (Hits,
        // 1999)", and the listening_to string is then wrapped around it.
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription = trackDescription + ")";
                }
                else {
                    trackDescription = title;
                }

                if (audioItem.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Metadata counts as missing when it is null or the same object as TrackMetadata.empty(), the
     * value passed when a stream's fetch is skipped. With metadata, a title "Radio" and song
     * "Tune" give "Radio", two line separators, then "Tune". A stream status other than 0 is shown
     * as online. Artist, album and year are cleared because this path is used for live streams.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : trackItem.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * May be called from the metadata fetch callback. The task fields are cleared straight away,
     * and the dialog work is posted to the handler so it runs on the main thread: close the
     * progress dialog, fill the fields, reset the scroll position and show the info dialog.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasTextChanged(trackItem.uri);
                }
            });
        }
    }

    /**
     * True when the text is non-null and differs from the uri recorded in lastBadHtml. A null uri
     * gives false, which sends onPrepareDialog down the empty-metadata path.
     */
    private boolean hasTextChanged(String text) {
        return (text != null) && !text.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's item path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback state. doInBackground returns a Boolean that says whether any entry
     * changed, and onPostExecute redraws the list only for a change made by a task that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // There are two loops. The first runs when the playback service is bound and also
            // updates playing states; the second only checks files.
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service holds a different playlist, a value from AudioItem.empty()
                    // stands in for the current item. isCurrentItem is only acted on together with
                    // samePlayer.
                    boolean samePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlayer ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Check that item is still in cache
                                    if (!allowCaching || !cachedFileExists(cacheItem.fileName)) {
                                        // An entry flagged as cached is unflagged when caching is
                                        // turned off or its file is gone.
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Could be a new file that we can cache.
                                        if (allowCaching && cachedFileExists(cacheItem.fileName)) {
                                            // An item marked DOWNLOADED but not flagged as cached
                                            // is flagged when caching is allowed and the file
                                            // exists; otherwise its state goes back to NONE. Both
                                            // outcomes count as a change.
                                            audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    // If item is queued for downloading, then start it now.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queued items start downloading only while auto-download
                                        // is on, and only for downloadable items that are not live
                                        // streams.
                                        audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current item is turned into STOPPED.
                                    if (!samePlayer || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. A stopped
                            // service leaves the stored state alone.
                            if (samePlayer && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; cached entries whose
                    // file is still present are skipped with continue.
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Check that item is still in cache
                                    if (allowCaching && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    else {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Could be a new file that we can cache.
                                        if (allowCaching && cachedFileExists(cacheItem.fileName)) {
                                            audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService svc = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; the task is only treated as changed
            // when it was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * type is the menu group (1 to 3), which doubles as the permission request code, and index is
     * the playlist index. Both are stored first because every branch here may finish
     * asynchronously, through the rationale dialog or through onRequestPermissionsResult.
     */
    private void setAsRingtone(int type, final int index) {
        // Request write external storage permission if necessary
        pendingPermissionType = type;
        pendingPermissionMode = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it.
                String msg = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK button sends the request using pendingPermissionType,
                // because the dialog answers after this method has returned. Cancel, back or an
                // outside touch clears the pending pair.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603790.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionMode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionMode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With the permission already granted, the switch works on the pending values just
            // stored and then clears them, so the result is the same as a later grant in
            // onRequestPermissionsResult.
            switch (pendingPermissionType) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Opens the system screen where the user allows this package to change system settings. When
     * the user returns, onActivityResult with code 50 re-enters setAsRingtone only if
     * canWriteSettings() is then true; otherwise the pending values are cleared.
     */
    private void requestWriteSettingsPermission(int type, final int mode) {
        pendingPermissionType = type;
        pendingPermissionMode = mode;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        // The ringtone is set from onActivityResult.
                        Audio603790.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        // The package uri is built from a fixed name, so it must match this app's
                        // package for the settings screen to open on the right app.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionMode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionMode = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, as
     * on a device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type only. Each failure shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneItem(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(Audio603790.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            if (playlist == null) {
                Toast toast = Toast.makeText(Audio603790.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(Audio603790.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(Audio603790.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent intent = new Intent(Audio603790.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(Audio603790.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The shared toast is created once with empty text and
     * then given each new message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Does nothing until the service is bound. The track index is the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String providerName = getEventName();
                    String activityName = getString(R.string.Audio603790_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603790");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local selection moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio603790.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Same split as prev. The MANUAL reason is passed to the playlist when it
                        // advances the local selection.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio603790.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL. The toast tells the user the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603790_activity_title);

        // Puts the music_controls layout into the stub. The listeners below can only find the
        // buttons after this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter and playlist are attached later, by refreshPlaylistAdapter, either below or
        // once the playlist manager reports a result.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the info dialog was open or a load was pending at
            // save time. It selects a max age of zero for the playlist load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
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
                // The saved title is shown again before the service connects, and statusText is
                // kept for the checks in refreshPlayerControls.
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on first creation, so recreation after rotation does not
        // replay the autoplay request.
        if ((intent != null) && (savedInstanceState == null)) {
            audioConnectionFlags = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not loading, expandable playlists are requested from it and the result
        // arrives through PlaylistManagerReceiver. Other playlists are built at once from the
        // resource arrays and shown.
        if (!Audio603790_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603790_track_types, R.array.Audio603790_track_files);

            if (playlistIsExpandable) {
                // The max age is 86400000 ms, that is 24 hours, in normal starts, and 0 while the
                // track info dialog is being restored.
                needRefreshAction = true;
                // Results of playlist loading are delivered to PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603790/playlist_60";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio603790_track_files, R.array.Audio603790_track_titles, R.array.Audio603790_track_descriptions, R.array.Audio603790_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // A load already in progress, for example across a rotation, is not started again; its
            // result reaches the receiver registered in onStart. On a fresh start expandability is
            // still worked out, and the spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603790_track_types, R.array.Audio603790_track_files);
            }

            if (Audio603790_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Lets the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no colour is given, so applyThemeColor derives one from the toolbar theme if
        // the theme defines one.
        applyThemeColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The ringtone flow resumes only if a type and index are still pending;
                // setAsRingtone then goes on to the storage permission step.
                if ((pendingPermissionType != -1) && (pendingPermissionMode != -1)) {
                    setAsRingtone(pendingPermissionType, pendingPermissionMode);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Empty result arrays, which a cancelled request gives, or a denial do
                    // nothing. Both the handled codes and the default case clear the pending pair
                    // afterwards.
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneItem(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionMode = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignore home button events.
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
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared static policy, with "none" passed as its key.
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603790_activity_title);
    }

    @Override
    protected final void applyColors(int actionBarColor, int primaryColor) {
        // -1 means no action bar colour, and the controls background is then left as it is.
        if (actionBarColor != -1) {
            controlsColor = actionBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    private void applyThemeColor(int primaryColor) {
        // shuffleColor is the main colour for play, pause, prev, next, the title and both times;
        // repeatColor is a secondary colour derived from the theme. If no colour is given and
        // there is no toolbar theme, shuffleColor keeps its earlier value.
        if (primaryColor == -1) {
            // No color given; derive it from the toolbar theme, if one is defined.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                shuffleColor = primaryColor;
            }
        }
        else {
            shuffleColor = primaryColor;
        }

        // repeatColor starts equal to shuffleColor and is replaced only when a toolbar theme
        // supplies a secondary text colour.
        repeatColor = shuffleColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), shuffleColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackTit = (TextView) findViewById(R.id.track_title);
        if (currentTrackTit != null) {
            currentTrackTit.setTextColor(shuffleColor);
        }
        TextView currentT = (TextView) findViewById(R.id.time_current);
        if (currentT != null) {
            currentT.setTextColor(shuffleColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTotT = (TextView) findViewById(R.id.time_total);
        if (currentTotT != null) {
            currentTotT.setTextColor(shuffleColor);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Ensure playback service running and bound
        if (!audioBound && !bindRequested) {
            // Only binds here; the service keeps running after unbinding only if it was also
            // started, as playTrack and the button handlers do.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // audioCacheService stays null until cacheConnection reports the connection, even
            // though cacheBound may already be true.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for service broadcasts.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, so a second
            // onStart without an onStop does not register twice. LocalBroadcastManager delivers
            // only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the disabled no-track state until
        // onServiceConnected refreshes it.
        refreshPlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are saved here, and refreshPlaylistAdapter reads
        // the scroll position back.
        saveListPosition();

        inOnRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inOnRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written out on stop unless the manager is already saving.
        if (playlistIsExpandable && !Audio603790_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from playback service
        if (audioBound || bindRequested) {
            // Unbinding also covers a bind that was requested but never connected, which is why
            // bindRequested alone is enough.
            unbindService(audioConnection);
            audioBound = false;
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

        // Dropping the cached views makes refreshPlayerControls and setTrackTitle look them up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the blinker and leaves the time visible, and hides any spinner, so a later start
        // begins from a plain state.
        showStatusText();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata or tag load so its callback does not try to show a dialog
        // after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists, the manager's status decides what happens on return:
        // EXPANDED starts a new expansion, SAVED reloads with a 24-hour max age, and any other
        // status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio603790_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The same listener is used for both buttons and tells them apart with the which argument.
     * Back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * playlist, NOT_LOADED falls back to expanding from resources, SAVED needs no action, and
     * ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist or has one equal to the old local playlist, and then the service is
                // given the new one.
                boolean playing = false;
                if (audioService != null) {
                    playing = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Carry over shuffle and repeat settings to the reloaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The current modes are read before the swap and written onto the new playlist,
                // because loading may bring different modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio603790_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track selected in the new playlist and passes
                    // the playlist to the service.
                    setCurrentPlaylistFrom(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The loaded playlist is saved again, now with the carried-over modes.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh one is expanded from the resource arrays.
                // Its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    playing = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio603790_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body; SAVED falls through with no action.
                String status = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's playlist
     * is neither the same instance as the old local playlist nor the same playlist as the new one,
     * the method returns and the service is left alone. Otherwise the service's index is kept when
     * it still points at the service's current item; else the item is looked up in the new
     * playlist, first as an item, then by uri. For example, if the service index is -1 and its
     * current item sits at index 5 of newPlaylist, the new current index becomes 5.
     */
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The adapter is created once and later only given the new playlist, which keeps its
     * listeners. After the scroll position is restored, a pending autoplay runs only when the
     * service is stopped, or paused on a different playlist, so playback of this playlist is not
     * restarted. The pending flags are cleared either way.
     */
    protected void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603790));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (audioConnectionFlags >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrack(audioConnectionFlags);
                }
                audioConnectionFlags = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not through the
     * intent, and it is set before the service is started.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.action.SAVE", null, this, Audio603790_PlaylistManager.class);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603790_playlist.json");
        Audio603790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it cannot use the
     * saved file under the given age limit.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.action.LOAD", null, this, Audio603790_PlaylistManager.class);

        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603790_playlist.json");
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent. The manager is first given an empty
        // playlist that carries the key, the modes and the owner class, together with the resource
        // array ids to fill it from.
        Intent i = new Intent("com.mivorio.dev528355.app506243.Audio603790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603790_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603790/playlist_60";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio603790_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603790_track_files);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603790_track_titles);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603790_track_descriptions);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603790_track_types);
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603790_playlist.json");
        i.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // The spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast,
        // or by onStop.
        updateRefreshAction();
    }

    /**
     * True when the service holds a playlist equal to this one, whatever its playback state. Many
     * callers use it as a gate before they touch playback or show playing state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service holds this playlist, so another activity's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Preparing:
                        // While preparing, the title comes from the service and Pause is shown
                        // early, with the progress reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // On stop a title other than no_track is blanked to an empty string
                        // instead of being left on screen.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls refreshPlayerControls, which sets the seek bar maximum and
                        // starts the progress loop again.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and a title is already showing, which matches the Stopped handling
                // above.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when there is none, plus the playlist's state and
     * current index. commit writes synchronously, so the values are stored before the activity
     * goes on pausing.
     */
    protected void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Only the list index is read back; the saved state and current track are not applied here.
     */
    protected void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a click on a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String providerName = getEventName();
        String activityName = getString(R.string.Audio603790_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603790");
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set radio button for shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item that matches the current shuffle mode, and below the one for the
        // repeat mode, each time the menu is prepared.
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set radio button for repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SHUFFLE only recolours the button and keeps its current image, while SEQUENTIAL sets the
     * shuffle image and the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the single-repeat image in the main colour, ALL_TRACKS the repeat image in
     * the main colour, and OFF the repeat image in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadSavedRepeatMode falls back to OFF when nothing is
     * stored, the playlist and service are consulted only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences, in
     * that order. Callers in the options menu pass no message, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Setting SHUFFLE reshuffles the local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the local one.
            // If it is the same instance it was just shuffled above, and shuffling it again is
            // skipped. With no local playlist it is always shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when the share action is on,
        // and removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner deferred by
        // updateRefreshAction is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        switch (i) {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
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
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the loader and forgets the
                        // item, so no info dialog appears afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        // Each of the five sections shows its heading, divider and text only when its value is
        // non-empty; otherwise all three are hidden.
        if (i == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title is replaced by the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to run after layout, when the restored offset can
                        // take effect.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (i == DIALOG_TRACK_INFO_PROGRESS) {
            // Showing the progress dialog starts the load for the pending item. Live streams fetch
            // stream metadata; files read their tags from an asset or from a path.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams: fetch Shoutcast metadata unless the uri is known to fail.
                    if (hasTextChanged(trackItem.uri)) {
                        // The stream fetch runs only if the uri has not failed before. A failed
                        // uri goes straight to showTrackInfo with empty metadata.
                        pendingTrackInfoItem = trackItem;
                        MetadataFetchTask httpFetchTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                if (metadata == null) {
                                    // A null result records the uri as failed, and showTrackInfo
                                    // still opens the dialog with the title alone.
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, metadata);
                            }
                        });
                        trackInfoTask = httpFetchTask;
                        httpFetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = trackItem;

                    TrackInfoListener fileInfoCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file without readable tags shows no tags.
                            final String album = info != null ? info.album : "";
                            // Tag results are applied on the main thread through the handler, and
                            // the task fields are cleared first so the progress dialog's cancel
                            // listener does nothing.
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileInfoCallback);
                        trackInfoTask = task;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names get the playlist folder as a prefix when it is
                            // non-empty. For example, folder "tracks" and uri "a.mp3" give
                            // "tracks/a.mp3".
                            String filename = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            // If openFd fails, the progress dialog is closed and no info dialog is
                            // shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(fileInfoCallback);
                        trackInfoTask = task;
                        // Files outside the assets are passed to the tag reader by their uri.
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // Nothing to load, so close the progress dialog.
                if (handler != null) {
                    // With no pending item there is nothing to load, so the dialog is closed on
                    // the next main-thread turn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The shuffle choices leave handled false, so the event still reaches the superclass. The
        // repeat choices take effect only when a playlist exists.
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            String providerName = getEventName();
            String activityName = getString(R.string.Audio603790_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603790");
            handled = true;
        }
        else if (id == R.id.share) {
            // The share text comes from the service's now-playing text and the item's uri when the
            // service is prepared, otherwise from the current local item. If both are empty,
            // NowPlayingFormatter supplies a fallback.
            String shareText = "";
            // Prefer the audio service's track info when it has a track.
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            // Always shows the no_current_track message.
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The item id of each entry is the playlist index, which onContextItemSelected reads back with
     * getItemId. Track info is offered only when the item exists, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(ITEM_TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(ITEM_TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(ITEM_TYPE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(ITEM_TYPE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(ITEM_TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 are not from this menu and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == ITEM_TYPE_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Only the pending item is set here; onPrepareDialog for the progress dialog
                    // starts the actual load.
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case ITEM_TYPE_RINGTONE:
                if (showRingtoneItem) {
                    // Write-settings access is checked first. setAsRingtone then asks for storage
                    // access if needed, and the item id is carried as the playlist index.
                    if (canWriteSettings()) {
                        setAsRingtone(ITEM_TYPE_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_TYPE_RINGTONE, itemId);
                    }
                }
                break;
            case ITEM_TYPE_NOTIFICATION:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsRingtone(ITEM_TYPE_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_TYPE_NOTIFICATION, itemId);
                    }
                }
                break;
            case ITEM_TYPE_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsRingtone(ITEM_TYPE_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_TYPE_ALARM, itemId);
                    }
                }
                break;
            case ITEM_TYPE_SHARE:
                if (showShareItem) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // An item without any text to describe falls back to the
                            // NowPlayingFormatter text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case ITEM_TYPE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);
                    if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Pending intents that differ only in extras would otherwise be treated as
                        // the same and replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist mediaPlaylist = playlist;
                        String mediaTitle = mediaItem.title;
                        // Intent that plays the item once it has been downloaded.
                        Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        // This intent plays the item once its download is finished. It carries the
                        // index, the playlist id, the manager's preference prefix and a
                        // PendingIntent that reloads the saved playlist first.
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (mediaPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", mediaPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603790_PlaylistManager.getPreferenceNamePrefix());
                        if (mediaTitle != null && !mediaTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", mediaTitle);
                        }

                        Intent loadIntent = Audio603790_PlaylistManager.createLoadIntent(this, "Audio603790_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with the same autoplay intent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(mediaItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", mediaItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            String providerName = getEventName();
                            String activityName = getString(R.string.Audio603790_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603790");
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case ITEM_TYPE_DOWNLOAD_WITH_OPTIONS:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);
                    if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off; with one, its default download settings are used.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", mediaItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadWithDefaults(mediaItem.uri);
                        }
                    }
                }
                break;
            case ITEM_TYPE_CANCEL:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem mediaItem = playlist.getItem(itemId);
                    if (mediaItem != null) {
                        audioCacheService.cancelDownload(mediaItem.uri);
                    }
                }
                break;
            case ITEM_TYPE_PLAY:
            case ITEM_TYPE_PLAY_NO_DOWNLOAD:
                // Both play variants go through playTrack in the same way.
                playTrack(itemId);
                String providerName = getEventName();
                String activityName = getString(R.string.Audio603790_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603790");
                break;
            case ITEM_TYPE_PAUSE:
                // Pause and stop act only when the item is the current one of the playlist the
                // service holds. The service is then sent the matching action intent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_TYPE_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_TYPE_MARK_AS_LISTENED:
                if ((audioService != null) && (playlist != null)) {
                    boolean listProgressChanged = false;
                    // The listening progress is reset to 0. If the item is the service's current
                    // one, playback also seeks to the start. Rows are redrawn only when something
                    // was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        listProgressChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        listProgressChanged = true;
                    }
                    if (listProgressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_TYPE_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);
                    if (mediaItem != null) {
                        // Without a bound cache service the delete is requested by a DELETE
                        // intent; with one, it is deleted directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", mediaItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteItem(mediaItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
