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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as its own row click, row context menu and button listener, so refreshPlaylistAdapter
 * builds the PlaylistAdapter with this for all three roles and every control wired in onCreate
 * lands in onClick.
 */
public class Audio603791 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener

{
    // Ad gate for this activity.
    private static final MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    // Play a specific track when playback screen starts.
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Saved state key for lastBadHtml, the URI of the last live stream whose metadata fetch
     * failed; restoring it means a recreated activity still skips that source when the details
     * dialog is prepared.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    // Saved state key for the item we were grabbing metadata for when state was saved.
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // Saved state key for whether we were showing the metadata when state was saved.
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // Saved state key for the metadata when state was saved.
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Saved state key for the description scroll offset of the details dialog; onSaveInstanceState
     * writes it only while that dialog is showing, and onCreate reads it back with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saved state key for startProgressWhenReady, so a refresh spinner requested before the
     * options menu existed is still started by onCreateOptionsMenu after recreation.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";

    /**
     * Saved state key for needRefreshAction, which onCreateOptionsMenu uses to keep or remove the
     * refresh item.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Saved state key for playlistExpandable; the restored value matters because onCreate
     * recomputes the flag only when the playlist manager is idle or there is no saved state.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saved state key for statusText; onCreate hands a restored non-null title straight back to
     * setTrackTitle so the panel shows it before the service connects.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Ringtone sound type codes.
    private static final int TYPE_RINGTONE = 1;
    /**
     * These sound type codes go to SetRingtoneService as RINGTONE_TYPE and to getSoundTypeName,
     * which throws for any other value. They are not the same numbers as the context menu groups
     * and request codes 1, 2 and 3; onRequestPermissionsResult and requestStoragePermissionThenSet
     * translate 1, 2, 3 into 1, 2, 4.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean sAutoStart = true;

    // Intent extra set when the activity is launched from the notification.
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Shared with restoreListScroll and saveListState, which scroll to and read the first
     * completely visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreate; its adapter is created lazily in refreshPlaylistAdapter, so getAdapter()
     * can return null until a playlist is shown, which is why callers check it before
     * notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;

    /**
     * The activity's own list. It is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded list, and onServiceConnected swaps it for the service's instance when
     * isSamePlaylist matches, after which both hold one object and see each other's index and mode
     * changes.
     */
    private Playlist playlist;

    /**
     * Index passed to NowPlayingFormatter when no share text can be built from an item; starts at
     * -1.
     */
    int lastIndex = -1;
    /**
     * Contents of details dialog 2. fillTrackInfo sets them for streams and for items whose tags
     * failed, TrackInfoCallback sets them from tags, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate round-trip them so a recreated activity can redraw the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's description. Reset to 0 whenever new details are shown and
     * captured from the live ScrollView in onSaveInstanceState.
     */
    int trackInfoScrollY;

    /**
     * True from the moment dialog 2 is requested until OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate uses it to load the playlist with a maximum age of
     * 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched. Set before showDialog(3) and read in onPrepareDialog;
     * every completion path and the progress dialog's cancel clear it, and it is saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it;
     * completion callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata could not be read; isDifferentFromLastBad
     * compares against it so the same source is not fetched again. volatile makes a write from any
     * thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children, so it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    private boolean retainingInstance;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers one only
     * when its field is null, and onStop unregisters and clears it, so repeated onStart calls
     * never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when startRefreshAnimation runs before onCreateOptionsMenu has stored refreshMenuItem;
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Null before the options menu exists and whenever the refresh item was removed because the
     * list is not expandable.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * lists.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resource arrays describe a list that must go through the playlist manager.
     * When true the list is loaded or expanded asynchronously, saved in onStop and reloaded in
     * onRestart; when false it is built directly from the arrays in onCreate and never saved.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the AUTO_PLAY_TRACK launch extra, or -1. Whichever of onServiceConnected
     * and refreshPlaylistAdapter first has both a playlist and a service consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests track 0 once playlist and service are both ready; every consumer clears it after
     * one use.
     */
    private boolean autoPlayPending;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindingRequested is set as soon as bindService is called, so onStart does not bind again
     * while a connection is pending, and onStop unbinds whenever it is set.
     */
    private boolean serviceBound = false;

    private boolean bindingRequested = false;

    /**
     * Obtained in onCreate; all three receivers are registered through it, so only broadcasts sent
     * through LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reused by showToast so quick successive mode changes replace the text of one toast instead
     * of queuing several.
     */
    private Toast toast = null;

    // Text shown as the current track title.
    private String statusText;

    // Color for the playback controls and the time and title text.
    private int accentColor = -536870913;

    // Color for the shuffle and repeat indicators.
    private int indicatorColor = -536870913;

    // Color for controls at the bottom.
    private int controlsBackgroundColor;

    /**
     * Feature switches for the row context menu and the share action. They are checked when the
     * menus are built and again when the matching item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Service instance from the binder. Null before onServiceConnected and after onDestroy, so
     * nearly every caller checks it.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection and cleared in onStop. When null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent, except cancel,
     * which needs it.
     */
    private AudioCacheService cacheService;

    private TrackInfoLoader cacheStatusListener;

    private CacheSyncTask cacheSyncTask;

    /**
     * Holds the return value of bindService from onStart, so it is true while a bind is
     * outstanding even before cacheConnection runs; onStop unbinds only when it is set.
     */
    private boolean cacheServiceBound;

    /**
     * The sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the row
     * position it applies to; -1 means none. Every decline, cancel and final permission result
     * puts both back to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * These views are found lazily by the setter helpers and updatePlaybackUi; onStop clears
     * trackTitleView and seekBar so the next lookup finds them afresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    // Whether the current time is shown in the next blink step.
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; the fetch callbacks use it to
     * open and remove dialogs there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Runs when AudioService binds. It redraws the controls, then reconciles playlists: if the
     * service holds a non-empty list that isSamePlaylist with ours, the activity adopts the
     * service's instance; if the service's list is null or empty it receives ours; a different
     * non-empty list is left alone. Autoplay is turned off and the start position reset before any
     * pending launch track is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The checks below tolerate a null service here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so isPlayingOurPlaylist is judged against the
            // list the service held at bind time.
            updatePlaybackUi();

            // A paused track of our list restarts the time blink that onStop ended.
            if (audioService != null && isPlayingOurPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Use the service's copy of our playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and service share one Playlist object, so index
                        // and mode changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Handing over our list with autoplay off prepares the service without
                    // starting sound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit launch track wins over autoPlayPending; both are cleared so a start
                // happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; bindingRequested stays true, so onStart does not rebind until
            // onStop has reset it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The switch comes before the merge, so the per-activity cache file is merged while
            // the shared file is already the current cache.
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603791_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // Each tick flips visibility, so the time alternates between shown and hidden at the
            // timer's rate; stopTitleBlink forces it back to VISIBLE.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Reposts itself every 1000 ms only while the service reports playing, so it stops by
            // itself after a pause or stop and needs no explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is known; the label then reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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

    /**
     * Replaces the refresh item with the refresh_progress layout as its action view. Before
     * onCreateOptionsMenu has stored refreshMenuItem it only records the request, which
     * onCreateOptionsMenu and the saved state carry forward.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Start once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon; the pending flag is dropped too
     * so a menu built later does not start a spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls panel from the service. When the service plays our list it enables
     * seeking, fills duration, position and title once prepared, and installs the seek listener;
     * otherwise it disables and zeroes everything, shows no_track, stops the blink and redraws the
     * rows. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {

        // Looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingOurPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so a newer title from NOW_PLAYING_TEXT_CHANGED or an error message is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Max and progress both come from the service in the same unit, so
                    // setProgress(position) places the thumb proportionally; for example duration
                    // 200000 and position 50000 put it a quarter along.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // Only user drags seek, and only when the service plays our list; the time
                        // label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Returns so the idle reset below applies only when the service is absent or plays
                // another list.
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

            // Rows are redrawn so they show the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible; skipped until the time view has been found.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {

        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators show the stored modes, falling back to the playlist or service only when
     * getShuffleMode and getRepeatMode find none.
     */
    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Finds the seek bar if onStop cleared it, then zeroes it and the time label; the label is
     * reset even when the layout has no seek bar.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the share text for an item. Title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)", followed by a space and the URI when hasUrl() is true.
     * Without a title the URI alone is used; with neither, the text stays empty and is not
     * passed into listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Null and empty count as missing, so an empty artist leaves no stray comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the details in parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    // Details join with ", " in the order artist, album, year; for example only
                    // album "Live" and year "2001" give "Song (Live, 2001)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                text = audioItem.hasUrl() ?
                    (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // listening_to is a format string taking the text; an empty result tells callers to fall
        // back to NowPlayingFormatter.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Fills the dialog fields for a live stream or for an item whose tags could not be read. With
     * real metadata the title becomes the item title, a blank line and the stream's song title,
     * and the stream block lists status, current and unique listeners, peak, max and bitrate one
     * per line; otherwise only the item title and description remain. Artist, album and year are
     * always blanked.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {

        String info;
        // Compared with !=, so only an object identical to what empty() returns is treated as
        // missing metadata.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {

            final String linebreak = System.getProperty("line.separator");
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? (
                audioItem.title +
                    linebreak +
                    linebreak +
                    trackMetadata.getSongTitle()
            ) : audioItem.title;
            // A status of 0 selects the offline label and any other value the online one.
            info = getString(
                (trackMetadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline
            ) + linebreak +
            getString(
                R.string.metadata_current_listeners,
                trackMetadata.currentListeners,
                trackMetadata.uniqueListeners
            ) + linebreak +
            getString(
                R.string.metadata_peak_listeners,
                trackMetadata.peakListeners
            ) + linebreak +
            getString(
                R.string.metadata_max_listeners,
                trackMetadata.maxListeners
            ) + linebreak +
            getString(
                R.string.metadata_bitrate,
                trackMetadata.bitrate
            );
        }
        else {
            trackInfoTitle = audioItem.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Tints the shuffle icon with accentColor when shuffling and indicatorColor otherwise. SHUFFLE
     * keeps whatever drawable the button already has; the other cases set ic_shuffle first.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            int color;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list and to the service's list, reshuffling ours when turned on,
     * then updates the icon, stores the mode name under PLAYLIST_MODE and shows the message.
     * Options menu callers pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when hasSameOrder reports it differs from ours,
            // so a list shared by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember the mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // commit writes before returning, so the next getShuffleMode reads this mode.
            SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint, indicatorColor versus accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int color;
            switch (repeatMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than a field
     * on its list. The name is stored under REPEAT_MODE and a non-empty message shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember the mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows pause instead of play only when the caller reports playing and the service is on our
     * list, so a foreign list that is playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingOurPlaylist();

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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the file on disk at the path the cache service gives for the name; false without a
     * cache service or with a null or empty name.
     */
    private boolean isCacheFileAvailable(String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Prepares a newly loaded list to replace the service's. If the service's list is not
     * identical to ours, it must be the same playlist as the new one or nothing happens; then the
     * service's current track is located in the new list and made current. The new list takes the
     * player state and goes to the service with the start position reset; with no service list it
     * is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkConsistency();

                // Both call sites assign the new list to playlist first, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isIdentical(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the one it
                    // reports as current; for example index 4 holding another item falls back to
                    // newPlaylist.indexOf(current), and if that is -1, to indexOfUri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {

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

                    // An index of -1 or out of range leaves the new list's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the toast on first use and then only changes its text; null or empty messages show
     * nothing.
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
     * Each of these helpers finds its view lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons with no_track see the latest title.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; any other value is used as the
     * accent. The indicator color starts as the accent and becomes the theme's secondary text
     * color relative to it when the toolbar theme resolves. Both are applied as SRC_IN tints to
     * the buttons and as text colors to the labels. With -1 and no toolbar theme the accent keeps
     * its previous value.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            // Take the color from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        // The indicators take this second color so the off states of shuffle and repeat look
        // different from the active buttons.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Makes index current, then, if the adapter has an item there and the service exists, hands
     * over our list and starts it with a play intent carrying the index. If the service is not
     * bound it also binds with the same intent, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing starts when the adapter is missing or has no item at that position.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Asks Audio603791_PlaylistManager to expand the list from the track resource arrays and save
     * the result as Audio603791_playlist.json. A list built from an expander with no tracks added
     * goes into the manager's static slot before the intent starts. The answer comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either stops the spinner started
     * here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio603791_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key and modes as the direct build in onCreate.
        expander.key = "Audio603791/playlist_61";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603791_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio603791_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio603791_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio603791_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio603791_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603791_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current list to the RecyclerView, creating the adapter on first use, restores the
     * saved scroll, then consumes any pending auto-play. A start happens only when the service is
     * stopped, or paused on another list, so sound already playing is not replaced; the request is
     * dropped either way.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio603791));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused and on another list. A paused track
                // of our own list stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared by name, unlike the list position, which saveListState keeps in getPreferences for
     * this activity only.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode, then our list, then the service, then SEQUENTIAL; the stored mode
     * itself defaults to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Default
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF; // Default
            }
        }

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        // Get preferences associated with this activity.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        // Get preferences associated with this activity.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        return null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {

        // Get current list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get position of top list item.
            int listIndex = prefs.getInt("listIndex", 0);

            // Scroll to that position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with the player state and current track, in this
     * activity's own preferences. Called on pause and before a refresh so the list returns to the
     * same place.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // Get top list index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is completely visible, for example with
            // rows taller than the screen; 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Get prefs for activity.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                // Get an editor on the prefs.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Put the list index.
                    editor.putInt("listIndex", listIndex);

                    // Put the player state and current track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the updates.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {

        // Show ads depending on settings.
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // Load the main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603791_activity_title);
    }

    /**
     * A background of -1 leaves the controls panel unchanged; the accent is passed through, so -1
     * there also means the theme color.
     */
    @Override
    protected final void applyColors(int bkgndColor, int accentColor) {

        if (bkgndColor != -1) {

            controlsBackgroundColor = bkgndColor;
            LinearLayout music_controls_panel =
                (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls_panel != null) {
                music_controls_panel.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Group ids name the action and each item id carries the row position for
     * onContextItemSelected. The details entry needs an item at the position and the ringtone
     * entry also needs a phone radio. An invalid position or missing list leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device with PHONE_TYPE_NONE gets no ringtone entry.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio603791_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603791");
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Load any ads.
        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is not used: canWriteSettings is checked again, and on success the storage step runs
     * for the stored request.
     */
    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {

        // Returning from the system write settings screen.
        if (reqCode == 50) {

            // Both pending values must still be set, since the confirm dialog's decline clears
            // them.
            if (!canWriteSettings()) {

                // Clear pending action since permission has been denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                // Still need permission to set ringtone or other sound.
                requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(reqCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and resumes at our current index; prev and next go to the
     * service when it plays our list, otherwise they only move our list's current index and
     * redraw, without starting sound. Shuffle toggles between its two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {

                // Without a bound service a play tap does nothing.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                    }
                    else {
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", 0);
                    }

                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getString(R.string.Audio603791_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603791");
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // Checking isPlayingOurPlaylist first means audioService is non-null in this
                // branch.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.previous();

                    // Redisplay.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Redisplay.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggle shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Toggle repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An id of -1 carries no position and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The group ids match those added in onCreateItemContextMenu, and for every group the
        // item id is the track position. Setting a sound needs WRITE_SETTINGS first and storage
        // permission second; each step stores the request code and position in pendingRequestCode
        // and pendingTrackIndex.
        int groupId = item.getGroupId();
        switch (groupId) {

            case 1: {
                if (ringtoneMenuEnabled) {
                    // Set ringtone.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    // Set notification sound.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    // Set alarm sound.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }

            case 4: {
                if (shareContextEnabled) {
                    // Share the item.
                    Intent intent = null;
                    // Row share text comes from buildNowPlayingText; when that is empty,
                    // listening_to wraps NowPlayingFormatter's text for lastIndex.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            String sharedText = buildNowPlayingText(audioItem);
                            if (sharedText.length() == 0) {

                                // Fall back to the default text.
                                sharedText = getString(R.string.listening_to,
                                    NowPlayingFormatter.format(this, lastIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Details open in two steps: dialog 3 starts the fetch in onPrepareDialog, and its
            // callback later opens dialog 2.
            case 6: {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the row and plays it when done. The play intent carries the row index,
            // this list's id, the manager's prefs prefix, the title and a PendingIntent that
            // reloads Audio603791_playlist.json. Live streams and non-downloadable items are
            // skipped.
            case 11: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh request code because Android matches
                        // PendingIntents while ignoring extras; with a shared code a later
                        // download would replace the earlier one's play intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded.
                        Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio603791_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio603791_PlaylistManager.createLoadIntent(this,
                            "Audio603791_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {

                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio603791_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603791");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing afterwards, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService == null) {

                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);

                        }
                        else {
                            cacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Removes the cached copy of the row, by direct call or DELETE intent.
            case 19: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {

                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (null != playlist && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(id);

                getAnalyticsEventName();
                getString(R.string.Audio603791_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603791");
                break;
            }

            // Pause here, and stop in group 17, act only when the row is the current track of the
            // list the service plays; otherwise the selection is accepted and ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;
            }

            // Resets the stored progress of the row to 0, and also seeks to 0 when it is the
            // current track of our list in the service. The rows are redrawn unless nothing could
            // be reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean shouldRefresh = true;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    else {
                        shouldRefresh = false;
                    }

                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its conditions skipped the action.
        return true;
    }

    /**
     * Builds the controls, restores saved dialog and menu state, and starts getting a list: an
     * expandable one is loaded through the playlist manager, a fixed one is built straight from
     * the resource arrays. While the manager is already loading or expanding nothing new starts;
     * only the refresh spinner resumes during an expansion. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the main view.
        setActivityTitle(R.string.Audio603791_activity_title);

        // Add the media controls panel.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout itself, which applyColors later looks up
            // as the LinearLayout music_controls.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {

                // Controls are missing for some reason.
                // Just hide them.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set play button click handler.
        if (playButton == null) {
            // Get the play button which appears only when not playing.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set pause button click handler.
        if (pauseButton == null) {
            // Get the pause button which appears only while playing.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set previous track button click handler.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Set next track button click handler.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Add shuffle mode icon tap handler.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Add repeat mode indicator tap handler.
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on adapter contents, so the frequent
        // notifyDataSetChanged calls do not relayout the list's frame.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadImmediately = false;

        if (savedInstanceState != null) {

            // Restore whether showing metadata for a stream.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // An open details dialog makes the list load with maximum age 0.
            loadImmediately = showingTrackInfo;

            // Restore the last source whose metadata could not be read.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // Restore the item we were fetching metadata for.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A fetch in progress forces the same.
            if (pendingTrackInfoItem != null) {
                loadImmediately = true;
            }

            // Restore any metadata we were showing.
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // If there is an intent, see what track to auto-play.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {

            // See what to auto-play, if anything.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION, false); // Ignore
        }

        autoPlayPending = false;

        if (!Audio603791_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio603791_track_types,
                R.array.Audio603791_track_files
            );

            // needRefreshAction keeps the refresh item only for expandable lists.
            if (true == playlistExpandable) {
                needRefreshAction = true;
                long ageThreshold =
                    (showingTrackInfo || loadImmediately) ?
                        0 : 86400000L;
                // The age is 0 when details must show at once, else 86400000 ms, which is 24
                // hours.
                loadPlaylist(ageThreshold);
            }
            else {
                // A fixed list is built synchronously and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603791/playlist_61";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                    R.array.Audio603791_track_files,
                    R.array.Audio603791_track_titles,
                    R.array.Audio603791_track_descriptions,
                    R.array.Audio603791_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (null == savedInstanceState) {

                // Must determine whether the list was expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603791_track_types,
                        R.array.Audio603791_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio603791_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume controls should change media volume only, not ringtone volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Save the current orientation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors to the controls.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is created once and reused, keeping its inflated view in trackInfoView for
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch;
     * removeDialog then discards it so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // Track info dialog.
            case 2: {

                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            // Reset the field that says whether we're showing track info.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            // Reset the field that says whether we're showing track info.
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            }

            // Getting track info dialog.
            case 3: {

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {

                        // Cleanup runs only when a task exists; with none the cancel still closes
                        // the dialog.
                        if (trackInfoTask != null) {

                            // Cancel the metadata fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Dismiss the fetch dialog.
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The refresh item is kept only when needRefreshAction; storing it here lets a spinner
     * requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share option if allowed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without this item startRefreshAnimation only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch and drops the pending item before the activity goes away.
     */
    @Override
    public void onDestroy() {

        // Stop grabbing the track info, if any.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear our reference to the audio service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items report unhandled after acting, so the superclass also sees them; repeat items
     * do so only when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The options menu applies modes silently; only the panel buttons show a toast.
            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.refresh: {

                saveListState();

                // Re-expand the playlist.
                expandPlaylist();

                // Analytics.
                getAnalyticsEventName();
                getString(R.string.Audio603791_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603791");
                break;
            }

            case R.id.stop: {

                // Ask player to stop.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            }

            // Prefers the service's now-playing text plus its item's URL when prepared, then our
            // list's current item, then the generic fallback text.
            case R.id.share: {

                // Share whatever was playing when the share action was selected.
                String sharedText = "";
                // For example now-playing text "Song" with an item that has a URL gives
                // listening_to("Song"), a space and the URI.
                if (audioService != null && audioService.isPrepared()) {

                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {

                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }

                        sharedText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Share what is in the playlist.
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(audioItem);
                }

                if (sharedText.length() == 0) {

                    // Fall back to the default text.
                    sharedText = getString(R.string.listening_to,
                        NowPlayingFormatter.format(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);

                break;
            }

            default: {
                // If we didn't handle the item, call the superclass.
                handled = false;
            }
        }

        // Returns true if either this method or the superclass handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Always call the superclass method first
        super.onPause();

        // Save the currently visible portion of the list.
        saveListState();

        // No longer retaining instance.
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills each section and hides heading,
     * divider and text together when the value is blank. For 3 it starts the fetch for
     * pendingTrackInfoItem: a stream metadata task for live streams not known to fail, a tag task
     * on the asset file descriptor for assets, and a file tag task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            // Filled only while showingTrackInfo and after onCreateDialog has inflated the view.
            case 2: {

                // Update the dialog contents.
                if (showingTrackInfo && null != trackInfoView) {

                    // Set the title of the track.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Prepare to add artist if not blank.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Set the artist of the track.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Prepare to add album if not blank.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Set the album the track belongs to.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Prepare to add year if not blank.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    // Set the year the track was released in.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Prepare to add Shoutcast info if it exists and was received.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // Show shoutcast info.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Show description in the dialog.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the ScrollView
                                // knows its content height; scrolling at once would be clamped to
                                // 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {

                // Get the item we want to show the track info for.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream whose URI last failed skips the fetch and shows the item
                    // without metadata.
                    if (audioItem.type.isLiveStream()) {

                        // If we have a different URL to grab metadata from than
                        // we obtained the last bad metadata from, grab the metadata.
                        if (isDifferentFromLastBad(audioItem.uri)) {

                            // Remember we are fetching metadata for this item.
                            pendingTrackInfoItem = audioItem;

                            // Create a callback to handle the metadata.
                            final MetadataCallback callback = new MetadataCallback(
                                this, audioItem);

                            // Get the metadata and show it.
                            final MetadataFetchTask task =
                                new MetadataFetchTask(callback);
                            // Stored so cancel and onDestroy can stop it.
                            trackInfoTask = task;

                            // Start the task.
                            task.execute(audioItem.uri);
                        }
                        else {
                            // Show what we have without metadata.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Remember we are fetching metadata for this item.
                        pendingTrackInfoItem = audioItem;

                        final TrackInfoCallback callback = new TrackInfoCallback(
                            this, audioItem);

                        // Assets are opened by file descriptor, prefixed by the playlist folder
                        // when it has one; for example folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        if (audioItem.isAsset()) {

                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String audioURI = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (null != folder &&
                                    !"".equals(folder)) {
                                    audioURI = folder + "/" + audioURI;
                                }
                                // An IOException from openFd, such as a missing asset, ends in
                                // TrackInfoErrorRunnable with the item's own details.
                                task.execute(getAssets().openFd(audioURI));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // Tell the user we couldn't get track info.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            final FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no item the progress dialog is removed instead of staying open.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItemToCheck = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // default shares the OFF branch, so an unexpected mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                    default: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                }
                MenuItem menuItemToCheck = subMenu.findItem(id);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStoragePermissionThenSet and map to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, applied to pendingTrackIndex. A denial, or
     * the empty result Android gives for an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending codes, whether permission was granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react: after a finished expansion the list is expanded again, and
     * after a save it is reloaded with the one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Reads the manager's last recorded status for this list.
            final PlaylistStatus playlistStatus = Audio603791_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // We are retaining instance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details dialog and menu state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save item we are retrieving metadata for, if any.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        // Remember whether we are showing metadata.
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll is read from the live dialog here because trackInfoScrollY otherwise changes
        // only when new details are shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save any metadata we were showing.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers, then redraws the controls from any service state already known. The guards make
     * repeated calls harmless until onStop resets them.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {

            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind result is kept, so a failed bind leaves the flag false and the next onStart
        // tries again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver to receive updates from services
        // if we aren't already receiving broadcasts.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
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

        // Receive notifications when ringtones are set.
        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive notifications from the playlist manager.
        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update display based on player status.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding at that moment, then
     * stops the sync task, unbinds both services, unregisters the receivers and stops the blink
     * and spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {

            if (!Audio603791_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the sync task if it's in progress.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (bindingRequested) {
            // Unbinds whenever a bind was requested, even if onServiceConnected never ran.
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Stop listening for broadcasts from the service.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtones being set.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist being loaded.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear member variables so we don't use stale objects.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the fetch state at once but changes dialogs only on the handler's thread, replacing
     * progress dialog 3 with details dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The current list goes into the manager's static slot before the SAVE intent starts, so the
     * manager saves this object.
     */
    private void savePlaylist() {

        Intent playlistIntent = new Intent("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.action.SAVE",
            null, this, Audio603791_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
            "Audio603791_playlist.json");
        Audio603791_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion; ageThreshold goes out as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long ageThreshold) {

        Intent playlistIntent = new Intent("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.action.LOAD",
            null, this, Audio603791_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
            "Audio603791_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ageThreshold);
        startService(playlistIntent);
    }

    // Brings the cache states of the playlist items in line with the player and cache files.
    final class CacheSyncTask extends AsyncTask {

        Audio603791 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * For each row with a cache entry: a cached flag is cleared unless offline play is on and
         * the file exists; a DOWNLOADED entry becomes cached when it does, or NONE otherwise;
         * queued entries start downloading when auto-download is on; and PLAYING or STREAMING
         * marks on rows other than the service's current track become STOPPED. The current track
         * then gets STREAMING, PLAYING or PAUSED from the service. Returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // Both settings are read once so every row in one pass uses the same values.
                final boolean playOffline = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    final boolean playlistsMatch = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(), so
                    // no row of ours matches as current.
                    final AudioItem currentItem = playlistsMatch ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            final String remoteUri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(remoteUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(remoteUri);

                                if (cacheItem.cached) {
                                    if (!(playOffline && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(remoteUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playOffline && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(remoteUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Live streams and non-downloadable items stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistsMatch || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not the row had a cache entry, so the current track
                            // always gets a state while the service plays or pauses it.
                            if (playlistsMatch && isCurrentItem) {
                                final CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A stopped service leaves the current row as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(remoteUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service only the cached and downloaded checks run; playing marks
                    // are left alone.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            final String remoteUri = audioItem.uri;
                            if (activity.cacheService.hasItem(remoteUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(remoteUri);

                                if (cacheItem.cached) {
                                    if (playOffline && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(remoteUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playOffline && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(remoteUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // Redraws only when rows changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls while the service plays our list. STATE_CHANGED
     * drives buttons, blink and seek reset and redraws the rows; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title;
     * TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Ignore broadcasts while the service plays another playlist.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {

                String stateString =
                    intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // A null STATE extra makes valueOf throw NullPointerException and an unknown one
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {

                    // Preparing counts as playing for the buttons and clears any paused blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset the play time.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Update any track item views that are visible now.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action)) {

                // Show the new track title.
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real text is replaced by empty
                // unless no_track is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {

                    // Show the error message.
                    String errorMessage =
                        intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Takes the manager's loaded or expanded list, reapplies the stored modes, syncs it with the
     * service and shows it. PLAYLIST_LOADED also saves the list again, redraws the controls and
     * resumes a paused blink; PLAYLIST_NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean loaded = "com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action);
            boolean updateService = true;

            // updateService is judged against the old list, before it is replaced below; a service
            // holding no list at all may receive the new one.
            if (loaded) {

                // Only hand the playlist to the service when it isn't playing another one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read before the swap, so a fallback to list modes uses the old list
                // and the user's choice carries over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603791_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // Nothing usable was stored, so the list is rebuilt from the resource arrays.
            if ("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
                return;
            }

            // Same steps as a load, except no save, since expandPlaylist already asked for
            // SAVE_AFTER_EXPANDING, and no controls redraw.
            if ("com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603791_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // True exactly for the ERROR action.
            if (!"com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev528355.app506243.Audio603791.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (status != null) {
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
     * True only with a service whose list isSamePlaylist as ours; the display paths use it to
     * ignore a service busy with another list.
     */
    private boolean isPlayingOurPlaylist() {

        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Asks the ringtone service to set the track as the given sound type.
    private void setAsRingtone(final int which, final int ringtoneType) {

        // Needs mounted external storage, a valid row and an item that is not a live stream; the
        // ringtone type also needs a phone radio. SetRingtoneService does the work with the item,
        // the playlist folder and the type.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(which)) {
                    audioItem = playlist.getItem(which);
                }

                if (audioItem != null) {

                    // The toast names the sound type through getSoundTypeName, so ringtoneType
                    // must be one of the three TYPE_ codes.
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be used as a sound.
                        final String toastMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                    else {
                        // Show a Toast saying it can't be used for that on this device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Show a Toast saying it can't be used for that.
            final String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three TYPE_ codes are valid; for example 4 gives the alarm_sound string and 3
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {

        int stringId;
        switch (ringtoneType) {

            case TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                    ("Invalid type: " + ringtoneType));
        }

        return getString(stringId);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {

        // Make sure we can get the phone service.
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Provide a default result.
        boolean hasService = true;

        // A tablet without a radio reports PHONE_TYPE_NONE here, which hides the ringtone entry.
        if (null != telephonyManager) {
            int phoneType = telephonyManager.getPhoneType();
            if (TelephonyManager.PHONE_TYPE_NONE == phoneType) {
                hasService = false;
            }
        }

        return hasService;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Second step for setting a sound. Without WRITE_EXTERNAL_STORAGE it requests the permission,
     * first explaining why when Android suggests a rationale, and onRequestPermissionsResult
     * finishes with the stored pending values; with permission it sets the sound at once and
     * clears them. Request codes 1, 2, 3 map to ringtone, notification, alarm.
     */
    private void requestStoragePermissionThenSet(int requestCode, int index) {

        // Remember what the user wanted to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Make sure we have permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale is suggested after an earlier denial; declining it clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Show rationale as to why the permission is needed.

                final String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                // Uses pendingRequestCode rather than the parameter, so OK acts on
                                // whatever request is pending when tapped.
                                case DialogInterface.BUTTON_POSITIVE: {

                                    // Request permission to write to external storage.
                                    ActivityCompat.requestPermissions(Audio603791.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {

                                    // Clear pending codes.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            // Clear pending codes.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {

                // Request permission to write to external storage.
                ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else {

            // Permission already held: the sound is set now and nothing stays pending.
            switch (requestCode) {

                case 1: {

                    setAsRingtone(index, TYPE_RINGTONE);
                    break;
                }

                case 2: {

                    setAsRingtone(index, TYPE_NOTIFICATION);
                    break;
                }

                case 3: {

                    setAsRingtone(index, TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Clear pending codes.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step for setting a sound: explains, then opens the system write-settings screen for
     * this package, and onActivityResult continues with request 50 and the stored pending values.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        // Remember the pending request code and track index that need the permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        final String message =
            getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        // The result of the settings screen comes back to onActivityResult with
                        // request code 50.
                        case DialogInterface.BUTTON_POSITIVE: {

                            // Launch system settings to turn on the permission.
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {

                            // Clear pending codes.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {

                    // Clear pending codes.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One listener handles OK and Cancel and tells them apart by its which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Receives the metadata of a live stream.
    class MetadataCallback implements MetadataFetchTask.LoadCallback {

        final Audio603791 activity;
        final AudioItem audioItem;

        MetadataCallback(final Audio603791 activity, final AudioItem audioItem)
        {

            this.activity = activity;
            this.audioItem = audioItem;
        }

        // The task hands null to onLoaded when the metadata could not be read.
        @Override
        public void onLoaded(TrackMetadata trackMetadata)
        {
            // Non-null metadata is shown in full; null records the URI as bad first.
            if (trackMetadata != null) {
                onMetadataReceived(trackMetadata);
            } else {
                onMetadataFailed();
            }
        }

        public void onMetadataReceived(TrackMetadata trackMetadata)
        {
            activity.showTrackInfo(audioItem, trackMetadata);
        }

        public void onMetadataFailed()
        {
            // Don't try this source again.
            activity.lastBadHtml = audioItem.uri;
            // The dialog still opens, with the item's title and description only.
            activity.showTrackInfo(audioItem, TrackMetadata.empty());
        }
    }

    // Receives the tags read from an asset or file.
    class TrackInfoCallback implements TrackInfoListener {

        final Audio603791 activity;
        final AudioItem audioItem;

        TrackInfoCallback(final Audio603791 activity, final AudioItem audioItem) {

            this.activity = activity;
            this.audioItem = audioItem;
        }

        // The task hands null to onTrackInfo when the tags could not be read.
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            if (info != null) {
                onTrackInfoReceived(info.title, info.artist, info.album, info.year);
            } else {
                onTrackInfoFailed();
            }
        }

        /**
         * Clears the fetch state first, then on the handler replaces the progress dialog with
         * dialog 2. A blank tag title falls back to the item title, null tags become empty, and
         * the stream section is emptied.
         */
        public void onTrackInfoReceived(final String title, final String artist, final String album,
                                        final String year)
        {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (activity.handler != null) {

                activity.handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        activity.removeDialog(3);

                        // For example an empty tag title with item title "Intro" shows "Intro".
                        activity.trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                        activity.trackInfoArtist = (artist != null) ? artist : "";
                        activity.trackInfoAlbum = (album != null) ? album : "";
                        activity.trackInfoYear = (year != null) ? year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = audioItem.description;
                        activity.trackInfoScrollY = 0;

                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }

        public void onTrackInfoFailed()
        {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (activity.handler != null) {
                activity.handler.post(new TrackInfoErrorRunnable(activity, audioItem));
            }
        }
    }

    // Shows the basic track info when the tags couldn't be read.
    class TrackInfoErrorRunnable implements Runnable {

        final Audio603791 activity;
        final AudioItem audioItem;

        TrackInfoErrorRunnable(final Audio603791 activity, final AudioItem audioItem) {

            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {

            activity.removeDialog(3);

            activity.fillTrackInfo(audioItem, TrackMetadata.empty());
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    // Dismisses the progress dialog when there is no item to show.
    class ClearTrackInfoRunnable implements Runnable {

        final Audio603791 activity;

        ClearTrackInfoRunnable(final Audio603791 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * False for a null URI, so an item without one never fetches metadata; true for any other URI
     * while nothing has failed, since lastBadHtml starts null.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
}
