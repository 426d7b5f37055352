/*
 * Shows a fixed audio playlist in a RecyclerView with a music control bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Audio603802_PlaylistManager service, which hands the result over through a static setter/getter
 * and reports by local broadcast to PlaylistManagerReceiver. The playlist field and audioService
 * are the shared state: syncServicePlaylist and onServiceConnected keep them in step, and
 * isCurrentPlaylistPlaying gates almost every UI update. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters, so every service-dependent path
 * checks for null. Track info runs as context menu, then progress dialog 3, then a background
 * fetch, then showTrackInfo, then dialog 2; setting a ringtone chains a write-settings step and a
 * storage permission step through pendingRingtoneType and pendingTrackIndex.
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
import android.graphics.PorterDuff;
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
 * The activity is its own click, row click and row context menu listener; refreshList passes this
 * instance as all three when it builds the PlaylistAdapter.
 */
public class Audio603802 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one policy object is shared by every instance of this activity; shouldShowAds
     * asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Set only by applyColors, and only when it is given a controls colour other than -1; it is
     * then used as the background of the music_controls layout.
     */
    private int musicControlsColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the title may be replaced,
     * and it is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Taken from the ServiceBinder in playerConnection. It is null before the first connection and
     * after onDestroy, so each use below is guarded by a null check or by
     * isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    /**
     * True once bindService has succeeded in onStart or the connection has arrived; onStop unbinds
     * only when it is set, so a bind that failed is never unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so its
     * result can no longer refresh the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its child views and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. It is saved
     * across recreation, and in onCreate it makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These five strings are the sections of the info dialog; showTrackInfo fills them, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown, cleared when the
     * fetch finishes or is cancelled, and saved as the "GettingTrackInfo" parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog's description, saved while the dialog shows and reapplied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The background fetch feeding the info dialog; it is cancelled with interruption when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the uri of a live stream whose metadata fetch returned null. isNewHtml compares
     * against it, so a second info request for that same uri skips the fetch and shows the dialog
     * with empty metadata. Saved under "LastBad7Html".
     */
    volatile String lastInfoHtml;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. When true the playlist
     * comes from the manager service, is saved in onStop and is reloaded or re-expanded in
     * onRestart; when false it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshMenuItem is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * loaded through the manager service.
     */
    private boolean needRefresh;
    /**
     * Ringtone request waiting on a permission step: type 1 is ringtone, 2 notification sound and
     * 3 alarm, matching the context menu groups; -1 in either field means nothing is pending. The
     * type also serves as the storage permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created in onCreate with a LinearLayoutManager; playTrack, updateControls and the receivers
     * read its adapter without checking the list itself for null.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so both sides share one object
     * and its current index.
     */
    private Playlist playlist;
    /**
     * The view fields up to totalTimeView are looked up lazily on first use; onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is created on demand and reused, so a quick series of mode changes replaces the
     * visible message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Start-up colours, replaced by applyThemeColors before the controls are tinted; accentColor
     * colours active controls and inactiveColor the shuffle and repeat indicators when off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback and bindRequested as soon as bindService is
     * called; onStart binds only when both are false, and onStop unbinds when either is set so a
     * bind still waiting for its callback is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu items and the share action; each is checked both when
     * the menu is built and when its item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed; the refresh spinner methods act on it only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Started when this playlist is paused in the service and stopped by stopBlinking; each tick
     * runs the runnable below on the BlinkTimer's schedule.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is only found lazily in setCurrentTime, so a tick before the first
            // time update has nothing to toggle.
            if (currentTimeView != null) {
                // Toggles the current time label while playback is paused
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the label and sets the flag to true,
                // the next shows it again, so the label alternates on each tick until stopBlinking
                // forces it visible.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * sets it to false and each place that acts on it clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. Whichever of onServiceConnected
     * or refreshList first sees both a playlist and a service plays it and resets it to -1, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Passed to NowPlayingFormatter.format to build the fallback share text when no now-playing
     * text can be made.
     */
    int lastPosition = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private TrackInfoLoader cacheObserver;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and onPrepareDialog use it to show or remove dialogs from
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Requires the binder to be a ServiceBinder; the reference it yields may still be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons into line with the service as soon as
            // it is reachable.
            updateControls();
            // On reconnecting to a service that is paused on this playlist, the time label resumes
            // blinking as it would after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // A service already holding a non-empty playlist that is the same as ours lends us
                // its instance, so index and state changes are shared. A service with no or an
                // empty playlist receives ours. A service holding a different playlist is left
                // alone, so that playlist keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing the start position and auto-play here means binding never
                        // starts sound by itself; playback only begins through playTrack or the
                        // play button.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes precedence over auto-playing the first one. For example,
                // a launch with AutoPlayTrack 4 plays index 4 and clears both flags, so
                // refreshList will not start anything again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed from the stored modes now that the connection is complete.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference and bindRequested
            // stays set, so onStart will not bind again until onStop has reset both.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder contract as the player connection; the service is used directly
            // afterwards without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is first pointed at the shared "audio_cache.dat" file, and only then is
            // the per-activity cache file passed to mergeAndDeleteCache.
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603802_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any cache observer is dropped together with the connection.
            cacheObserver = null;
        }
    };
    /**
     * Updates the seek bar and time label, then reposts itself after 1000 ms for as long as the
     * service reports playing, so it stops on its own when playback pauses or stops. It runs only
     * while a service and a seek bar exist.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when no position is known; SeekBar clamps a negative
                    // progress to 0, and the label shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio603802.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
     * startProgressWhenReady; otherwise the item's action view is swapped for the progress layout
     * at once.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

    }

    /**
     * Clears any deferred request as well as the spinner, so a menu created later will not start
     * one.
     */
    private void stopRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

    }

    /**
     * Brings all controls in line with the service. The seek bar is looked up again on each call,
     * and nothing is done while the layout has none.
     */
    private void updateControls() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service holding another playlist, the controls return to idle:
            // disabled seek bar, zero times, the no_track title, no blinking, and rows redrawn so
            // no track appears current.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // Duration and position are read only once the service reports prepared; before that
            // the bar is enabled but held at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when nothing specific is shown: the view is not
                // cached yet, no status has been set, or the status is the no_track text.
                // playTrack clears trackTitleView so this branch always runs after starting a
                // track.
                if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition or getDuration means the value is unknown and is shown as
                // 0:00; for example a duration of -1 leaves the total label at 0:00 while the bar
                // still gets -1 as its maximum.
                int pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                this.setCurrentTime(time);
                int total = audioService.getDuration();
                time = total != -1 ? TimeFormatter.format(total) : "0:00";
                this.setTotalTime(time);
                // Starts the once-a-second progress ticker if the service is already playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call. Only changes made by the user
            // act: they seek only while the service still holds this playlist, and otherwise just
            // move the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }

                }
            });
            // Chooses between the play and pause buttons from the service's playing flag.
            this.updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to "Audio603802_playlist.json" through the manager service. The playlist
     * is handed over through the static setter before the service starts, since the intent itself
     * carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.SAVE", null, this, Audio603802_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603802_playlist.json");
        Audio603802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the label visible, so stopping while a tick has hidden it does not leave the time
     * blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, then adds a space and
     * the uri for items with a url. For example title "Song", no album, artist "Band" and year
     * "1999" give "Song (Band, 1999)". An item without a title falls back to its uri alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of album, artist or year is
                // present, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                nowPlayingText = title;
            } else {
                String fileOrUrl = item.uri;
                if (fileOrUrl != null && fileOrUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string. A null item or one with
        // neither title nor uri gives an empty text.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge as its maximum age
     * in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.LOAD", null, this, Audio603802_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603802_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called when a fetch finishes. It clears the task and the pending item at once, then on the
     * main thread replaces progress dialog 3 with info dialog 2, whose contents onPrepareDialog
     * takes from the fields set here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Null metadata and the shared TrackMetadata.empty() instance both give a
                    // title-only dialog with no stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song, for example "Radio", two line separators and
                        // "Now"; without one it is the item title alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + nl + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + nl + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + nl + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top rather than at the last saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    // Moves the service over to the newly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service playlist of null skips
        // the index search, and the new playlist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds the activity's current playlist object, no index search
                // is needed. Otherwise the new playlist is handed over only if it is the same
                // playlist as the service's, so a different playlist playing in the service is
                // never replaced.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is kept when it still points at the item
                    // the service is playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri, giving -1 if it is absent.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // Only a valid index is applied, so for example a lookup result of -1 leaves
                    // the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Copies the service's playback state into the playlist about to be handed over.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after the checks above and when the service had no playlist; the start
            // position is reset so the handover does not seek.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with the accent colour; every other
     * mode restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the activity's playlist and to the service's. The service's list is
     * shuffled only when its order differs from ours, so when both share one instance it is
     * shuffled once, not twice. The mode is then stored under "PLAYLIST_MODE" with a synchronous
     * commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent, while the indicator buttons pass a message and
        // show a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Repeat-one uses its own drawable with the accent tint, repeat-all the plain repeat drawable
     * with the accent tint, and off or any other mode the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, updates the indicator
     * and stores the name under "REPEAT_MODE", which loadRepeatMode reads back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The same listener handles OK and Cancel, so callers tell the two apart by the which
     * argument; dismissing the dialog another way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @SuppressWarnings("ConstantConditions")
    private void updatePlayControls(boolean power) {
        boolean active = power && this.isCurrentPlaylistPlaying();
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null string that differs from lastInfoHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastInfoHtml);
    }

    /**
     * Second step of setting a sound, run once writing system settings is allowed. Without storage
     * permission it either shows a rationale dialog or requests the permission directly, using the
     * type as request code so onRequestPermissionsResult can resume; with permission it maps type
     * 1 to 1, 2 to 2 and 3 to 4 and calls setAsRingtone at once.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is used rather than type because the dialog
                                // may answer after another request has overwritten the pending
                                // values.
                                ActivityCompat.requestPermissions(Audio603802.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio603802.this.pendingRingtoneType = -1;
                        Audio603802.this.pendingTrackIndex = -1;
                    }
                };
                String msg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // For example an alarm request arrives as type 3 and becomes setAsRingtone(track, 4),
            // the value getRingtoneTypeLabel maps to alarm_sound.
            switch (type) {
                case 1:
                    this.setAsRingtone(track, 1);
                    break;
                case 2:
                    this.setAsRingtone(track, 2);
                    break;
                case 3:
                    this.setAsRingtone(track, 4);
            }

            // The request is complete, so the pending values are cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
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
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from the
     * stored pending values; Cancel, other buttons and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                        Audio603802.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio603802.this.pendingRingtoneType = -1;
                Audio603802.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(msg, dialogClickListener, cancelListener);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }

    }

    /**
     * A colour of -1 means the accent is taken from the text colour of the toolbar theme; any
     * other value is used as given. If that theme attribute does not resolve, the accent keeps its
     * previous value. The inactive colour starts equal to the accent and becomes the theme's
     * secondary text colour when the theme resolves.
     */
    private void applyThemeColors(int musicControlsColor) {
        if (musicControlsColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = musicControlsColor;
        }

        this.inactiveColor = this.accentColor;
        int toolbarThemex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemex != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemex), this.accentColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }

        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }

    }

    @SuppressWarnings("ConstantConditions")
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel throws for 3, so this relies on callers passing 1,
                        // 2 or 4, as every caller in this class does.
                        String typeName = this.getRingtoneTypeLabel(type);
                        String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeLabel(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }

    }

    @SuppressWarnings("ConstantConditions")
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
            // Starting the service as well as binding it keeps playback running after onStop
            // unbinds.
            this.startService(playAudioIntent);
            // Dropping the cached title view lets updateControls replace the title with the new
            // track's text.
            trackTitleView = null;
            // A missing connection is requested here; updateControls then runs from
            // onServiceConnected instead of immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playAudioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }

    }

    /**
     * Valid types are 1 ringtone, 2 notification sound and 4 alarm sound; 3 and any other value
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                labelId = R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. The skeleton playlist carries the current modes and owner class but no tracks,
     * unlike the one built in onCreate with addTracks. The result arrives as PLAYLIST_EXPANDED,
     * and the spinner started here runs until then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio603802_PlaylistManager.class);
        String localePrefix = "Audio603802/playlist_64";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = localePrefix;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio603802_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603802_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603802_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603802_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603802_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603802_playlist.json");
        expandIntent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603802);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();
            boolean wasPlaying;
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist. For example with autoPlayTrack 3 and the service paused on this
                    // playlist nothing plays, yet the request is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // Without a request to auto-play the first track there is nothing left to do.
                    if (!autoPlayFirst) {
                        return;
                    }

                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                        this.playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }
        }

    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file that keeps the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when the preferences cannot be
     * opened, since a missing key reads as OFF; the playlist, then the service, then OFF serve as
     * fallbacks only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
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
     * Same order as getRepeatMode: stored preference, which reads SEQUENTIAL when unset, then
     * playlist, service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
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

    @SuppressWarnings("ConstantConditions")
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf requires the stored string to be an exact constant name, which holds for
            // values written by setRepeatMode with mode.name().
            String result = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(result);
        }

        return mode;
    }

    @SuppressWarnings("ConstantConditions")
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same name round trip as loadRepeatMode, against what setShuffleMode stores under
            // "PLAYLIST_MODE".
            String result = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(result);
        }

        return mode;
    }

    @SuppressWarnings("ConstantConditions")
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    @SuppressWarnings("ConstantConditions")
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Despite the name, true whenever the service holds the same playlist as this activity,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check, so writing settings is treated as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // Also decides whether the ringtone item appears in the context menu.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device that reports no
        // radio is excluded.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Compares against the "mounted" state string, which is the value of
        // Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int controlsColor, int accentColor) {
        if (controlsColor != -1) {
            this.musicControlsColor = controlsColor;
            @SuppressWarnings("all") LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices that report telephony.
            if (Audio603802.this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (Audio603802.this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (Audio603802.this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (Audio603802.this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEvent();
            this.getString(R.string.Audio603802_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603802");
        }

    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio603802_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Audio603802.adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from requestWriteSettingsPermission. The outcome is read from
        // canWriteSettings rather than resultCode; if allowed, a still pending request moves on to
        // the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onClick(View view) {
        // Dispatches on the clicked view's id; clicks with no service or no playlist mostly do
        // nothing or show a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service, even if another
                    // playlist was loaded, and resumes at the current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio603802_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603802");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                Intent prevIntent;
                // With the service on this playlist, the service moves to the previous track;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                Intent nextIntent;
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise only the local index moves, with a manual advance reason.
                if (isCurrentPlaylistPlaying()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                // The button toggles between sequential and shuffle, announcing the new mode.
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(shuffleMode, message);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(shuffleMode, message);
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The button cycles off, then one track, then all tracks, then off again, with
                    // a toast naming each new mode.
                    switch (this.getRepeatMode()) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                }
            }
        }

    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        int position = item.getItemId();
        if (position == -1) {
            returnValue = super.onContextItemSelected(item);
        } else {
            boolean match;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Sound items go straight to the storage permission step when writing settings
                    // is allowed; otherwise they first pass through the write-settings screen and
                    // resume in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's now-playing text as plain text, or the listening_to text
                    // built from lastPosition when the item yields no text.
                    if (shareContextEnabled) {
                        intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem audioItemShare = playlist.getItem(position);
                            if (audioItemShare != null) {
                                text = this.getNowPlayingText(audioItemShare);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{NowPlayingFormatter.format(this, lastPosition)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Records the item and shows progress dialog 3; onPrepareDialog then starts
                    // the fetch for it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the item and plays it when done. A play intent with the index,
                // playlist id, manager prefix and title travels inside a PendingIntent, along with
                // a second PendingIntent that reloads the saved playlist; each gets its own
                // RequestCodes.next() code so they do not match and overwrite each other.
                case 11:
                    if (playlist != null) {
                        AudioItem notManaged = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify; anything else
                        // is ignored without a message.
                        if (notManaged != null && notManaged.isDownloadable() && !notManaged.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist activePlaylist = playlist;
                            String awaitItemTitle = notManaged.title;
                            Intent awaitDownloadIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                            awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
                            awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", activePlaylist.id);
                            }

                            awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603802_PlaylistManager.getKeyPrefix());
                            if (awaitItemTitle != null && !awaitItemTitle.isEmpty()) {
                                awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", awaitItemTitle);
                            }

                            intent = Audio603802_PlaylistManager.newLoadIntent(this, "Audio603802_playlist.json");
                            awaitDownloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent awaitDownloadPendingIntent = PendingIntent.getService(this, requestCode, awaitDownloadIntent, 0);
                            if (awaitDownloadPendingIntent != null) {
                                // The bound cache service is called directly; without it the same
                                // request goes through a DOWNLOAD intent with AUTOPLAY true and
                                // the pending play intent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(notManaged.uri, false, true, awaitDownloadPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", notManaged.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", awaitDownloadPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                this.getString(R.string.Audio603802_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603802");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItemDownload = playlist.getItem(position);
                        // Queues a plain download with the service's defaults, or sends a DOWNLOAD
                        // intent with AUTOPLAY false when the cache service is not bound.
                        if (audioItemDownload != null && audioItemDownload.isDownloadable() && !audioItemDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadWithDefaults(audioItemDownload.uri);
                            } else {
                                Intent enqueueItemIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                enqueueItemIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItemDownload.uri);
                                enqueueItemIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                this.startService(enqueueItemIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // route for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItemDelete = playlist.getItem(position);
                        if (audioItemDelete != null) {
                            cacheService.cancelDownload(audioItemDelete.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups start the row's track exactly like tapping the row.
                case 15:
                    this.playTrack(position);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio603802_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603802");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of this
                        // playlist inside the service; any other row is ignored.
                        match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (match) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (match) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets saved playback progress to 0. For the current track the service
                        // also seeks to 0; for any other row only the cache record changes, and
                        // only when the cache service is bound. Rows are redrawn whenever
                        // something changed.
                        match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean dataChanged = false;
                        if (match) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            dataChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItemDelete = playlist.getItem(position);
                        if (audioItemDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItemDelete.uri);
                            } else {
                                Intent clearItemIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                clearItemIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItemDelete.uri);
                                this.startService(clearItemIntent);
                            }
                        }
                    }
                    break;
                default:
                    returnValue = super.onContextItemSelected(item);
            }
        }

        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the local receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio603802_activity_title);
        @SuppressWarnings("all") ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id. applyColors later looks
            // up R.id.music_controls as a LinearLayout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub so no empty control bar is left in the layout.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        @SuppressWarnings("all") ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        @SuppressWarnings("all") ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        @SuppressWarnings("all") ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        @SuppressWarnings("all") ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);
        boolean hasInfo = false;
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote; trackInfoItem being present means a
            // fetch was under way before recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status is shown again at once, before the service connects.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        boolean initPlaylist = true;
        // When the manager service is idle, the playlist is built here or requested.
        // Non-expandable arrays are turned into a playlist in place and shown. Expandable ones are
        // loaded from the saved file with a max age of 86400000 ms (24 hours), or 0 when the info
        // dialog was showing or a fetch was pending.
        if (!Audio603802_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603802_track_types, R.array.Audio603802_track_files);
            if (!playlistExpandable) {
                String localePrefix = "Audio603802/playlist_64";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = localePrefix;
                expander = expander.addTracks(this, R.array.Audio603802_track_files, R.array.Audio603802_track_titles, R.array.Audio603802_track_descriptions, R.array.Audio603802_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                this.refreshList();
            } else {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || hasInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            }

            initPlaylist = false;
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603802_track_types, R.array.Audio603802_track_files);
            needRefresh = playlistExpandable;
        }

        // While an expansion is still running the spinner is requested; since the menu does not
        // exist yet, the request is kept for onCreateOptionsMenu.
        if (initPlaylist && Audio603802_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls with colours derived from the theme until applyColors supplies
        // explicit ones.
        applyThemeColors(-1);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialogResult = null;
        DialogInterface.OnClickListener dialogClickListener;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                dialogResult = alert.setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(dialogCancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the fetch with interruption, drops the
                        // pending item and discards the managed dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialogResult = progressDialog;
                break;
            default:
                dialogResult = super.onCreateDialog(dialogId);
        }

        return dialogResult;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        String message;
        switch (itemId) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getString(R.string.Audio603802_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603802");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                Intent intent = null;
                message = "";
                String text;
                // With a prepared service the message is its now-playing text wrapped in
                // listening_to, unless it is the no_track text, followed by the current item's uri
                // for url items. Otherwise the playlist's current item supplies the text, and an
                // empty result falls back to the lastPosition text.
                if (audioService != null && audioService.isPrepared()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[]{text});
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = this.getNowPlayingText(playlist.getCurrentItem());
                }

                text = message;
                if (message.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{NowPlayingFormatter.format(this, lastPosition)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        boolean visibility;
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                @SuppressWarnings("all") View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                @SuppressWarnings("all") View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visibility = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visibility) {
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                @SuppressWarnings("all") View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                @SuppressWarnings("all") View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                visibility = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visibility) {
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                @SuppressWarnings("all") View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                @SuppressWarnings("all") View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                visibility = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visibility) {
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                @SuppressWarnings("all") View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                @SuppressWarnings("all") View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visibility = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visibility) {
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                @SuppressWarnings("all") View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                @SuppressWarnings("all") View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                visibility = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visibility) {
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling at once could be cut short by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the uri matches lastInfoHtml, in which
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            public void onLoaded(TrackMetadata data) {
                                // A null result records the uri, so the next info request for this
                                // stream skips the fetch.
                                if (data == null) {
                                    lastInfoHtml = item.uri;
                                }
                                showTrackInfo(item, data);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo data) {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            showTrackInfo(item, null);
                        }
                    };
                    // Bundled assets are opened as file descriptors under the playlist folder, for
                    // example folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                    // folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        AssetFileDescriptor afd;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetFile = fileName;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + fileName;
                            }

                            afd = this.getAssets().openFd(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }

                            return;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } else {
                        // Other items are read from their uri by a file task with the same
                        // callback.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu;
        if (shuffleItem != null) {
            shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleResId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleResId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            shuffleSubmenu = repeatItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = shuffleSubmenu.findItem(repeatResId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array
                // means the request was interrupted and is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603802_PlaylistManager.readStatus(this);
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            } else {
                this.expandPlaylist();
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
        // Marks that a configuration change is retaining state; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            @SuppressWarnings("all") View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService becomes the flag, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (stateReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio603802_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateControls looks them up again, and blinking
        // and the spinner stop so neither keeps running off screen.
        trackTitleView = null;
        seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. Loaded and expanded playlists replace the activity's one
         * while keeping the current modes; a not-loaded reply starts expansion; saved replies are
         * ignored; and an error with the ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startWhenReady;
            Playlist.RepeatMode prevRepeatMode;
            Playlist.ShuffleMode prevShuffleMode;
            Playlist loadedPlaylist;
            if ("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                startWhenReady = true;
                // Handing the playlist to the service afterwards happens only when a service
                // exists and it holds no playlist or the same one as before. For example a service
                // with a null playlist gives true, and one playing another playlist gives false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startWhenReady = false;
                }

                // The modes are read before the replacement, so the loaded playlist takes the
                // user's current shuffle and repeat settings rather than those stored with it.
                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                loadedPlaylist = Audio603802_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved straight back, now carrying the current modes.
                    savePlaylist();
                    if (startWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // A paused session of this playlist resumes blinking after the list is
                    // rebuilt.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startWhenReady = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startWhenReady = false;
                }

                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                loadedPlaylist = Audio603802_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was handed over.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev528355.app506243.Audio603802.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                    if (statusExtra == null) {
                        return;
                    }

                    // The status extra must be the exact name of a PlaylistStatus constant; a
                    // missing extra ends handling before this point.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    /**
     * Reconciles the cache service's records with files on disk and with playback, row by row, on
     * a worker thread, and returns a Boolean telling whether anything changed so onPostExecute can
     * redraw the list. It reads the activity's playlist and services directly, and stops early
     * when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio603802 activity;

        @Override
        @SuppressWarnings("ConstantConditions")
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // Without a player service only the file checks run, since no row can be current.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    int i = 0;

                    while (i < count) {
                        if (this.isCancelled()) {
                            return updated;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached loses the flag when its file is
                                // missing or caching is disabled; with caching off no file counts
                                // as present, so every cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean itemExists = false;
                                    if (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }

                                    if (!itemExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists = false;
                                    if (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }

                                    if (itemExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item guarantees isSameAs never
                    // matches, so no row here is marked current.
                    AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            return updated;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean itemExists = false;
                                    if (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }

                                    if (!itemExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists = false;
                                    if (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }

                                    if (itemExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                CacheItem.CacheState updateState;
                                // With auto-download on, queued downloadable non-live items are
                                // started here.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaying || !currentItemMatch)) {
                                    updateState = CacheItem.CacheState.STOPPED;
                                    activity.cacheService.setItemStatus(uri, updateState);
                                    updated = true;
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (currentPlaying && currentItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Redraws only when the task ran to completion and changed something, and the list
            // still exists.
            if (!this.isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to player broadcasts only while the service holds this playlist, so events from
     * another playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String action = intent.getAction();
            if (Audio603802.this.isCurrentPlaylistPlaying()) {
                String stateString;
                AudioService.PlaybackState state;
                if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant, or
                    // valueOf throws.
                    state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and time, shows play and stops blinking; a
                        // specific title is cleared to empty, while the no_track text is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // while the bar and time sit at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Playing runs the full control sync, which also restarts the progress
                        // ticker.
                        case Playing:
                            updateControls();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current-track markers follow the
                    // service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only when the seek bar is already cached; they
                    // do not look it up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text received while the
                    // service is stopped and a specific title is shown becomes empty, for example
                    // a late title update after stop clears the title instead of restoring it.
                    if (stateString != null && stateString.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            stateString = "";
                        }
                    } else {
                        stateString = getString(R.string.no_track);
                    }

                    setTrackTitle(stateString);
                } else if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here; an error replaces the title with the
                    // error message when one is supplied.
                    if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

}
