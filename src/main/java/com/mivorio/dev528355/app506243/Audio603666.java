/*
 * Shows one playlist of audio tracks in a RecyclerView under a player control bar, and drives
 * playback through a bound AudioService and per-track downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Audio603666_PlaylistManager. That manager is started with intents
 * and answers with local broadcasts to PlaylistManagerReceiver. The service reports state,
 * position, title and errors through local broadcasts to AudioServiceReceiver, which acts on them
 * only while the service is playing the same playlist as this screen. Both services are bound and
 * the receivers registered in onStart and released in onStop, so the service fields may be null
 * and are null-checked where they are used. Long-pressing a track leads to track info dialogs, a
 * permission flow for setting ringtone, notification or alarm sounds, sharing, and cache actions.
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
 * Acts as the OnClickListener for every control button wired in onCreate and as both
 * PlaylistAdapter listeners; refreshPlaylistView passes this instance to the adapter for row
 * clicks and for building each row's context menu.
 */
public class Audio603666 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;

    /**
     * One policy object shared by all instances of the screen; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdPolicy adsHelper = new MivorioActivity.AdPolicy();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * URL of the last live stream whose metadata fetch reported an error, or null after a later
     * fetch returns real metadata. hasNewHtml compares against it so that a failed stream is not
     * fetched again, and it is saved under "LastBad7Html". It is written from the metadata
     * callbacks, and volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * The screen's own playlist, shown by the adapter and null until it is loaded or built. It can
     * be a separate object from the service's list; onServiceConnected swaps it for the service's
     * object when both describe the same playlist, so that later edits such as shuffling reach
     * playback directly.
     */
    private Playlist playlist;
    /**
     * Passed to NowPlayingFormatter.format to build share text when no title or URL can be found;
     * -1 is its starting value.
     */
    int currentIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; each use is null-checked
     * because controls can be touched before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Last background colour given to applyColors; a -1 from the caller leaves it unchanged.
     */
    private int backgroundColor;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; exactly one of play and pause is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Delivers the in-process broadcasts that the three receivers below are registered for in
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered, like the two receivers after it: onStart creates and
     * registers it, onStop unregisters it and sets it back to null, so a second onStart does not
     * register it twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code of a sound request (1 ringtone, 2 notification, 3 alarm) kept across the
     * asynchronous permission dialogs and the system settings screen; -1 means nothing is pending.
     * pendingTrackIndex holds the playlist position to apply it to. Each exit of the permission
     * flow, granted or not, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Toast toast = null;
    /**
     * Colour for active controls and for indicators showing an enabled mode; recomputed by
     * applyThemeColors from onCreate and applyColors.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; derived from tintColor
     * through the toolbar theme's secondary text colour.
     */
    private int inactiveTintColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and the next onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the audio service, before any connection arrives,
     * so onStart does not bind a second time and onStop still unbinds a binding that never
     * connected.
     */
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService for the cache service and is set true again on connect; a
     * false result makes the next onStart try again.
     */
    private boolean cacheBound;
    /**
     * Null outside the cache connection; most context-menu cache actions then fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader pendingCacheTask;
    /**
     * Feature switches for the context and options menus, all starting true. shareActionEnabled2
     * governs the Share entry of the per-track context menu, shareActionEnabled the Share item of
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled2 = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink runnable will apply to the current-time label; it flips on every
     * tick.
     */
    private boolean titleBlinkVisible = false;
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only found by setCurrentTime, so ticks before the first time
            // update do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Last text passed to showTrackTitleText, kept even when no title view exists so it can be
     * saved under "StatusText" and shown again after recreation. Several paths compare it with
     * R.string.no_track to decide whether to replace or clear the title.
     */
    private String statusText;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to run
     * dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * When true, the next point where both the playlist and the service exist plays track 0;
     * onCreate sets it false and each use resets it.
     */
    private boolean playOnStart;
    /**
     * Whether the options menu keeps its Refresh item; true when the playlist is expandable. Saved
     * under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady" so the
     * request survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has none;
     * startRefreshAnimation swaps its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a playlist that has to be expanded; such playlists
     * are loaded, expanded and saved through Audio603666_PlaylistManager instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * Keeps the seek bar and current-time label in step with playback, rescheduling itself once a
     * second. A position of -1 from the service puts 0:00 in the label. The loop is started from
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing ends the loop when playback pauses or stops;
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Both time labels are cached on first lookup by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * State of the track info dialog (id 2): showingTrackInfo is true while it is up, and the
     * trackInfo strings are the values onPrepareDialog puts into it. All are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
     * content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; read from the live view when state is
     * saved and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Fetch task behind the progress dialog (id 3); cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog(3) starts the fetch for it, and it is saved as a parcelable so a recreated
     * screen starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView can act on it first plays or skips it and sets it
     * back to -1, so it is used once.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    ///////////////////////////////////////////////////////////////////////////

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
        return getString(R.string.Audio603666_activity_title);
    }

    /**
     * When the Refresh item exists its action view becomes the refresh_progress layout at once;
     * otherwise refreshAnimating records the request and onCreateOptionsMenu calls this again once
     * the item is found. refreshAnimating therefore means a request still waiting for the menu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the progress view and any waiting request; called when expansion ends or fails and
     * from onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is looked up again on each call because onStop sets the field to null. Controls are live
     * only while the service plays this screen's playlist; otherwise everything is reset to 0:00
     * and the no-track title. The max is the service's duration, so progress values share the unit
     * of getPosition and seekTo.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is shown: no
                    // cached title view, no status text yet, or the no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        showTrackTitleText(title);
                    }
                    int pos = audioService.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime;
                    // A duration of -1 is shown as 0:00, matching the position handling above.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Starts the once-a-second progressUpdater loop while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Connected but not yet prepared: the bar sits at 0 until the Playing
                    // broadcast calls this method again.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by the progress
                        // loop and broadcasts, so those programmatic updates do not seek. The
                        // playlist is checked again at drag time because the service may have
                        // switched lists since the listener was set; a drag then only moves the
                        // label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the service's real playing state; updatePlayPauseButtons applies the
                // playlist check once more.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String text = getString(R.string.no_track);
                showTrackTitleText(text);
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks Audio603666_PlaylistManager to write the current playlist to Audio603666_playlist.json.
     * The list itself goes through the manager's static setLoadedPlaylist before startService,
     * because the intent carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent startNow = new Intent("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.SAVE", null, this, Audio603666_PlaylistManager.class);
        startNow.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603666_playlist.json");
        Audio603666_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startNow);
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". With only the
     * album it gives "Song (Live)". Without a title the URL is used, and with a null item the
     * title is empty. A non-empty title is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = item.title + " (";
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
                else {
                    title = item.title;
                }
                // An item with a URL also gets its uri appended after a space; e.g. title "Song"
                // with no other fields and uri U gives "Song U", which is then wrapped in
                // listening_to.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // An empty title stays empty rather than being wrapped, so callers can test for length 0
        // and pick their own fallback text.
        String text = title.length() > 0 ? getString(R.string.listening_to, title) : title;
        return text;
    }

    /**
     * Asks the manager to load Audio603666_playlist.json, passing maxAgeMS as the
     * MAX_AGE_MILLISECS extra; callers pass 0 or 86400000 (24 × 60 × 60 × 1000, one day). The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent nowIntent = new Intent("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.LOAD", null, this, Audio603666_PlaylistManager.class);
        nowIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603666_playlist.json");
        nowIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(nowIntent);
    }

    /**
     * Shows the info dialog for a live stream. The task references are cleared at once, and the
     * view work is posted to the handler so it runs on the main thread whatever thread delivered
     * the metadata. The fields are filled first and showDialog(2) comes last, because
     * onPrepareDialog reads them while showing the dialog.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem theItem = item;
            final TrackMetadata meta = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the progress dialog so the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by reference: the shared TrackMetadata.empty() instance, as passed
                    // when the URL failed before, means no metadata, so only the item title is
                    // shown.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        trackInfoTitle = theItem.title;
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the station title, a
                            // blank line, then the song; e.g. "Station", an empty line, then
                            // "Track".
                            trackInfoTitle = theItem.title + nl + nl + meta.getSongTitle();
                        }
                        else {
                            trackInfoTitle = theItem.title;
                        }
                        String statusString;
                        // Any non-zero status counts as online.
                        if (meta.status != 0) {
                            statusString = getString(R.string.metadata_status_online) + nl;
                        }
                        else {
                            statusString = getString(R.string.metadata_status_offline) + nl;
                        }
                        String listeners = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + nl;
                        String peakListeners = getString(R.string.metadata_peak_listeners, meta.peakListeners) + nl;
                        String maxListeners = getString(R.string.metadata_max_listeners, meta.maxListeners) + nl;
                        String bitrateText = getString(R.string.metadata_bitrate, meta.bitrate);
                        // The stream block has five parts in order: status, current and unique
                        // listeners, peak, maximum and bitrate, each but the last ending with the
                        // platform line separator.
                        shoutcast = statusString + listeners + peakListeners + maxListeners + bitrateText;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream items carry no file tags, so the artist, album and year values are
                    // emptied and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode draw the plain shuffle icon in the inactive colour; SHUFFLE
     * only changes the tint to the active colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws the indicator, stores
     * the mode under PLAYLIST_MODE in getPrefs() and shows toastText when it is non-empty; the
     * options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update shuffle mode in local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update shuffle mode in playback
        Playlist playbackList = null;
        if (audioService != null) {
            playbackList = audioService.getPlaylist();
        }
        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list. When both fields hold the same object, the local shuffle above already
                // reordered it and hasSameOrder prevents a second shuffle; with no local playlist
                // it is shuffled every time.
                boolean changed = playlist != null ? !playbackList.hasSameOrder(playlist) : true;
                if (changed) {
                    playbackList.shuffle();
                }
            }
        }

        // Update shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum's name() because loadShuffleMode rebuilds it with valueOf,
                // which needs the exact constant name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast about it
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes draw the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Set repeat for local playlist and playback, update repeat indicator, save repeat mode in prefs,
    // and optionally show toast with specified text.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update repeat mode in playback
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update repeat mode in local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum's name() because loadRepeatMode rebuilds it with valueOf,
                // which needs the exact constant name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast about it
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers Back or a touch outside, which neither button sees.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The requested state counts only while the service plays this screen's playlist, so the play
     * button shows whenever another list is playing. Exactly one of play and pause is visible;
     * GONE lets the other take its space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when urlString is non-null and differs from lastBadHtml. E.g. with lastBadHtml "a", url
     * "b" gives true and url "a" gives false; a null url gives false. onPrepareDialog uses it to
     * avoid fetching again from a stream whose last fetch failed.
     */
    private boolean hasNewHtml(String urlString) {
        if (urlString != null) {
            String lastHtml = lastBadHtml;
            if (lastHtml == null || !lastHtml.equals(urlString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound: makes sure storage
     * may be written, then calls setAsSound. The code and index are stored first because the
     * dialog and the system request answer asynchronously; onRequestPermissionsResult reads
     * pendingTrackIndex when the system replies with the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode equals requestCode here; the field is read
                                // because the listener runs later.
                                ActivityCompat.requestPermissions(Audio603666.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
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
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else { // already have permission
            // Already granted, so act at once: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and any other code does nothing. The pending state is cleared since no reply
            // is awaited.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the sound flow when the app may not change system settings. ringtone holds the
     * request code (1 to 3) and itemId the track position; both are stored because the settings
     * screen returns through onActivityResult with request code 50, which resumes with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtone, int itemId) {
        pendingRequestCode = ringtone;
        pendingTrackIndex = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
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
     * The label is looked up once and cached; before the controls exist the call does nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the controls. A textColor of -1
     * means use the toolbar theme's text colour; with no toolbar_theme attribute, tintColor keeps
     * its previous value. The inactive colour comes from the toolbar theme's secondary text
     * colour, with tintColor passed as the second argument, and equals tintColor when there is no
     * toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.wrapTheme(this, toolbarTheme);
                int accentColor = ThemeUtils.getTextColor(toolbarContext);
                textColor = accentColor;
                this.tintColor = textColor;
            }
        }
        else {
            this.tintColor = textColor;
        }
        inactiveTintColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(toolbarContext, inactiveTintColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        ImageView mediaStopButton = (ImageView)findViewById(R.id.prev);
        if (mediaStopButton != null) {
            mediaStopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaFwdButton = (ImageView)findViewById(R.id.next);
        if (mediaFwdButton != null) {
            mediaFwdButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them when the service connects or a playlist arrives.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after these checks, each failure showing a long toast
     * and stopping: external storage mounted, a playlist present, a valid index with an item, not
     * a live stream, and for TYPE_RINGTONE a phone. The item, the playlist folder and the ringtone
     * type travel as intent extras.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone needs telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if (!isPhoneAvailable()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise the track
     * plays and a Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio603666_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603666");
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the info
     * entry only when the playlist returns an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareActionEnabled2) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. Groups 11 to 19 cover
     * download, cancel, play, pause, stop, restart and delete; groups 1 to 6 those built in
     * onCreateItemContextMenu. Item id -1 and unknown groups go to the superclass; each handled
     * group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Download then play: the track is queued in the cache with a PendingIntent that, when
            // fired, starts AudioService playing this index of this playlist. Only downloadable
            // items that are not live streams qualify.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) { // there is no such
                        break;
                    }
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntent matching ignores extras and two intents differing
                        // only in TRACK_INDEX would otherwise resolve to one PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist theList = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (theList != null) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", theList.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603666_PlaylistManager.getPreferencesName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent, for reloading Audio603666_playlist.json, travels
                        // as PLAYLIST_LOAD_INTENT under its own request code.
                        Intent loadIntent = Audio603666_PlaylistManager.createLoadIntent(this, "Audio603666_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // Calls the bound cache service directly when available; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio603666_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603666");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: same checks as group 11, with AUTOPLAY false on the intent path and
            // the service's default options on the direct path.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) { // there is no such
                        break;
                    }
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithDefaults(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; there is no intent path, so without a
            // connection nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) { // there is no such
                        break;
                    }
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row, as a list tap does.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio603666_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603666");
                break;
            }
            // Pause acts only when the row is the current track of the playlist the service is
            // playing; for any other row nothing happens. startPosition and auto-play are reset
            // before the pause action is sent.
            case 16: {
                boolean should = false;
                if (audioService != null && playlist != null) {
                    Playlist albumList = audioService.getPlaylist();
                    boolean same = playlist.isSamePlaylist(albumList);
                    if (same && playlist.isCurrentIndex(itemId)) {
                        should = true;
                    }
                    if (should) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop, with the same current-track condition as pause.
            case 17: {
                boolean should = false;
                if (audioService != null && playlist != null) {
                    Playlist albumList = audioService.getPlaylist();
                    boolean same = playlist.isSamePlaylist(albumList);
                    if (same && playlist.isCurrentIndex(itemId)) {
                        should = true;
                    }
                    if (should) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart: for the current track of the playing list, playback seeks to 0 and the
            // cached progress is reset; for another row only the cached progress is reset, which
            // needs the cache service. E.g. with no cache connection and a non-current row, should
            // stays false and the list is not redrawn.
            case 18: {
                boolean should = false;
                if (audioService != null && playlist != null) {
                    Playlist albumList = audioService.getPlaylist();
                    boolean same = playlist.isSamePlaylist(albumList);
                    if (same && playlist.isCurrentIndex(itemId)) {
                        should = true;
                    }
                    if (should) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        should = true;
                    }
                    if (should) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file for the row, directly or by a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) { // there is no such
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            // Sound entries pass two permission steps: write-settings first, then storage. E.g. on
            // Android 6.0 or later without write-settings access, the settings screen opens and
            // onActivityResult continues with requestStoragePermission; earlier versions go
            // straight to the storage step.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares plain text for the row: the listening_to text from buildNowPlayingText, or,
            // when that is empty, the NowPlayingFormatter text for currentIndex. A missing
            // playlist or item shows a toast and sends nothing.
            case 4: {
                if (shareActionEnabled2) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String share = buildNowPlayingText(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
            // fetch, so the work begins only when the dialog is shown.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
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
     * Starts playback of pos on the service with this screen's playlist. The current index is set
     * on the local list even when nothing plays. The item is read from the adapter, so a position
     * the adapter cannot resolve plays nothing, and the whole step needs a non-null audioService.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", pos);
                startService(intent);
                // Dropping the cached title view makes the next showTrackTitleText look it up
                // again.
                titleView = null;
                // Binding with the PLAY intent is reached only when a service reference exists but
                // the binding is gone, as after onServiceDisconnected or onStop;
                // onServiceConnected then updates the seek bar. When still bound, the display is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if access is now granted and a request is still
        // pending, continue with the storage step; otherwise drop the request. Only
        // canWriteSettings decides, not the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the screen in a fixed order: inflate the player controls, wire their clicks, set up
     * the list, restore saved state, read the launch intent, then load or build the playlist. The
     * playlist choice reads showingTrackInfo and trackInfoPending, so restoring state has to come
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603666_activity_title);

        // The stub is replaced by the music_controls layout; with setInflatedId(View.NO_ID) the
        // inflated root keeps the id it has in that layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View mainView = controlStub.inflate();
            if (mainView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation so that views from the controls layout can be
        // found.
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
        ImageButton mediaStopButton = (ImageButton)findViewById(R.id.prev);
        if (mediaStopButton != null) {
            mediaStopButton.setOnClickListener(this);
        }
        ImageButton mediaFwdButton = (ImageButton)findViewById(R.id.next);
        if (mediaFwdButton != null) {
            mediaFwdButton.setOnClickListener(this);
        }
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        final ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the dialog was showing or a fetch was in
            // progress; either one makes the playlist load below pass a max age of 0 instead of
            // one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
                showTrackTitleText(statusText);
            }
            // Restored so a refresh animation requested before recreation restarts once the
            // options menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // The track is read on a fresh start only, so a recreated screen does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playOnStart starts false, so no track plays on open unless the launch intent asked for
        // one.
        playOnStart = false;

        // When the manager is not already loading, an expandable playlist is loaded from file with
        // the result arriving as a broadcast, while any other playlist is built at once from the
        // resource arrays. When it is loading, this screen just waits for that broadcast.
        if (!Audio603666_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603666_track_types, R.array.Audio603666_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Built in place from the track files, titles, descriptions and types arrays, with
                // shuffle and repeat from preferences and the key "Audio603666/playlist_16" that
                // expandPlaylist also uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603666/playlist_16";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio603666_track_files, R.array.Audio603666_track_titles, R.array.Audio603666_track_descriptions, R.array.Audio603666_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // playlistExpandable and refreshNeeded are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603666_track_types, R.array.Audio603666_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows refresh progress, or queues it until the menu
            // exists.
            if (Audio603666_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is created here once and prepared in onPrepareDialog every time it
     * is shown, until removeDialog discards it. Id 2 is the track info dialog, id 3 the progress
     * dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel stops a recreated screen from
                                // showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and discards the
                        // dialog so the next request builds a new one.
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
                break;
            }
        }
        return dialog;
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings; the scroll position lives
     * in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Preferences win; the fallbacks apply only when loadRepeatMode returns null, which happens
     * only when no preferences object is available. Fallback order: local playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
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
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With no stored value the default name OFF is used, so a missing key gives OFF rather than
     * null. valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveScrollPosition under "listIndex", or to
     * row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Keeps or removes the Share and Refresh items according to the flags. The Refresh item is
     * remembered so refresh progress can be attached to it, and a request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels the track info fetch and stops the blink timer; unbinding and unregistering already
     * happen in onStop, and here only the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTicker != null) {
            blinkTicker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; false sends the item on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items are applied here and still passed on to the superclass.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list;
                // refreshPlaylistView restores it when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603666_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603666");
                break;
            }
            // Share text, tried in order: the service's now-playing text plus the current item's
            // URL when the service is prepared; else buildNowPlayingText for the local current
            // item; else NowPlayingFormatter. E.g. service text "Song" and URL U give the
            // listening_to text for "Song" followed by " U"; if the service text is the no-track
            // text, only U is shared.
            case R.id.share: {
                String share = null;
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    }
                    else {
                        title = "";
                    }
                    share = title;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    share = buildNowPlayingText(currentItem);
                }
                else {
                    share = "";
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(intent);
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position on every pause, so the list can be restored on return.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row as "listIndex" together with the playlist's player state
     * name and current track. NO_POSITION, as with an empty list or no fully visible row, is saved
     * as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set, so a dialog dismissed before
                // recreation is left as it is.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = trackInfoTitle;
                        if (text != null && text.length() > 0) {
                            title.setText(text);
                        }
                        else {
                            title.setText(R.string.track_has_no_title);
                        }
                    }
                    // Each section's heading, separator line and text are shown or hidden
                    // together, depending on whether its value is non-empty; album, year, the
                    // trackInfoShoutcast block and description follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting lets the scroll run after layout, when the description
                                // has its height and the saved offset can be reached; the offset
                                // is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams are asked for stream metadata, other items for file tags; with no
            // pending item the dialog is removed, as after recreation with nothing left to fetch.
            case 3: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // A stream whose last fetch failed is not fetched again; the dialog then shows
                    // only its title, through TrackMetadata.empty().
                    if (item.type.isLiveStream()) {
                        String currentHtml = item.uri;
                        if (hasNewHtml(currentHtml)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.LoadCallback metadataCallback = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    // After a failure the task also delivers null, which
                                    // onError has already answered.
                                    if (metadata == null) {
                                        return;
                                    }
                                    // lastBadHtml records the URL of the last failed fetch below,
                                    // and a non-empty result here clears it. It is kept across
                                    // recreation through the saved state.
                                    if (metadata != null && metadata != TrackMetadata.empty()) {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (url != null) {
                                        lastBadHtml = url;
                                    }
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio603666.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // Stored as trackInfoTask before execute, so cancelling the progress
                            // dialog can reach it.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(currentHtml);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Callback shared by the asset and file tasks.
                        TrackInfoListener fileInfoCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo fileInfo) {
                                // The task delivers null when the file could not be read.
                                if (fileInfo == null) {
                                    taskFailed(fileInfo);
                                    return;
                                }
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final TrackInfo info = fileInfo;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Blank tag values fall back: the title to the item
                                            // title, the others to an empty string, which makes
                                            // onPrepareDialog hide those sections. The stream
                                            // section stays empty for files.
                                            String title = info.title;
                                            if (title == null || title.length() == 0) {
                                                title = item.title;
                                            }
                                            trackInfoTitle = title;
                                            String artist = info.artist;
                                            if (artist == null || artist.length() == 0) {
                                                artist = "";
                                            }
                                            trackInfoArtist = artist;
                                            String album = info.album;
                                            if (album == null || album.length() == 0) {
                                                album = "";
                                            }
                                            trackInfoAlbum = album;
                                            String year = info.year;
                                            if (year == null || year.length() == 0) {
                                                year = "";
                                            }
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            String description = info.description;
                                            if (description == null || description.length() == 0) {
                                                description = "";
                                            }
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            // Same cleanup as a failed stream fetch, with the file-info error
                            // toast.
                            private void taskFailed(TrackInfo fileInfo) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio603666.this, R.string.unable_to_get_file_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened relative to the playlist folder when one is set; e.g.
                        // folder "music" and uri "a.mp3" open "music/a.mp3". openFd throws
                        // IOException when the asset cannot be opened as a descriptor, and the
                        // dialog is then closed with an error toast.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio603666.this, R.string.unable_to_get_file_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other item is read from the path in its uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                            trackInfoTask = fileInfoTask;
                            String path = item.uri;
                            fileInfoTask.execute(path);
                        }
                    }
                }
                else {
                    // Removal is posted rather than done here, so it runs after the dialog being
                    // prepared has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the modes from getShuffleMode and getRepeatMode; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure current repeat and shuffle selections are checked
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reply to the storage request. Codes 1, 2 and 3 call setAsSound for pendingTrackIndex with
     * the matching type when the first result is granted; an empty grantResults, as with an
     * interrupted request, counts as denied. The pending state is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion, SAVED a load of a file up to one day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603666_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A list with key
     * "Audio603666/playlist_16", AUTOMATIC expand mode and the stored modes goes into the
     * manager's static holder before the EXPAND intent, which carries only resource ids, the file
     * name and a save-afterwards flag. Refresh progress runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603666_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603666/playlist_16";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603666_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603666_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603666_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603666_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603666_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603666_playlist.json");
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter once and later only swapping its playlist,
     * then restores the scroll position. With the service connected it also consumes autoPlayTrack
     * or playOnStart.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio603666));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            // autoPlayTrack is cleared whether or not it was played, so it is acted on once.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. E.g. paused on this same playlist gives no restart.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a play request nothing else happens and playOnStart is left as it is.
                if (!playOnStart) {
                    return;
                }
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            playOnStart = false;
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
     * Marks that the activity is being torn down for recreation; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state under the keys onCreate reads back. The scroll offset is
     * taken from the live view only while the info dialog is shown; otherwise TrackInfoScrollY is
     * not written.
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
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio and cache services, registers the three receivers, then refreshes the
     * player display. The refresh runs before any connection, so the controls start disabled and
     * onServiceConnected updates them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startNow = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            startNow.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startNow, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A false result from bindService leaves cacheBound false, so the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null.
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is under way, cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views and stops refresh
     * progress. audioService keeps its reference until onDestroy or the next connection.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio603666_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a binding made but not yet connected, so that one is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        stopRefreshAnimation();
    }

    /**
     * A backgroundColor of -1 keeps the current one; textColor goes on to applyThemeColors, where
     * -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which means mounted for reading
     * and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The guard used throughout: true when the service is connected, a playlist exists and the
     * service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as available; otherwise a device reporting PHONE_TYPE_NONE
     * has no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available = false;
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            available = true;
        }
        else {
            int phoneType = telephony.getPhoneType();
            available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int resId = -1;
        switch (soundType){
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void showTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * One Toast is reused so repeated taps replace its text instead of queueing new toasts.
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
     * Stops the blink and makes the label visible again, since a tick may have left it invisible;
     * does nothing before the label has been found.
     */
    private void stopTitleBlink() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the control row. Play, pause and stop go to the service as intents. Previous and
     * next go through the service only while it plays this playlist; otherwise they move the local
     * current index and redraw the list. Shuffle toggles between its two modes; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio603666_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603666");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                break;
            }
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The service object comes from the binder's serviceRef, and the later null checks cover a
        // null result. The display is refreshed first, the blink starts if playback of this
        // playlist is paused, and then the two playlists are reconciled.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist albumList = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's playlist. A service
                // already holding the same playlist keeps its object, and this screen adopts it so
                // both share one list with the service's current index.
                if (albumList == null || albumList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(albumList)) {
                    playlist = albumList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(albumList);
                    }
                }
                // A pending launch request wins over playOnStart; both are cleared after use.
                if (autoPlayTrack >= 0) {
                    int autoTrack = autoPlayTrack;
                    playTrack(autoTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
            // Indicators are redrawn even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared: audioService keeps its last reference, and
            // bindRequested stays set, so onStart does not bind again while onStop still unbinds.
            serviceBound = false;
        }
    };
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache service to the shared audio_cache.dat, then calls
            // mergeAndDeleteCache for this screen's Audio603666_cache.dat.
            cacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheBound = true;
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603666_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Service broadcasts are ignored unless the service is playing this screen's playlist.
         * STATE_CHANGED updates the controls for the new state and redraws the list,
         * POSITION_CHANGED moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Messages from service are only interesting when the active playlist
            // of the activity is the same as the service's active playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be the name of a PlaybackState constant; valueOf throws
                // for anything else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Preparing shows the pause button at once and resets the bar and time before
                    // the service can report a position.
                    case Preparing: {
                        if (audioService != null) {
                            showTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused starts the time label blinking; Playing, Preparing and Stopped stop
                    // it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop a track title is cleared to an empty string, while the
                        // no-track text stays.
                        if (statusText != null) {
                            String text = getString(R.string.no_track);
                            if (!statusText.equals(text)) {
                                showTrackTitleText("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Redrawn after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String theText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, a real title
                // is replaced by an empty string unless the no-track text is already shown; e.g.
                // statusText "Song" and state Stopped give an empty title.
                if (theText == null || theText.length() == 0) {
                    theText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String text = getString(R.string.no_track);
                                if (!statusText.equals(text)) {
                                    theText = "";
                                }
                            }
                        }
                    }
                }
                showTrackTitleText(theText);
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String error = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (error != null) {
                    showTrackTitleText(error);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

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

    ///////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's playlist with the stored modes, hand it
         * to the service through mergePlaylist and refresh the list and indicators. LOADED also
         * saves the list and updates the seek bar; EXPANDED and an ERROR_EXPANDING status stop
         * refresh progress. NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, because it compares the service's list
                // with the old local list: true when the service has no list or the same one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio603666_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override those stored with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Set again after mergePlaylist, which returns early when the service's list
                    // is a different playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTicker != null) {
                                blinkTicker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio603666_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app506243.Audio603666.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // STATUS has to name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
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

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void mergePlaylist(Playlist newList) {
        // Carries the service's current track over when the service holds the same playlist as
        // newList. If the service's list is not identical to the playlist field, which callers
        // have just set to newList, the index comes from the service's own list when it still
        // points at the item being played, else from newList, searched by item and then by uri.
        // E.g. the service plays X at index 4 and newList holds X at 2: newList's index becomes 2.
        // A different playlist returns without handing over.
        if (audioService != null && newList != null) {
            Playlist playbackList = audioService.getPlaylist();
            if (playbackList != null) {
                Playlist.checkConsistency();
                if (!playbackList.isIdentical(playlist)) {
                    if (!playbackList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = playbackList.getCurrentIndex();
                    // The service's index is distrusted when it is -1 or no longer points at the
                    // item actually playing.
                    if (currentIndex == -1 || !AudioItem.areSame(playbackList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playbackItem = audioService.getCurrentItem();
                        if (playbackItem != null) {
                            currentIndex = newList.indexOf(playbackItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(playbackItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list.
                newList.playerState = audioService.getState();
            }
            // Also reached when the service has no list, in which case newList is handed over
            // without index changes.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads from its background thread.
         */
        Audio603666 activity;

        /**
         * Reconciles the cache entry of each playlist item with the cache settings and with
         * playback, and returns whether any entry changed. The loop tests isCancelled on each
         * item, so onStop's cancel(true) ends it early. With a service connected it also tracks
         * play states; without one it only handles pinning.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didUpdate = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean cacheAll = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActiveList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, activeItem is AudioItem.empty(), which
                    // each item below is compared with.
                    AudioItem activeItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean isActive = item.isSameAs(activeItem);
                            if (activity.cacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                // cached marks a pinned entry. It stays pinned only while keeping
                                // is enabled and its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean keepFile = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        keepFile = file.exists();
                                    }
                                    if (!keepFile) {
                                        // Pinned, but keeping is disabled or the file is gone: unpin it
                                        activity.cacheService.setItemFlag(urlString, false);
                                        didUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        keepFile = file.exists();
                                    }
                                    if (keepFile) {
                                        // Downloaded and allowed to keep: pin it
                                        activity.cacheService.setItemFlag(urlString, true);
                                    }
                                    else {
                                        // Downloaded, but the file can't be kept: reset its state
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                // state was read before the changes above, so a DOWNLOADED entry
                                // just reset is still seen as DOWNLOADED here.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    // kick off download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActiveList || !isActive) { // not what is playing right now
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // Check to see if we should update status of item being played
                            if (isActiveList && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no audioService
                    int itemCount = activity.playlist.size();
                    // Without a service only pinning is handled. skipItem marks entries left
                    // unchanged, such as a pinned file still kept or an entry in any other state,
                    // so didUpdate is set only for entries that were changed.
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean skipItem = false;
                            if (activity.cacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                if (cacheItem.cached) {
                                    skipItem = false;
                                    boolean keepFile = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        keepFile = file.exists();
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setItemFlag(urlString, false);
                                    }
                                    else {
                                        skipItem = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        keepFile = file.exists();
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setItemFlag(urlString, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    skipItem = true;
                                }
                                if (!skipItem) {
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return didUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean didUpdate = (Boolean)result;
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
