/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. A playlist that is not expandable is built at once from resource arrays; an
 * expandable one is requested from Audio603713_PlaylistManager with LOAD, EXPAND and SAVE intents,
 * and the result returns as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop releases them and saves the queue. Shuffle
 * and repeat choices are kept in a named SharedPreferences file and pushed into both the
 * activity's playlist and the service's.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row clicks and row context menus, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio603713 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Set by applyColors when it receives a color other than -1, and used as the background of the
     * music controls bar.
     */
    private int accentColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText", and it is compared with the no_track string to decide whether the
     * title is refreshed from the service.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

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
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // onCreate also calls loadBanner on this same contentAdLayout, so both paths fill the same
        // container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The spinner is now on screen, so the deferred flag is cleared; onCreateOptionsMenu
            // restarts the spinner only while this flag is true.
            refreshing = false;
        }
        else {
            // The menu is not inflated yet. The flag is kept, and saved across rotation as
            // StartProgressWhenActionReady, so that onCreateOptionsMenu can show the spinner once
            // refreshMenuItem exists.
            refreshing = true;
        }
    }

    /**
     * Removes the spinner when the item exists and clears the deferred flag in every case, so a
     * later menu creation does not bring the spinner back.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshing = false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603713_activity_title);
    }

    /**
     * True when the resource arrays mark the list as expandable. The playlist then arrives through
     * the playlist manager and is saved in onStop, instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Key set on every playlist builder in this class, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio603713/playlist_26";

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean inConfigChange;
    /**
     * Starts false in onCreate. When it is true, refreshAdapter and the service connection start
     * track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack launch extra, or -1 when there is none. It is used
     * only once both a playlist and a service exist, and is reset to -1 after that single check.
     */
    private int pendingAutoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind still waiting for its
     * connection is released as well.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Kept only while refreshNeeded is true, because onCreateOptionsMenu removes the refresh item
     * otherwise. startRefreshing and stopRefreshing skip it when it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * Decides whether the refresh action stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created in the activity's constructor, so it posts to the thread that built the activity.
     * Task callbacks use it to run dialog work through showTrackInfo and to post ShowEmptyInfoTask
     * and TrackInfoErrorTask.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each tick sets the current-time label to the state held in blinkVisible and then flips the
     * flag, so successive ticks alternate between visible and invisible. startBlinking runs it
     * while playback of this playlist is paused, and stopBlinking forces the label visible again.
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
     * Launch-intent extras; onCreate reads both, and only AutoPlayTrack feeds
     * pendingAutoPlayTrack.
     */
    private static final String EXTRA_AUTOSTART_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Lowercasing "Audio" gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Wires the controls, restores dialog and refresh state from the bundle, and then obtains a
     * playlist. If the manager is idle, a non-expandable list is built in place, while an
     * expandable one is requested with LOAD. If the manager is busy, only the refresh state is set
     * up and the result later comes in by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603713_activity_title);

        // Inflating the stub replaces it with R.layout.music_controls. With NO_ID the inflated
        // root keeps the id its own layout gives it. The buttons below are looked up after this
        // step so that they exist.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The play and pause fields are filled only when empty, so cached references survive.
        // Every button listener is this activity's onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // There is no null check here, so the content layout must contain R.id.recycler; the calls
        // that follow would throw otherwise.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoreState becomes true when a track-info lookup was still running when the state was
        // saved. It then lowers the max age sent with LOAD from one day to 0.
        boolean restoreState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here is written under the same name in onSaveInstanceState, including
            // the spelling "LastBad7Html"; renaming one side breaks the restore.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoreState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle puts the text back on screen and stores it in statusText
            // again.
            if (statusText != null) setTrackTitle(statusText);
            // Restored so that a refresh spinner that was running before rotation reappears once
            // the new menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables the autostart in refreshAdapter and
            // onServiceConnected.
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOSTART_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // If the manager is neither loading nor expanding, this activity starts the work.
        // Otherwise a request from an earlier instance is still running, and its broadcast will
        // deliver the playlist.
        if (!Audio603713_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603713_track_types, R.array.Audio603713_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // DAY_IN_MILLIS is 86,400,000 ms. When the track-info dialog was open or being
                // fetched, 0 is passed instead, so the dialog state restored above works against
                // the reloaded list.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoreState) maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // For a list that is not expandable, the Playlist is built straight from four
                // parallel resource arrays: files, titles, descriptions and types. It carries the
                // saved shuffle and repeat modes and is shown at once, with no round trip through
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                // The other settings are put on the expander that addTracks returns.
                Playlist.PlaylistExpander resources = builder.addTracks(this, R.array.Audio603713_track_files,
                        R.array.Audio603713_track_titles,
                        R.array.Audio603713_track_descriptions,
                        R.array.Audio603713_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = shuffleMode();
                resources.repeatMode = repeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is worked out here because
            // it was not restored. With a saved bundle the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603713_track_types, R.array.Audio603713_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion shows the spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING
            // later removes. A plain load does not show it.
            if (Audio603713_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes setColors take the control colors from the toolbar theme.
        setColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the call returns
     * -1. It also stores the player state name and current index when a playlist exists. commit
     * writes synchronously before onPause or the refresh action goes on.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) i = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Only listIndex is read back, defaulting to 0. refreshAdapter calls this after every adapter
     * creation or playlist swap.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * savedRepeatMode already falls back to OFF when nothing is stored, so the playlist and
     * service branches here run only if it returns null, which happens only when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode r = savedRepeatMode();
        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            }
            else if (audioService != null) {
                r = audioService.getRepeatMode();
            }
            else {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * As with repeatMode, savedShuffleMode defaults to SEQUENTIAL, so the later branches run only
     * when it returns null.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode r = savedShuffleMode();
        if (r == null) {
            if (playlist != null) {
                r = playlist.shuffleMode;
            }
            else if (audioService != null) {
                r = audioService.getShuffleMode();
            }
            else {
                r = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return r;
    }

    /**
     * The shuffle and repeat choices live in this named file. It is separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode r = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that names no constant.
            // setRepeatMode writes only mode.name(), so the values written here always match.
            r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return r;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode r = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            r = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return r;
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint. SHUFFLE keeps the current drawable
     * and tints it primary. Any other mode resets the icon with the secondary tint and returns
     * before the shared tint step.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon in the
     * primary color. ALL_TRACKS shows the repeat icon and ends up tinted primaryColor by the
     * SRC_IN filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the modes returned by shuffleMode() and repeatMode(), which are normally the saved
     * preferences rather than the fields of the current playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(shuffleMode());
        updateRepeatIcon(repeatMode());
    }

    /**
     * Applies the mode to both the activity's list and the service's list. When shuffle is turned
     * on, the activity list is shuffled first. The service list is shuffled only if there is no
     * activity list or the two orders differ, so a list already in the activity's new order is not
     * shuffled again. The choice is then saved, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = null;
        if (audioService != null) list = audioService.getPlaylist();
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !list.hasSameOrder(playlist)) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the option in SharedPreferences:
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist as a
     * field. It is then saved under REPEAT_MODE, and the same toast rule as in setShuffleMode
     * applies.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the option in SharedPreferences:
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so rapid toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The same listener serves both OK and Cancel, so it must switch on the button constant. Back
     * or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Looks up the seek bar again on every call. With no service, or a service playing another
     * playlist, everything is reset to an idle no_track display. Otherwise the bar is enabled and,
     * once the service is prepared, sized to the duration. A position or duration of -1 shows
     * "0:00". While playing, progressUpdater is scheduled one second ahead and then reschedules
     * itself.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached yet,
                    // nothing was shown, or it reads no_track. For example, after onStop clears
                    // trackTitleView, the next start fetches a fresh title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int total = audioService.getDuration();
                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only drags by the user act: the service
                // seeks only when it is on this playlist, while the time label follows the drag
                // whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                // setPlayButtonVisible(true) shows pause and hides play, and only while the
                // service plays this playlist.
                setPlayButtonVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter rather than in the intent,
     * so it must be set before startService. The filename is the same one that LOAD reads.
     */
    private void saveQueue() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.action.SAVE", null,
                this, Audio603713_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603713_playlist.json");
        Audio603713_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when both the timer and the view exist. It forces the label visible, because the
     * last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only when both objects exist and isSamePlaylist matches the service's list to this one.
     * Most control updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean r = false;
        if (audioService != null) {
            if (playlist != null) {
                r = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return r;
    }

    /**
     * The parameter means "is playing". True shows pause and hides play. It is forced to false
     * when the service plays a different playlist, so in that case the play button shows even
     * though audio is running.
     */
    private void setPlayButtonVisible(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", year "2001", with a URL gives "Song
     * (A, 2001) <url>". With no album: "Song (B, 2001)". An empty title falls back to the URL
     * alone, without the extra fields. A non-empty text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            text = track.title;
            if (text == null || text.length() == 0) {
                text = track.uri;
                if (text == null || text.length() == 0) text = "";
            }
            else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The URL is appended only on the branch with a non-empty title. When the title is
                // empty, the URL has already become the text on the branch above.
                if (track.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so that callers can detect it with
        // length() == 0 and fall back to NowPlayingFormatter.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers NOT_LOADED by starting an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.action.LOAD", null,
                this, Audio603713_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603713_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Acts only for expandable playlists. If the manager reports EXPANDED, a new expansion is
     * requested. If it reports SAVED, the saved file is loaded with a one-day max age. Any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio603713_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds AudioService with the START action and BIND_AUTO_CREATE, so the service is created
     * when needed, and binds AudioCacheService. Each receiver is registered only while its field
     * is null, and onStop clears those fields, so a start without a stop between does not register
     * twice. updatePlayerControls shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is tried again at
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * An expandable queue is saved unless the manager is already saving or expanding;
     * expandPlaylist sets SAVE_AFTER_EXPANDING so that its result is saved anyway. The sync task
     * is cancelled, both services are unbound, the receivers are unregistered, and the cached
     * title and seek bar views are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio603713_PlaylistManager.isSavingOrExpanding(this)) {
                saveQueue();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when either flag is set, so a bind still waiting for its connection is released
        // too. Both flags are then reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes updatePlayerControls fetch the title from the service on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so they are current
        // before the activity is stopped or killed.
        saveListIndex();

        inConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark
        // again.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Cancels any track-info fetch and stops the blink timer before the activity goes, so none of
     * their callbacks act on a destroyed activity. The service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys mirror those read in onCreate. When the track-info dialog is showing, its scroll offset
     * is read live from the dialog's scroll view, so the reopened dialog can scroll back to it.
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
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service, resets the start position to 0 and sends
     * the play action with the current index, or 0 without a list. Pause and stop only send their
     * actions. Previous and next go to the service while it plays this list; otherwise they move
     * the local cursor and redraw the rows, and show a toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getString(R.string.Audio603713_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603713");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = shuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = repeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current modes. Any shuffle mode other than
     * SEQUENTIAL counts as "on", and a repeat mode without its own case leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = (MenuItem) menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = shuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = (MenuItem) menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = repeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned as an action with its icon when showShareAction is set and is
     * removed otherwise. The refresh item stays only while refreshNeeded is true, and a spinner
     * deferred by startRefreshing is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = (MenuItem) menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshing) startRefreshing();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The shuffle items set handled to false so that the base class also receives them. The repeat
     * items count as handled only when a playlist exists. The base class is asked only when
     * handled is still false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll position is saved first, because the adapter swap after expansion scrolls
            // back to it in restoreListIndex.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio603713_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603713");
        }

        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        }

        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            }
            else {
                handled = false;
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.share) {
            // Share text prefers the prepared service's now-playing text plus the current track
            // URL. For example, a title "X" with URL u gives listening_to("X") followed by a space
            // and u. Without a prepared service it is built from the local current item, and as a
            // last resort from NowPlayingFormatter with playingIndex.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, NowPlayingFormatter.format(this, playingIndex));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(share);
        }

        else {
            handled = false;
        }

        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Each item id is the row position, so onContextItemSelected can recover the row. The group id
     * encodes the action: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share. The ringtone entry is added only when the device reports a phone type.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The row position is read back from the item id, with -1 passed to the base class, and the
     * action is chosen by group id. Groups 11 to 19 act on playback and downloads for the row. Any
     * other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        // showDialog calls onPrepareDialog, which starts the fetch for
                        // pendingTrackInfoItem.
                        showDialog(DLG_TRACKINFO_PROGRESS);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Permission runs in two steps. The WRITE_SETTINGS screen comes first when
                    // needed and resumes through onActivityResult; the storage permission follows
                    // in requestRingtonePermission.
                    if (canWriteSettings()) requestRingtonePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, NowPlayingFormatter.format(this, playingIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) startActivity(share);
                }
                break;

            // Pause and stop act only when the service plays this playlist and this row is its
            // current index. Start position and autoplay are reset first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinds the row: the service seeks to 0 if the row is playing, and the cache service
            // resets the row's stored progress. The rows are redrawn when either step happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isAudioServicePlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isAudioServicePlayingThis) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        isAudioServicePlayingThis = true;
                    }
                    if (isAudioServicePlayingThis) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached file. With the cache service bound it is called directly;
                // otherwise the DELETE action is sent to start the service.
                if (playlist != null) {
                    Intent intent;
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;

            // Download-then-play. A PendingIntent for PLAY is built carrying the row index, the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the saved playlist file. The cache service receives it with the download request.
            // Each PendingIntent gets its own code from RequestCodes.next(), since equal intents
            // with equal request codes resolve to the same PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (list != null) playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603713_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        Intent loadIntent = Audio603713_PlaylistManager.createLoadIntent(this, "Audio603713_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadItem(track.uri, false, true, pendingPlayIntent);
                            }
                            getEventName();
                            getString(R.string.Audio603713_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603713");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the AUTOPLAY extra is false, or downloadWithDefaults is called on the
            // bound service. Live streams and items that are not downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadWithDefaults(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // A download can be cancelled only through a bound cache service; without one,
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrack(position);
                getEventName();
                getString(R.string.Audio603713_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603713");
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and its result comes back to onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS. Any other choice, or cancelling, clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        pendingRingtoneType = requestId;
        pendingTrackIndex = position;

        String question = getString(R.string.write_settings_permission_request);

        showConfirmDialog(question,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            // BUTTON_NEGATIVE falls through to default, so both clear the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ringtone flow resumes only if the permission is now granted and both pending values
        // are still set; otherwise they are cleared.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 50 is kept apart from the permission request codes 1 to 3 that requestRingtonePermission
     * uses.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // requestId is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestRingtonePermission(int requestId, int position) {
        pendingRingtoneType = requestId;
        pendingTrackIndex = position;

        // Without the storage permission, a rationale dialog is shown first when the system asks
        // for one. The request code is the ring type 1 to 3, so onRequestPermissionsResult knows
        // which type to set. With the permission already granted, the sound is set at once and the
        // pending values are cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String question = getString(R.string.file_save_permission_request);

                showConfirmDialog(question,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio603713.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        else {

            switch (requestId) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
     * The row comes from pendingTrackIndex because the result carries no position. The pending
     * values are cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * requestId holds a RingtoneManager TYPE_ constant here. The checks run in order: storage
     * mounted, a playlist, a valid row, not a live stream, and a phone present unless the type is
     * not ringtone. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int requestId) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) track = playlist.getItem(position);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestId)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || requestId != RingtoneManager.TYPE_RINGTONE) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", track);
                        service.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", requestId);
                        startService(service);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestId)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the text.
     */
    private void setTrackTitle(String out) {
        statusText = out;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(out);
        }
    }

    private void setCurrentTime(String out) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(out);
        }
    }

    private void setTotalTime(String out) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(out);
        }
    }

    /**
     * Moves the local cursor, then reads the item from the adapter; without an adapter or a
     * service nothing plays. Clearing trackTitleView makes the title refresh from the service. If
     * the service is not bound yet, the same play intent is used to bind, and the controls update
     * once it connects.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            startService(service);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * ARGB white with alpha 0xDF; setColors replaces both values from the theme or from
     * applyColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * An accent of -1 leaves the controls bar as it is. The primary color goes to setColors, where
     * -1 again means "take it from the theme".
     */
    @Override
    protected final void applyColors(int accentColor, int primaryColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.accentColor);
        }
        setColors(primaryColor);
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void setColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A themeId of 0 means the attribute is not set. primaryColor then keeps its earlier
            // value, which starts as 0xDFFFFFFF.
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary one and is derived from the toolbar
        // theme when that theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }

        // The transport buttons, the title and both time labels get the primary color, and the
        // shuffle and repeat indicators the secondary one. updateShuffleIcon and updateRepeatIcon
        // later tint active modes primary.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Seeds the manager, through its static setter, with an empty builder playlist carrying the
     * key, the current modes and this class as owner. The intent passes the four resource array
     * ids and the filename. SAVE_AFTER_EXPANDING makes the manager save the result itself, and the
     * spinner started here is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603713_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio603713_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603713_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603713_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603713_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603713_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603713_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist; the scroll
     * position is restored either way. Then an autostart runs. A pending track plays when the
     * service is stopped, or paused on a different playlist, because && binds tighter than ||. For
     * example, with AutoPlayTrack 3 while the service is paused on this same list, nothing plays,
     * and the pending index is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603713));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a pending track, track 0 plays only when autoPlayPending is set, under
                // the same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Any other row plays through playTrack and is logged as a
        // Play event.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio603713_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603713");
    }

    private boolean hasTelephony() {
        TelephonyManager telManager;
        // Returns true when the TelephonyManager is unavailable. It returns false only when the
        // device reports PHONE_TYPE_NONE.
        boolean r = true; // Allow if we can't determine
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                r = false;
            }
        }
        return r;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount fails the check in setAsRingtone.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Throws for any type other than the three RingtoneManager constants. Every caller here passes
     * one of those three.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Dialog ids for the legacy showDialog and removeDialog calls.
     */
    private static final int DLG_TRACKINFO = 2;
    private static final int DLG_TRACKINFO_PROGRESS = 3;

    /**
     * The trackInfo strings are filled by fillTrackInfo, drawn by onPrepareDialog, and saved and
     * restored across rotation together with showingTrackInfo and the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private TrackInfoTask infoTask;
    private int trackInfoScrollY;
    private AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URL of the stream for which info was last shown. isNewBadHtml compares against it, and
     * volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track-info view
     * is kept in trackInfoView so that onPrepareDialog can fill it. Cancelling the progress dialog
     * stops the running task and removes the dialog, so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DLG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DLG_TRACKINFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_TRACKINFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Runs on every showDialog, so this is where the content is refreshed. In the track-info
     * dialog, each optional section shows with its heading and divider only when its text is
     * non-empty. The progress dialog starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        title.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so that it runs after layout; before layout
                                // the scroll view has no content height to scroll within.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case DLG_TRACKINFO_PROGRESS:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream has its metadata fetched from its URL, unless that URL equals
                    // lastBadHtml, in which case empty metadata is shown directly.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            ItemResultListener listener = new ItemResultListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Other items are read through an AssetInfoTask for bundled assets or a
                        // FileInfoTask for other URIs. Both report to a TrackInfoCallback for this
                        // item.
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and file "a.mp3" give "music/a.mp3";
                                // a null or empty folder leaves "a.mp3" alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowEmptyInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so an error task is posted
                    // to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, and false for null. It only compares
     * and never writes lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));

    }

    /**
     * The comparison with TrackMetadata.empty() is by reference, so only that exact object counts
     * as empty. With metadata, the title becomes the item title, a blank line and the song title,
     * so "Radio" and "Tune" give "Radio", a blank line, "Tune". A five-line status block is added.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;
        if (result != null && result != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once so that a cancel no longer finds a task. The dialog swap
     * is posted to the handler: remove the progress dialog, fill the fields, reset the scroll,
     * then show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_TRACKINFO_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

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
     * The manager's results arrive here. LOADED and EXPANDED both adopt the manager's current
     * playlist with the user's modes, sync it with the service and show it. LOADED also saves the
     * queue and updates the controls, and EXPANDED stops the spinner. NOT_LOADED falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, since the check compares the
                // service's list with the old playlist.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the swap so that the loaded list gets the user's current modes
                // rather than those it was saved with.
                Playlist.RepeatMode repeatMode = Audio603713.this.repeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603713.this.shuffleMode();

                Playlist list = Audio603713_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncLoadedPlaylistWithAudioService(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    saveQueue();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // Resumes the paused-state blink, which the new controls do not start on their
                    // own.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio603713.this.repeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603713.this.shuffleMode();

                Playlist list = Audio603713_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncLoadedPlaylistWithAudioService(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app506243.Audio603713.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The service object comes from the binder's serviceRef. If the service holds no list or an
     * empty one, it receives this activity's list. If it holds the same playlist, the activity
     * adopts the service's object and points the adapter at it, so both share one cursor. A
     * pending autostart is then used up as in refreshAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(list)) {

                    playlist = list;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(list);
                }

                if (pendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Unlike in refreshAdapter, autoPlayPending here plays track 0 without
                    // checking the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Runs one second after updatePlayerControls schedules it and keeps rescheduling itself while
     * the service reports playing. The label shows "0:00" when the position is -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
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
     * Every broadcast is ignored unless the service plays this activity's playlist. STATE_CHANGED
     * converts the state name with valueOf and updates the controls, the blink and the rows.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String out = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(out);

                switch (state) {
                    // While preparing, setPlayButtonVisible(true) already shows pause, and the
                    // progress is reset to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayButtonVisible(false);
                        stopBlinking();
                        // A stopped player blanks a real title but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls schedules progressUpdater again, which stopped
                        // rescheduling itself while not playing.
                        updatePlayerControls();
                        setPlayButtonVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so that row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String out = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real title
                // already on screen is replaced by an empty one, so a stopped player shows a blank
                // title rather than the stale track.
                if (out == null || out.length() == 0) {
                    out = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        out = "";
                    }
                }
                String text = out;
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String out = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (out != null) {
                    setTrackTitle(out);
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
     * On connect, switchCurrentCache gets OLD_PREF_FILENAME and then mergeAndDeleteCache gets
     * PREF_FILENAME, called in this order.
     */
    private static final String PREF_FILENAME = "Audio603713_cache.dat";
    private static final String OLD_PREF_FILENAME = "audio_cache.dat";

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentCache(OLD_PREF_FILENAME);
            audioCacheService.mergeAndDeleteCache(PREF_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears cacheBound and cacheHelper but keeps audioCacheService; onStop nulls it.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheHelper;

    private CacheSyncTask cacheSyncTask;

    /**
     * Needs a bound cache service and a non-empty name, and then checks the disk for the file at
     * the service's item path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio603713 activity;

        /**
         * Works only with a playlist and a bound cache service. For each row, the cached flag is
         * made to agree with the file on disk: DOWNLOADED rows become cached or return to NONE.
         * With the audio service bound, queued rows start downloading when auto-download is on,
         * stale PLAYING or STREAMING rows become STOPPED, and the current row takes the service's
         * state. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean needRefresh = false;

            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isAudioServicePlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is what isSameAs
                    // compares each row with.
                    AudioItem nowPlaying = isAudioServicePlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // Cancellation is checked between rows, so a cancelled task stops after the
                    // row it is on.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // For example, a row marked cached whose file was deleted, or
                                    // whose caching is now disabled, loses its flag and triggers a
                                    // redraw.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isAudioServicePlayingThis || !isNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; if it is neither, the row is left unchanged.
                            if (isAudioServicePlayingThis && isNowPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the disk reconciliation runs: a cached row
                    // whose file is still present is skipped, and only DOWNLOADED rows are
                    // promoted or reset.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object r) {
            Boolean result = (Boolean) r;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passed to NowPlayingFormatter only when both share paths produce no text.
     */
    private int playingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast statusToast = null;

    /**
     * When the service already holds a list that is not identical to the current playlist, which
     * callers have just set to loaded, the method returns if it is a different playlist. Otherwise
     * it finds the service's current item in loaded and moves loaded's cursor there. The player
     * state is copied across before the list is handed to the service.
     */
    private void syncLoadedPlaylistWithAudioService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist list = audioService.getPlaylist();
            if (list != null) {
                Playlist.checkConsistency();
                if (!list.isIdentical(playlist)) {
                    if (!list.isSamePlaylist(loaded)) return;

                    int index = list.getCurrentIndex();
                    // The service list's index is used as it is only if it still points at the
                    // service's current item. Otherwise the item is looked up in loaded, first by
                    // equality and then by URI. For example, a service cursor of -1 with the
                    // current item at row 2 of loaded gives index 2.
                    if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) index = loaded.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside loaded, leaves loaded's cursor where it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                loaded.playerState = audioService.getState();
            }

            // The service receives the loaded list even when it had no list before. startPosition is
            // reset to 0 here as at every other setPlaylist call in this class.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }
}
