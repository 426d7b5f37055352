/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, seek, shuffle and repeat
 * controls that drive a bound AudioService through intents and direct calls. The playlist comes
 * from Audio603662_PlaylistManager: onCreate either loads a saved file or builds the list from
 * resource arrays, and the manager's replies arrive as local broadcasts that swap in its shared
 * playlist and hand it to the audio service. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of it and saves an expandable playlist.
 * Context-menu choices carry the action in the group id and the track position in the item id, and
 * ringtone actions pass through write-settings and storage permission steps held in pendingType
 * and pendingTrackIndex. Track details are fetched by a background task behind a progress dialog,
 * and the result fills the trackInfo fields that the info dialog shows and that survive recreation
 * through the saved state.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter sends row taps to onItemClick and long-press menus to
 * onCreateItemContextMenu.
 */
public class Audio603662 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog id for the track details dialog; onCreateDialog builds it once and
     * onPrepareDialog fills it on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * background fetch of track details for pendingTrack.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the storage
     * permission instead uses the ringtone type 1, 2 or 3 as its request code, so this value is
     * kept apart from those.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean isFirstRun = true;
    /**
     * Static, so one policy object is shared by every instance of this screen; shouldShowAds asks
     * it whether ads are enabled.
     */
    private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();

    /**
     * Title shown in the track details dialog; it and the fields below are filled by
     * showTrackInfoDialog or FileInfoListener, read by onPrepareDialog and carried through
     * onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text for a live stream; empty for file and asset tracks, which
     * hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog, captured on save while the dialog is showing
     * and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched: set by context-menu group 6 before the progress
     * dialog is shown, read when that dialog is prepared, and cleared once a result arrives or the
     * fetch is cancelled. It is saved as a parcelable so a recreated screen resumes the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running details task, kept so the progress dialog's cancel and onDestroy can stop it; null
     * when nothing is being fetched.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream that returned no metadata; hasNewHtml compares against it so
     * such a stream is not fetched again. Declared volatile so a write on one thread is seen by a
     * read on another.
     */
    volatile String lastHtml;
    /**
     * True while the details dialog is up; the dialog's OK button and cancel clear it, and
     * onCreate uses it to decide how old a saved playlist file may be.
     */
    boolean showingTrackInfo;

    /**
     * Index handed to NowPlayingFormatter when a share text has to be built without a track label.
     */
    int currentTrackIndex = -1;

    /**
     * Set from the binder in playerConnection; every use checks it for null, since it is null
     * before the first bind and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the cache service connects and cleared in onStop; several context-menu actions fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;

    /**
     * The list this screen shows; it is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up again in updatePlaybackControls and nulled in onStop, so a stale view is never
     * updated after the screen stops.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTrackTitle; playTrack and onStop null it so the next update looks it up
     * and rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists; compared with the no_track
     * string to tell a placeholder from a real title and saved across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;

    /**
     * Whether the track resource arrays need expanding by the playlist manager; it chooses between
     * loading a file and building the list in place, and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the options menu; null before the menu exists or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * When set, track 0 starts once both the service and the playlist are ready;
     * refreshPlaylistView or the service connection clears it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private int backgroundColor;
    /**
     * Tint for the main controls; applyThemeColors replaces this default with a theme or caller
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from accentColor
     * in applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Two flags track binding so onStart does not bind again while a bind is still in flight, and
     * onStop unbinds even when onServiceConnected has not run yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so a failed bind is retried on the next onStart and onStop
     * unbinds only a bound connection.
     */
    private boolean cacheBound;
    /**
     * These flags gate context-menu entries and the share option; they are checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Ringtone request carried across permission dialogs and the settings screen: the type is 1
     * ringtone, 2 notification or 3 alarm, and -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start playing, read from the launch intent on a fresh start only; -1 means none,
     * and it is consumed once, either when the service connects or when the playlist view
     * refreshes.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * One Toast reused for every showToast call, so a new message replaces the text of the one on
     * screen instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Created on the thread that builds the activity, the main thread, and used to move dialog
     * work posted from task callbacks onto it.
     */
    private final Handler handler = new Handler();

    /**
     * Stops the blinking of the current time and leaves it visible.
     */
    private void stopBlinkingIfAny() {
        // Setting VISIBLE matters because the blink may have stopped on an invisible tick, which
        // would leave the time hidden.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when playback of this playlist is paused; the BlinkTimer runs the toggle runnable
     * declared at the end of the class.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * The saved preference wins: readSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when getPlayerPrefs yields null. Example: nothing
     * saved and a playlist set to ALL_TRACKS still gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode v = readSavedRepeatMode();
        if (v == null) {
            if (playlist != null) {
                v = playlist.repeatMode;
            } else if (audioService != null) {
                v = audioService.getRepeatMode();
            } else {
                v = Playlist.RepeatMode.OFF;
            }
        }

        return v;
    }

    /**
     * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL when unset,
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode v = readSavedShuffleMode();
        if (v == null) {
            if (playlist != null) {
                v = playlist.shuffleMode;
            } else if (audioService != null) {
                v = audioService.getShuffleMode();
            } else {
                v = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return v;
    }

    /**
     * Applies the mode to the service and the local playlist, which can be separate objects,
     * updates the icon and stores the name under REPEAT_MODE so getRepeatMode returns it later;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon and stores the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or its order
            // differs from the freshly shuffled local one, so two lists that already match are not
            // reordered a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is created once with empty text and its text replaced on each call; a null or
     * empty message shows nothing.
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
     * With no refresh item yet, the spinner cannot be shown, so the flag asks onCreateOptionsMenu
     * to show it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the deferred flag too, so a later menu build does not start a spinner for work that
     * already ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through setSharedPlaylist, not the intent, so it has to be
     * set before startService; the intent carries only the SAVE action and the file name, and a
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.action.SAVE", null,
                this, Audio603662_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603662_playlist.json");
        Audio603662_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     * @param maxAge How recent the file has to be, in milliseconds. Pass zero to ignore
     *      the age of the file.
     */
    private void loadPlaylistFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver, which expands the resource arrays when nothing was loaded. A
        // maxAge of 86400000 ms is 24 hours.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.action.LOAD", null,
                this, Audio603662_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603662_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Hands the manager an empty playlist template with key, modes and owner class through the
     * shared slot, plus the four resource array ids to fill it from, and asks it to save after
     * expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio603662_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the playlist built directly in onCreate, so both ways of building carry one
        // key.
        expander.key = "Audio603662/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603662_PlaylistManager.setSharedPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603662_track_files);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603662_track_titles);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603662_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603662_track_types);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                "Audio603662_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll position
     * and then serves any pending autoplay. Playing starts only when the service is stopped, or
     * paused on another playlist, so a paused track of this list is never replaced.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio603662));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Both objects are needed; when the service is not bound yet, playerConnection serves the
        // pending autoplay instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so a launch request is acted on at most
                // once.
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else {
                // Without an explicit track or a pending request, a refresh never starts playback.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads listIndex from this activity's private preferences; 0 when nothing was saved, which
     * scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's player state and current
     * index; -1 means no row is fully visible, for example an empty list, and is stored as 0.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * activity preferences used for the scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when the key is missing; Enum.valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Falls back to SEQUENTIAL when the key is missing, with the same valueOf rule as the repeat
     * mode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Both icons follow the effective modes, so they reflect saved preferences rather than only
     * the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * When no service is bound or it plays another playlist, every control is reset to an idle
     * state. Otherwise the seek bar gets the track duration as maximum and the current position,
     * both times are written, a once-a-second progress loop starts while playing, a seek listener
     * is installed and the play and pause buttons are set.
     */
    private void updatePlaybackControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingIfAny();

                // Rows are rebound so the adapter redraws them against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text is written only when the title view was dropped or shows
                // nothing or the no_track placeholder, so a title set by a broadcast is kept;
                // playTrack nulls the view to force this rewrite.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int v = audioService.getPosition();
                String timeS;
                // A position of -1 means the service has none, shown as 0:00; duration uses the
                // same rule below.
                if (v != -1) {
                    seekBar.setProgress(v);
                    timeS = TimeFormatter.format(v);
                } else {
                    seekBar.setProgress(0);
                    timeS = "0:00";
                }

                setCurrentTimeText(timeS);

                v = audioService.getDuration();
                if (v != -1) {
                    timeS = TimeFormatter.format(v);
                } else {
                    timeS = "0:00";
                }

                setTotalTimeText(timeS);

                // Starts the progress loop; progressUpdater posts itself again every 1000 ms while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, such as the progress loop, is ignored so it does not
                    // seek back into the player.
                    if (!fromUser) {
                        return;
                    }

                    if (audioService != null) {
                        // Seeking reaches the player only while this playlist is the service's;
                        // the time label follows the thumb either way.
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }

                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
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
    }

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the plain icon in the accent color, because the final filter at the
     * end uses c for every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int c;
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    c = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(c);
                    c = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = secondaryColor;
                    break;
            }
            // SRC_IN tints only the icon's opaque pixels with c.
            repeatIndicator.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The gate used by the controls and the service receiver: true only when both objects exist
     * and the service holds this same playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)"; with only an album "Live" it gives "Song (Live)". For remote items the URI
     * follows after a space. With no title the URI alone is used. With neither the label is empty
     * and is not wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With artist, album and year the result is "Song (Band, Live, 1999)"; only the
                // present parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // For a remote item the URI follows the title after one space.
                if (item.hasUrl()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Clears the task state at once and posts the dialog work to the main thread, since the
     * callback can arrive from a task. Null metadata or the TrackMetadata.empty() instance,
     * compared by identity, gives only the item title; otherwise the stream's song title follows a
     * blank line and five lines of statistics are built. Artist, album and year are always cleared
     * on this path.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String infoMessage;
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        infoMessage = "";
                    } else {
                        String NL = System.getProperty("line.separator");

                        // Example: item "Radio" and song "Hit" give a title of "Radio", an empty
                        // line and "Hit".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than zero counts as online.
                        infoMessage =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + NL +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + NL +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = infoMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, whatever the metadata says.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata is not fetched again while it is the last
                    // one; a stream that gave metadata is fetched again next time.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent color; SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or outside taps, which press neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog dlg = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dlg.show();
    }

    /**
     * Exactly one of the two buttons is visible; a playing state only shows the pause button while
     * this playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean buttonsPlaying = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the last stream that gave no metadata; a null URI never
     * starts a fetch.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastHtml));
    }

    /**
     * Stores the request first so a permission callback can finish it later. With storage
     * permission already granted, type 1, 2 or 3 maps to the RingtoneManager ringtone,
     * notification or alarm type and the pending values are cleared; any other type only clears
     * them.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Only the storage permission is checked here; callers check write-settings first through
        // canWriteSettings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first; the permission is requested
                // once the user accepts it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio603662.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            int audioType;
            switch (type) {
                case 1:
                    audioType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, audioType);
                    break;

                case 2:
                    audioType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, audioType);
                    break;

                case 3:
                    audioType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, audioType);
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package;
     * onActivityResult then retries setRingtoneWithPermission with the stored type and index.
     * Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        // No permission for this, so launch the permission activity
        // but first keep track of the type of ringtone we are trying to set up
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up only once and skips the update if the layout has no such view.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A value of -1 means no explicit color: the accent is then taken from the text color of the
     * toolbar theme, and stays as it was if the theme attribute is missing. The secondary color
     * starts as the accent and, with a toolbar theme, becomes that theme's secondary text color
     * for the accent; then the controls are tinted.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context t = ThemeUtils.wrapTheme(this, themeId);
                colorPrimary = ThemeUtils.getTextColor(t);
                accentColor = colorPrimary;
            }
        } else {
            accentColor = colorPrimary;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context t = ThemeUtils.wrapTheme(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(t, accentColor);
        }

        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the plain secondary tint here; updateModeIcons recolors them by mode
        // afterwards.
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Each failed check shows its own long toast: external storage mounted, a playlist, a valid
     * index, not a live stream, and a phone for the ringtone type. On success SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back with a RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on a device without telephony;
                        // the ringtone type needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also looks up the seek bar if onStop dropped it, so the reset works after a restart.
     */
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
     * Selects the position in the local playlist, then looks the item up in the adapter; with no
     * item or no service it stops there, leaving only the selection moved. Otherwise the whole
     * playlist goes to the service and a play intent carries the index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);

        // Starting the service as well as binding it keeps it running after onStop unbinds.
        startService(playIntent);
        trackTitleView = null;
        // When not bound yet, binding with the play intent lets onServiceConnected refresh the
        // controls; when bound, they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackControls();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later checks and the saved state
     * see the latest title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, and the shown callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringRid = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String ringtoneTypeName = getString(stringRid);
        return ringtoneTypeName;
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * MEDIA_MOUNTED is the state in which external storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the loaded list to playlist before calling, so playlist and newPlaylist
        // are the same object here. With no service playlist the new one is handed over directly;
        // with one, it is handed over only if isIdentical holds or isSamePlaylist matches.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while its item there is still the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by URI; when neither finds it the index is -1 and is not
                    // applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state so rows show the right
                // playback status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each entry uses its group id as the action, 6 for details, 1 ringtone, 2 notification, 3
     * alarm and 4 share, and the row position as item id, which onContextItemSelected reads back.
     * An invalid position adds nothing, and the details entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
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

    /*=========================================================================*
     * Toolbar
     *=========================================================================*/

    @Override
    protected final void applyColors(int backgroundColor, int colorPrimary) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(colorPrimary);
    }

    /**
     * Negative positions, such as -1 for no position, are ignored; a real tap plays that row and
     * logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getString(R.string.Audio603662_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603662");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio603662_activity_title);
    }

    /*=========================================================================*
     * Content Ads
     *=========================================================================*/

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");
    }

    /*=========================================================================*
     * Set content
     *=========================================================================*/

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /*=========================================================================*
     * Update ads
     *=========================================================================*/

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted write-settings permission resumes the stored
        // ringtone request if both pending values are set; a refusal drops it. Every result still
        // reaches super.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts the current index, 0 without a
     * playlist. Next and previous act through the service while it plays this playlist, otherwise
     * they only move the local selection and redraw. Shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int playerType = 0;
                int v = 0;
                if (playlist != null) {
                    v = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", v);
                // Player type 0 is sent, the same value the bind intent in onStart carries.
                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", playerType);
                startService(playIntent);

                buildEventName();
                getString(R.string.Audio603662_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603662");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent actionIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent actionIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                Intent actionIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (id == R.id.indicator_shuffle) {
                String toastMessage = "";

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }

            } else if (id == R.id.indicator_repeat) {
                String toastMessage = "";
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastMessage);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastMessage);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position; an item id of -1 or
     * an unknown group goes to super. The ringtone groups 1 to 3 first need write-settings,
     * through the settings screen on API 23 and above, and then the storage permission. Returns
     * true whenever the entry was handled here, even if it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean callSuperHandler = false;
        boolean trackPlayed = false;

        Intent actionIntent = null;

        String toastMessage = null;
        int id = menuItem.getItemId();
        if (id != -1) {
            /* The group id selects the action, the item id is the track position */
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                toastMessage = buildTrackLabel(item);
                                // An empty label, when the item has neither title nor URI, falls
                                // back to text built from currentTrackIndex.
                                if (toastMessage.length() == 0) {
                                    toastMessage = getString(R.string.listening_to,
                                            NowPlayingFormatter.format(this, currentTrackIndex));
                                }

                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, toastMessage);
                            } else {
                                toastMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }

                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS,
                            // which reads this field.
                            pendingTrack = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Download-and-play: a play intent carrying the track index, playlist id,
                        // manager action prefix, title and a PendingIntent that reloads the saved
                        // playlist is wrapped into autoplayIntent. The cache service fires it
                        // after the download, either by a direct call or through a DOWNLOAD intent
                        // when not bound.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio603662_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603662_PlaylistManager.createLoadIntent(this,
                                    "Audio603662_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next().
                            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
                                } else {
                                    actionIntent = new Intent(
                                            "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                                    actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(actionIntent);
                                }
                                trackPlayed = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Items that cannot be downloaded, and live streams, are skipped.
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(item.uri);
                        } else {
                            actionIntent = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                            actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);
                    trackPlayed = true;
                    break;

                case 16:
                    // Pausing only applies when the row is the current track of the playlist the
                    // service is playing; the stop entry below uses the same rule.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        // For the playing track the player seeks to 0 and its cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                actionIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", item.uri);
                                startService(actionIntent);
                            }
                        }
                    }
                    break;

                default:
                    callSuperHandler = true;
                    break;
            }
        } else {
            callSuperHandler = true;
        }

        // Logs one Play event for any entry that started or queued playback.
        if (trackPlayed) {
            buildEventName();
            getString(R.string.Audio603662_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603662");
        }

        if (callSuperHandler) {
            return super.onContextItemSelected(menuItem);
        } else {
            return true;
        }
    }

    /**
     * Inflates the controls through the ViewStub, wires the buttons and list, and restores the
     * saved fields. If the manager is not busy loading, an expandable list is loaded from its file
     * and any other list is built from the resource arrays at once. While the manager is loading,
     * its broadcast will deliver the list, so only the flags are set on a fresh start and the
     * spinner is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603662_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            musicControlsView.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip measuring itself
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean newTrackInfoFetchPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means a details fetch was under way, and it is resumed when
            // the progress dialog is prepared again.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            newTrackInfoFetchPending = pendingTrack != null;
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
        }

        Intent intent = getIntent();
        // The track is read on a fresh start only, so a recreated screen does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;// Whether to start playing when the service is bound
        if (!Audio603662_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio603662_track_types,
                            R.array.Audio603662_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 accepts a saved file of any age, which is used when the details
                // dialog or a fetch has to survive recreation; otherwise the file must be under
                // 86400000 ms, 24 hours, old.
                long maxAge = 0;
                if (!showingTrackInfo && !newTrackInfoFetchPending) {
                    maxAge = 86400000L;
                }

                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603662/playlist_14";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio603662_track_files,
                        R.array.Audio603662_track_titles,
                        R.array.Audio603662_track_descriptions,
                        R.array.Audio603662_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio603662_track_types,
                                R.array.Audio603662_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603662_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        /* Check theme */
        applyThemeColors(-1);
    }

    /**
     * Dialogs built here are cached by the activity until removeDialog, while onPrepareDialog runs
     * on every showDialog. The details view is kept in trackInfoView for onPrepareDialog to fill,
     * and cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog rc = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                rc = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // When no task is running, as after a failed asset open, cancelling
                        // changes nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                rc = progressDialog;
                break;

            default:
                rc = super.onCreateDialog(dialogId);
                break;
        }

        return rc;
    }

    /**
     * The share item is pinned to the action bar or removed, and the refresh item is kept only
     * when needRefreshAction is set, replaying a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Playback keeps running, since only the reference to the service is dropped here; unbinding
     * is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null)//Make sure nothing in last session continues
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before the list is expanded again and logs a Refresh
     * event. The repeat entries need a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio603662_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603662");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String currentTrackLabel = "";
                Playlist p = playlist;
                // With a prepared service the share text is the listening_to text for the
                // now-playing name, then a space and the URI for a remote track; without one, the
                // label of the playlist's current item is used, and an empty result falls back to
                // text built from currentTrackIndex.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        currentTrackLabel = getString(R.string.listening_to, name);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (currentTrackLabel.length() > 0) {
                            currentTrackLabel = currentTrackLabel + " ";
                        }

                        currentTrackLabel = currentTrackLabel + trackItem.uri;
                    }
                } else if (p != null && p.getCurrentIndex() != -1) {
                    currentTrackLabel = buildTrackLabel(p.getCurrentItem());
                }

                if (currentTrackLabel.length() == 0) {
                    currentTrackLabel = getString(R.string.listening_to,
                            NowPlayingFormatter.format(this, currentTrackIndex));
                }

                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, currentTrackLabel);
                startActivity(actionIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, and restoreListScroll
     * reads it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For the details dialog, each section (heading, divider line and text) is shown only when its
     * value is non-empty, and an empty title shows track_has_no_title. For the progress dialog,
     * the fetch for pendingTrack is started: stream metadata for a live stream, tags from an asset
     * descriptor or from a file otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        String txt = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(txt);
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that last gave no metadata is not fetched again and gets the
                        // empty-metadata dialog at once.
                        if (hasNewHtml(item.uri)) {
                            pendingTrack = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new StreamInfoListener(item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                        break;
                    }

                    pendingTrack = item;
                    FileInfoListener listener = new FileInfoListener(item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String folder;
                            String url = item.uri;

                            // A non-empty folder is prefixed: folder "music" and URI "a.mp3" open
                            // asset "music/a.mp3".
                            folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});

                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Before each display, checks the shuffle and repeat submenu entries that match the effective
     * modes; a mode other than the ones listed leaves the default entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int idSubItem = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idSubItem = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(idSubItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode =
                        getRepeatMode();
                int idSubItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        idSubItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idSubItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(idSubItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; a grant finishes
     * the stored request through setAsRingtone, and a refusal is silent. The pending values are
     * cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable list: an EXPANDED status expands again, and a SAVED status reloads a
     * file under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603662_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view and saved only while the details dialog
     * shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Binds AudioService with the START action once, binds the cache service, and registers
     * receivers for player state, ringtone results and playlist-manager replies. The last line
     * updates the controls right away with whatever service reference is held; onServiceConnected
     * runs it again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent playIntent = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the three receivers, drops cached views and hides the
     * spinner. The player is unbound even while a bind is only in flight, so the pending
     * connection is released.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio603662_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect the service comes from the binder's reference and the controls are refreshed,
     * with the paused blink started for this playlist. If the service holds a non-empty playlist
     * that is the same list, that object is adopted so both work on one list; if it holds none or
     * an empty one, this playlist is handed over. A pending autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();

            if (audioService != null && isCurrentPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service switches to its shared cache file and merges this screen's own cache file
     * into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio603662_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /* Toggles the visibility of the current time while playback is paused */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility; starting from blinkVisible false, the first tick
            // hides the time and the next shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position once a second and posts itself again only while playing, so the
     * loop ends when playback stops or onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int v = audioService.getPosition();
                String timeS;
                if (v != -1) {
                    seekBar.setProgress(v);
                    timeS = TimeFormatter.format(v);
                } else {
                    seekBar.setProgress(v);
                    timeS = "0:00";
                }

                setCurrentTimeText(timeS);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Receives the metadata of a live stream and shows it */
    final class StreamInfoListener implements MetadataFetchTask.LoadCallback {
        private final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(TrackMetadata metadata) {
            showTrackInfoDialog(item, metadata);
        }
    }

    /* Receives the tags read from a track file and shows them */
    final class FileInfoListener implements TrackInfoListener {
        private final AudioItem item;

        FileInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            infoTask = null;
            pendingTrack = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);

                        if (info != null) {
                            trackInfoTitle = info.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * On PLAYLIST_LOADED, isSamePlaylist is worked out before the field is replaced, so it
     * compares the service's list with the old one, and a service without a list counts as same.
     * The loaded list gets the effective modes, is synced with the service, shown, saved back to
     * the file and handed to the service when matched. NOT_LOADED starts an expansion, EXPANDED is
     * handled like LOADED without saving, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isSamePlaylist;
            if ("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist loaded = Audio603662_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIcons();
                    savePlaylistToFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist loaded = Audio603662_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.Audio603662.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException when the status text names no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED updates
     * buttons, title, progress and blinking per state and redraws the rows; POSITION_CHANGED moves
     * the seek bar; an empty now-playing text becomes no_track, and a real one is cleared while
     * stopped; ERROR puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(statusString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button shows as soon as a track starts preparing, before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        stopBlinkingIfAny();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinkingIfAny();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full update restarts the progress loop for the newly playing track.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingIfAny();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int v = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(v);
                        setCurrentTimeText(TimeFormatter.format(v));
                    }

                } else {
                    if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String value =
                                intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");

                        if (value != null && value.length() != 0) {
                            /* Make sure we don't display an invalid track title
                             * if we have stopped
                             */
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    value = "";
                                }
                            }
                        } else {
                            value = getString(R.string.no_track);
                        }

                        setTrackTitle(value);
                    } else {
                        if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                                String value = intent.getStringExtra(
                                        "com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");

                                if (value != null) {
                                    setTrackTitle(value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* This class synchronizes the service's cache/player with the UI
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio603662 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled =
                        CacheSettings.isCacheEnabled();
                boolean downloadEnabled =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = null;
                    if (isSamePlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder used when the service plays another list; isPlayerItem is
                        // acted on only together with isSamePlaylist.
                        playerItem = AudioItem.empty();
                    }

                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String sourceUri = item.uri;
                        boolean isPlayerItem =
                                item.isSameAs(playerItem);
                        if (activity.audioCacheService.hasItem(sourceUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                            if (cacheItem.cached) {
                                /* Is the file still in the cache? */
                                boolean cacheFileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName))).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(sourceUri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                /* Is the file still in the cache? */
                                boolean cacheFileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName))).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(sourceUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.NONE);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(item.uri);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isPlayerItem) {
                                        activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }

                        /* Synchronize player with cache (playback status and position) */
                        if (isSamePlaylist && isPlayerItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(sourceUri,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            needsRefresh = true;
                        }
                    }
                } else {
                    // Without a player only the file checks run; items needing no change are
                    // skipped with continue so they do not trigger a redraw.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String sourceUri = item.uri;
                        if (activity.audioCacheService.hasItem(sourceUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                            if (cacheItem.cached) {
                                /* Is the file still in the cache? */
                                boolean cacheFileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName))).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(sourceUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                /* Is the file still in the cache? */
                                boolean cacheFileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName))).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(sourceUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            needsRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the background work, redrawing rows only when
            // something changed and the task was not cancelled.
            boolean needsRefresh = ((Boolean) result).booleanValue();

            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
