/*
 * Shows a fixed list of audio tracks with a control bar (play, pause, previous, next, seek bar,
 * shuffle and repeat) and per-track actions: track info, share, download, cache reset and removal,
 * and use as ringtone, notification or alarm sound. Playback runs in a bound AudioService and
 * cache records live in a bound AudioCacheService, while the list is loaded, expanded and saved by
 * Audio603710_PlaylistManager, which hands the list back through a static holder and announces
 * results by local broadcasts. onStart binds both services and registers three local receivers,
 * and onStop saves the list, unbinds and unregisters them. When the player connects, the activity
 * either adopts the service's list instance or hands its own over, so both can share one object
 * and its current index. The playlist field, the pending permission request code and track index,
 * and the trackInfo fields are shared state: callbacks, dialogs and the saved-state bundle all
 * read and write them.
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so every tap on a control or a row is routed back into this class.
 */
public class Audio603710 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the expander key both when onCreate builds the list straight from resources and when
     * expandPlaylist asks the manager to expand it, so both paths give the list the same key.
     */
    private static final String PLAYLIST_NAME = "Audio603710/playlist_25";
    private static final String AUDIO_EVENT_CATEGORY = "Audio";
    private static boolean sEnabled = true;
    /**
     * Managed-dialog id for the finished track info dialog; onCreateDialog builds it once and
     * onPrepareDialog fills it on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; the metadata fetch itself is
     * started from onPrepareDialog, so showing this dialog is what triggers the load.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the playlist manager as the maximum age of a
     * saved playlist file.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so every instance of this screen consults the same ad policy object.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Request codes 1, 2 and 3 go to requestStoragePermission for ringtone, notification and
     * alarm; onRequestPermissionsResult matches them as this constant plus 0, 1 and 2.
     */
    private static final int STORAGE_PERMISSION_CODE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue the
     * ringtone chain.
     */
    private static final int SETTINGS_PERMISSION_CODE = 50;

    /**
     * Last non-white primary color passed to applyColors, used as the control bar background.
     */
    private int musicControlsColor;
    /**
     * Text last given to setTrackTitle; it is kept even when the title view is not found, saved as
     * "StatusText" and compared against the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind; isPlayingThisPlaylist is the usual check before
     * trusting it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService call in onStart, not only from the connect callback, so
     * onStop unbinds a cache connection that was requested but never connected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it stops iterating over the list
     * once the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved on rotation and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated screen can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata, asset or file info task; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page yielded no metadata; volatile because the
     * fetch callback may write it on a thread other than the one that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it switches on
     * the load, save, refresh and restart paths that the directly built list does not use.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and a list are available; both places
     * that act on it clear it so it plays at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when needRefreshAction holds; null
     * while the menu is not built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner, set when a refresh starts before the menu item
     * exists; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter; after a connect it can be the very instance the service plays, so
     * index changes made by either side are seen by both.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingFormatter as a fallback share text source when no item text can be
     * built.
     */
    int currentTrackIndex = -1;
    /**
     * Request code waiting on a permission step, or -1 when none; the permission dialogs and
     * callbacks reset it to -1 on every exit path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast so a quick series of messages updates a single toast instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * White with alpha 0xDF (about 87% opaque) until applyThemeColors replaces it; primary tints
     * play, pause, previous, next, title and times, secondary tints inactive shuffle and repeat.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected, serviceBinding as soon as bindService is called;
     * onStop unbinds when either holds, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags gating the context menu entries and the share action; nothing in this class changes
     * them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posts from
     * background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes precedence
     * over autoPlayPending and is cleared after it is acted on.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Refreshes the control bar first, restarts the blinker when this list is paused in the
        // service, then reconciles the two lists before starting any pending auto-play, since
        // playTrack needs the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read; the null checks that
            // follow cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinker if paused
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure service has the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty and the same playlist replaces ours, so the
                // adapter and the service work on one instance; startPosition 0 and autoplay off
                // keep the service from resuming on its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Swap in service's if they match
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
                    // Send ours to it if it doesn't have one
                    audioService.setPlaylist(playlist);
                    // Our list is handed over only when the service has none or an empty one; a
                    // different non-empty list in the service is left alone.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic first-track request; for
                // example autoPlayTrack 3 plays index 3 and clears both, so the track is not
                // played again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from getShuffleMode and getRepeatMode, which read the stored preferences
            // first, so they show the saved modes rather than those of whichever list was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, which is why callers
            // combine it with isPlayingThisPlaylist.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache service to the shared audio_cache.dat and then calls
            // mergeAndDeleteCache with this screen's own cache file name, in that order so entries
            // are merged into the file just made current.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the connection.
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips visibility: when blinkVisible is true the view is shown and the flag
        // becomes false, so the next tick hides it; the time text itself is not changed.
        @Override
        public final void run() {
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
     * Reads the service position once and reposts itself one second later only while the service
     * is still playing, so the loop ends by itself on pause or stop; updateControls is what starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            String formatted;
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // label shows 0:00 instead of a formatted time.
                    if ((position = audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    } else {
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
     * If the refresh item exists the spinner layout replaces its icon now; otherwise the request
     * is remembered in refreshProgressVisible and carried out by onCreateOptionsMenu once the item
     * is created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressVisible = false;
        } else {
            // Start the progress once the refresh item exists
            refreshProgressVisible = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon, and clearing the flag drops any spinner
     * request still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressVisible = false;
    }

    /**
     * Brings the control bar in line with the service: enabled and synchronised when the service
     * is playing this list, otherwise reset to an idle "no track" state.
     */
    private void updateControls() {
        // Looked up again on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar follows the service only when it holds this screen's list; a service busy
            // with another list leaves the bar idle.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Until the player is prepared, duration and position are not read and the bar
                // just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached,
                    // nothing was shown yet, or the no_track text is shown; playTrack clears the
                    // cached view to force this, while an error message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; only user drags seek, and only when
                // this list is the service's, although the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The service's playing state chooses play or pause, filtered again by
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, 0:00 times, no_track title, blinker stopped with the
                // time left visible, and a row redraw so play markers in the list are cleared.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list must be placed in the manager's static
     * holder before the SAVE service start reads it.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.action.SAVE", null, this, Audio603710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603710_playlist.json");
        Audio603710_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and forces the time view visible, so a blink stopped in its hidden phase
     * does not leave the time blank.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the title with whichever of artist, album and year are set. For example, "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". A stream appends a space and its url.
     * With no title, the url alone is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item or one with neither title nor uri yields an empty string
        // rather than a wrapped one.
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parenthesised part lists only present fields, separated by ", "; album "B"
                // alone gives "Song (B)", album "B" with year "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                // The title is non-empty in this branch, so the separating space is always added
                // before the uri.
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemText = itemTitle + item.uri;
                } else {
                    itemText = itemTitle;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        // The empty case is returned bare so callers can test length 0 and fall back to another
        // share text.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * Asks the manager to read the saved JSON list, bounded by maxAgeMillis; the outcome arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers by
     * expanding the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.action.LOAD", null, this, Audio603710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603710_playlist.json");
        // onCreate passes one day, or 0 when a track info dialog is showing or pending.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from a fetch callback off the UI thread, so only the task bookkeeping is done
     * here and all dialog and field work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first marks the fetch as finished, so onSaveInstanceState no longer
        // stores the item for a refetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata that is null or the TrackMetadata.empty() instance (compared by
                    // identity) gives just the item title and no stream status section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed after a blank line, for
                        // example "Station", a line break, a blank line, then "Current Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; the remaining lines use
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        int statusId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so these are blanked to hide their
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary color, SHUFFLE keeps the current
     * drawable in the primary color; any other value resets the drawable and tint and returns
     * before the shared tint step.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our list, to the service's list and to the stored preference, then
     * shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders our list at once.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when we have no list or its order differs from
            // ours, so an order just produced for ours is not replaced by a second random one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // Stored by enum name under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf, and
        // commit writes it synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Callers from the options menu pass null, so menu changes update the icon silently while
        // button taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable in
     * primary, ALL_TRACKS the repeat drawable in primary; any other value resets to the plain
     * drawable and secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int toolbarPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(toolbarPrimary);
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and our list, updates the icon, stores it under REPEAT_MODE
     * and shows an optional toast; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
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
     * Both buttons share one listener, which tells them apart by its which argument; back or
     * outside dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the service resolves
     * the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the last stream whose status page failed, which lets the
     * info flow skip refetching that one stream.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final permission step of the ringtone chain: records the pending request, then either asks
     * for storage access or, if already granted, acts at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The pending request code doubles as the permission request code, so
        // onRequestPermissionsResult can map the answer back to the action.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests a rationale, the request is made only after the user
            // accepts the explanation; declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio603710.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            // Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, the values of
            // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; for example the
            // alarm entry sends code 3 and ends in setAsRingtone(index, 4).
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text and then reused, so each message replaces the
            // previous one in the same toast.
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
     * Explains why system-settings access is needed and, on OK, opens the per-app write-settings
     * screen; onActivityResult picks the chain up again with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // From API 23 write-settings access is granted in system settings rather
                        // than by a runtime dialog, hence this screen and the result code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and caches it; a missing view turns the call into a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Works out primary and secondary colors and tints the control bar views with them.
     */
    private void applyThemeColors(int color) {
        int toolbarBackground;
        int toolbarForeground;

        // Opaque white means "use the theme default": primary becomes the toolbar theme's text
        // color, and if the theme has no toolbar style primary keeps its earlier value.
        if (color == 0xffffffff) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                Context toolbarCtx = ThemeUtils.wrapTheme(this, toolbarId);
                toolbarForeground = ThemeUtils.getTextColor(toolbarCtx);
                primaryColor = toolbarForeground;
            }
        } else {
            primaryColor = color;
        }
        // Secondary starts equal to primary and is replaced by the toolbar theme's secondary text
        // color, derived from primary, when that theme exists.
        secondaryColor = primaryColor;

        toolbarBackground = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarBackground != 0) {
            Context toolbarCtx = ThemeUtils.wrapTheme(this, toolbarBackground);
            int contrastColor = ThemeUtils.getSecondaryTextColor(toolbarCtx, primaryColor);
            secondaryColor = contrastColor;
        }

        // Music controls
        ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, title, current time, previous, next and total time get the primary color.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // later recolor them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid, the item is not
     * a live stream and, for a ringtone, that the device has telephony; the first failing check
     * shows a toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams have no file to install, so they are refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1, ringtone, needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is done by SetRingtoneService with the item, the list folder and
                    // the type; its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; the blinker toggles the same cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts the given track in the service, making it current in our list and binding to the
     * service if needed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is fetched through the adapter, so with no adapter or no service nothing is
        // played, although our current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The service gets our list before the PLAY intent, so the track index in the extra refers
        // to this list.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateControls' title condition true, so the new
            // track's text replaces the old title.
            trackTitleView = null;
            // Without a bound connection, binding with the same PLAY intent is started and
            // controls refresh on connect; with one, they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still captures
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the RingtoneManager type values 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameId);
    }

    @Override
    protected final void applyColors(int primaryColor, int statusBarColor) {
        // Controls bar
        if (primaryColor != 0xffffffff) {
            // A white primary leaves the bar background unchanged; other colors are stored and
            // painted on the music_controls layout.
            musicControlsColor = primaryColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Each menu item's group id encodes the action and its item id the row position, which
     * onContextItemSelected decodes; an invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is listed only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Runs the base ad loading, then puts a banner into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Decided by the shared static policy.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; other rows start
     * playback and log a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getString(R.string.Audio603710_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603710");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603710_activity_title);
    }

    /**
     * Returning from the write-settings screen: with access now granted and a request pending, the
     * chain moves on to the storage step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The single case has no break, but nothing follows it, so control simply leaves the
            // switch.
            case SETTINGS_PERMISSION_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by sending intents to the service or, when the service is on
     * another list, by moving only our list's position.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service and starts the current track, or index 0 with no
            // list; it is ignored until the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getString(R.string.Audio603710_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603710");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this list; otherwise
                // just our current index moves and rows redraw, so a later play starts from there.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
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

    /**
     * Decodes the action from the group id and the track index from the item id set in
     * onCreateItemContextMenu; handled groups return true, others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is treated as not from this list and passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            String title;
            switch (groupId) {
                // Ringtone, notification and alarm share one chain: write-settings access first,
                // then storage permission, then setAsRingtone, with request codes 1, 2 and 3.
                case 1:
                    // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // share
                    intent = null;
                    // Share uses the item's now-playing text, or, when that is empty, the
                    // formatter's text for currentTrackIndex wrapped in listening_to.
                    if (shareContextMenuEnabled) {
                        String shareData;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText;
                                shareData = buildNowPlayingText(audioItem);
                                if (shareData.length() == 0) {
                                    title = NowPlayingFormatter.format(this, currentTrackIndex);
                                    shareText = getString(R.string.listening_to, title);
                                } else {
                                    shareText = shareData;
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
                // Download-then-play builds a PendingIntent for AudioService's PLAY action that
                // the cache service fires when the download finishes.
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from RequestCodes keeps this PendingIntent
                            // distinct, since PendingIntents whose intents differ only in extras
                            // are otherwise treated as the same one.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent;

                            Playlist activePlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The play intent carries the track index, player type 0, the list id,
                            // the manager key prefix and, when present, the title.
                            Intent playAction = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            playAction.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                            playAction.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                playAction.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playAction.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603710_PlaylistManager.getKeyPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playAction.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent, with its own request code, lets the service
                            // reload this list from its saved file when the play intent fires.
                            Intent loadIntent = Audio603710_PlaylistManager.createLoadIntent(this, "Audio603710_playlist.json");
                            playAction.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, requestCode, playAction, 0);

                            if (playIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD service intent with the autoplay
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getString(R.string.Audio603710_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603710");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: downloadable, non-stream items only, with autoplay off when sent
                // as an intent and the service defaults when bound.
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadWithDefaults(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is ignored.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and play-from-cache share one path, playTrack.
                case 14:
                    // play
                case 15:
                    // play from cache
                    playTrack(trackIndex);
                    eventName();
                    getString(R.string.Audio603710_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603710");
                    break;
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track, so another row's menu cannot pause what is playing.
                case 16:
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset rewinds the service to 0 when the row is the current track, and clears the
                // stored cache progress whenever the cache service is bound; rows redraw only if
                // something changed.
                case 18:
                    // reset
                    if (audioService != null && playlist != null) {
                        boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean needsRefresh = false;
                        if (matchingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            needsRefresh = true;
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
                    // remove
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Removal goes to the bound cache service, or as a DELETE service
                            // intent when it is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Info only records the item and shows the progress dialog; onPrepareDialog starts
                // the actual fetch.
                case 6:
                    // info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the control bar and list, restores saved state, then gets a playlist by loading or
     * expanding through the manager or by building it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the local receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603710_activity_title);

        // Music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root view.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The list size does not change with its content, so fixed size is set; later code assumes
        // recyclerView is non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state, if any
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was open or a fetch was in progress,
            // and later forces a fresh playlist load with max age 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was cut off by recreation, which also counts as
            // pending info.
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

            // A saved title is shown again straight away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh spinner and menu flags are restored so the menu rebuilt after recreation
            // matches the running refresh.
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The track is read on a fresh start only, so a recreated screen does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending always starts false; only the intent's track index can trigger auto-play
        // here.
        autoPlayPending = false;

        // When the manager is idle, this screen starts the work itself; when it is busy, the
        // result will come by broadcast.
        if (!Audio603710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603710_track_types, R.array.Audio603710_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally one day (86,400,000 ms); 0 when track info is showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // with the stored shuffle and repeat modes. The class name is kept as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that needs no expanding is built here synchronously, so no broadcast
                // round trip is involved.
                expander.key = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio603710_track_files,
                        R.array.Audio603710_track_titles,
                        R.array.Audio603710_track_descriptions,
                        R.array.Audio603710_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // audioService is still null here, since binding starts in onStart, so an
                // auto-play track waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from one isExpandable check, only on a
                // fresh start; after recreation the restored values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603710_track_types, R.array.Audio603710_track_files);
            }

            // An expansion already running restarts the spinner, which is deferred until the menu
            // exists.
            if (Audio603710_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current rotation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // Apply the default colors to the music controls
        applyThemeColors(0xffffffff);
    }

    /**
     * Builds the two managed dialogs; later showDialog calls reuse the cached instances until
     * removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later rotation does
                            // not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // rebuilds it and onPrepareDialog starts a fresh fetch; with no task the dialog
                // simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu, sets up share and refresh, and starts a deferred refresh spinner now
     * that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share action if enabled
        if (shareActionEnabled) {
            // Share is forced into the action bar with the share icon when enabled, and removed
            // when not.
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

        boolean superResult;

        // The refresh item exists only for expandable lists; otherwise it is removed and the
        // reference cleared so the spinner methods skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result of the superclass's createOptionsMenu decides whether the menu is shown.
        superResult = super.createOptionsMenu(inflater, menu);
        return superResult;
    }

    /**
     * Cancels any running info task, drops the pending item, stops the blinker and releases the
     * service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items, including the shuffle ones, which still change the mode, fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat options are handled only when a list exists; otherwise the superclass sees
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            // Stop is sent to the service when it is connected, and the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position, reruns expansion through the manager and logs a
            // refresh event.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio603710_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603710");
                handled = true;
                break;
            // Share text is built from the service's now-playing text and uri, else from our
            // current item, else from the formatter.
            case R.id.share:
                String stateText = "";
                AudioItem currentItem;
                String shareData;
                // A prepared service gives now-playing text wrapped in listening_to, skipping the
                // no_track text, then a space and the item's uri when it has one; for example text
                // "Song" with uri "u" gives the wrapped "Song" followed by " u".
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            stateText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (stateText.length() > 0) {
                            stateText += " ";
                        }
                        stateText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, our list's current item is used, if there is
                    // one.
                    currentItem = playlist.getCurrentItem();
                    stateText = buildNowPlayingText(currentItem);
                }

                // When neither source gave text, the formatter's text for currentTrackIndex is
                // wrapped instead.
                if (stateText.length() == 0) {
                    shareData = NowPlayingFormatter.format(this, currentTrackIndex);
                    stateText = getString(R.string.listening_to, shareData);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stateText);
                startActivity(intent);

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position, player state and current index are saved on every pause so
     * restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Filling is skipped when the dialog is not meant to be visible or its view was never
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one rule: heading,
                // divider and text are shown for a non-empty value and all hidden for an empty
                // one.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's content is laid out;
                        // an immediate scrollTo would act on an unmeasured view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // A progress dialog with no pending item is removed instead of fetching anything.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream status metadata, unless this same uri failed last
                // time, in which case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    boolean newMetadata = isNewBadHtml(audioItem.uri);
                    if (newMetadata) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onLoaded(TrackMetadata result) {
                                // Remember streams whose status page could not be read
                                if (result == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, result);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Files and assets are read by an info task whose callback fills the fields on
                    // the UI thread.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo result) {
                            // A null result falls back to showTrackInfo, which uses the item's own
                            // title and description.
                            if (result == null) {
                                showTrackInfo(audioItem, null);
                                return;
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Every field is blanked first, so values from an earlier
                                    // track never mix with this one; an empty title then shows the
                                    // no-title text.
                                    trackInfoTitle = "";
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    String tmpTitle = result.title;
                                    if (tmpTitle != null && tmpTitle.length() > 0) {
                                        trackInfoTitle = tmpTitle;
                                    }

                                    String tmpAlbum = result.album;
                                    if (tmpAlbum != null && tmpAlbum.length() > 0) {
                                        trackInfoAlbum = tmpAlbum;
                                    }

                                    String tmpArtist = result.artist;
                                    if (tmpArtist != null && tmpArtist.length() > 0) {
                                        trackInfoArtist = tmpArtist;
                                    }

                                    String tmpYear = result.year;
                                    if (tmpYear != null && tmpYear.length() > 0) {
                                        trackInfoYear = tmpYear;
                                    }

                                    String tmpDesc = result.description;
                                    if (tmpDesc != null && tmpDesc.length() > 0) {
                                        trackInfoDescription = tmpDesc;
                                    }

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    // These are cleared after the dialog is shown, marking the
                                    // fetch finished for onSaveInstanceState.
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                }
                            });
                        }
                    };

                    // Assets are opened through the AssetManager, with the list's folder prefixed
                    // when set; for example folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            // A missing asset still ends in a dialog, with the basic item info,
                            // posted to the UI thread.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are passed to the file task by uri.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // The removal is posted so it runs after this prepare call returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the stored shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat Mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // An unknown repeat mode checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch(mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 when the first result is a grant; denial
     * does nothing, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case STORAGE_PERMISSION_CODE + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case STORAGE_PERMISSION_CODE + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, ads are refreshed and the list is reloaded according to the manager's
     * stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603710_PlaylistManager.readStatus(this);
            // EXPANDED reruns expansion; SAVED reloads the file with a one-day maximum age; other
            // statuses trigger nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = ONE_DAY_MILLISECS;
                loadPlaylist(maxAgeMilliSecs);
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
     * Marks that a non-configuration instance is being handed over; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys onCreate restores, so a key renamed in one place must be renamed in the
     * other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in progress; its presence on restore
        // marks the info as pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers once each, and refreshes the
     * control bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind that is still connecting is not requested twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The first bind uses the START action with player type 0; playTrack binds with a PLAY
            // intent only when no binding was made.
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, so cacheBound stays
            // false and onStop does not unbind a connection that never existed.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls them, so one start and stop cycle pairs registration with unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            // LocalBroadcastManager delivers only in-process broadcasts, so these receivers see
            // only intents sent inside this app.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter2.addAction("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter2.addAction("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter2.addAction("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter2.addAction("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter2);
            }
        }

        // At this point the service is usually not yet connected, so the bar is shown idle until
        // onServiceConnected calls this again.
        updateControls();
    }

    /**
     * Saves the list, cancels background work, unbinds both services, unregisters the receivers
     * and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio603710_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An unbind is needed even for a bind that never connected, because a BIND_AUTO_CREATE
        // binding stays registered until unbindService is called.
        if (serviceBound || serviceBinding) {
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

        // Cleared so the next onStart and updateControls look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lowercases the category and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return (AUDIO_EVENT_CATEGORY.toLowerCase() + "_event");
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards; the
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603710_PlaylistManager.class);
        // A skeleton list carrying the key, expand mode, stored modes and owner class is put in
        // the manager's static holder before the service starts, since the intent itself carries
        // only resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603710_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603710_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603710_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603710_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603710_track_types);

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603710_playlist.json");
        // With save-after-expanding set, the manager writes the file itself, which is why the
        // EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    /**
     * Points the adapter at the current list, restores the scroll position, and may start
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // Not ready yet
            return;
        }
        // The adapter is created on first use and afterwards only given the new list, which keeps
        // the same RecyclerView adapter.
        if (recyclerView.getAdapter() == null) {
            // First time
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603710);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set list position to last selected
        restoreListPosition();

        // Needs a connected service; before connection, onServiceConnected handles auto-play
        // instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different list; a paused instance of this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when the guard prevented playing, so it is tried
                // only once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service, carrying over its current track and player state
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers set playlist to the new list before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing a different playlist keeps it; the early return skips
                    // setPlaylist entirely.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched in the new list by item, then by uri,
                    // and -1 results if neither matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list records whether it is
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Holds the shuffle and repeat mode keys under a fixed preferences name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, falling back to the list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // loadRepeatMode returns null only when no preferences object comes back; a missing key
        // already yields OFF, so the fallbacks apply only in that case.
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

    /**
     * Same precedence as getRepeatMode: stored mode, then list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Reads the activity's private preferences and scrolls to the saved row, or row 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the list's player state and current index when a
     * list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, for example with an empty
            // list, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only with a connected service whose list is the same playlist as ours; it gates the
     * seek bar, transport buttons and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so it is reported as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, means it has none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return mounted;
    }


    /**
     * Runs in the background to reconcile cache records with the files on disk and with the
     * player's state, returning whether any record changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603710 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Clean up cache database and files
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepDownloads controls whether cached files are kept on record; downloadNext
                // controls whether queued items start downloading.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean downloadNext = CacheSettings.isAutoDownloadEnabled();

                // With a service, each item is also checked against what is playing; without one
                // only file and flag reconciliation runs.
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem can be true only when the service holds this list.
                    AudioItem current = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each pass, so cancelling from onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentItem = item.isSameAs(current);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An item flagged as cached loses the flag when downloads are off or
                            // its file is gone.
                            if (cacheItem.cached) {
                                if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when auto-download is on and the item
                            // is a downloadable non-stream; rows marked PLAYING or STREAMING that
                            // are not the current track go back to STOPPED.
                            if (downloadNext && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download item if needed
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !currentItem)) {
                                // Set items that are not playing back to stopped
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update state for current playing/paused item
                        if (playlistActive && currentItem) {
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; other states leave its record unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and downloaded-state rules run; rows
                    // that need no change are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground decides the redraw; a cancelled task never touches the
         * rows.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Reacts to playlist manager broadcasts by swapping in the loaded or expanded list, falling
     * back to expansion when loading failed, and stopping the spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or plays
                // the previous version of ours, and then the service follows the new list.
                boolean matchesPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's static holder, not from the intent.
                Playlist managerPlaylist = Audio603710_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Stored modes override those saved with the list, so the user's latest choice
                    // wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving straight back writes the list with the applied modes.
                    saveCurrentPlaylist();
                    if (matchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // The blinker restarts when the service is paused on this list, as it does on
                    // connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinker if paused
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // fall back to expanding
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save, since the manager
                // already saves after expanding.
                boolean matchesPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio603710_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.Audio603710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from player broadcasts; every broadcast is ignored unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and valueOf turns it back into the constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets time and position, so
                    // the bar reacts before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may be null after onStop, so it is looked up again; the title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls resyncs everything and restarts the once-a-second
                        // progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing starts the blinking time; the next Preparing, Stopped or Playing
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play markers match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0; the update is skipped while seekBar is
                // null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, real text is replaced
                // by an empty title unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title is left as it is.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
