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
 * Acts as click listener for the control buttons, as item click listener for playlist rows and as
 * context-menu builder for them; the adapter created in updateAdapter receives this activity for
 * all three roles.
 */
public class Audio603772 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * File name handed to the playlist manager for every load, save and expand, and to
     * createLoadIntent, so all of them read and write the same stored playlist.
     */
    private final static String SAVED_PLAYLIST = "Audio603772_playlist.json";
    /**
     * Name of a cache file that is merged into the current cache and deleted as soon as the cache
     * service connects.
     */
    private final static String SAVED_CACHE = "Audio603772_cache.dat";

    private static boolean initialState = true;

    /**
     * The playlist this screen displays; it is replaced by the service's instance when both are
     * the same playlist on connect, and by the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
     * checks it for null first, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced by applyColorTheme, which onCreate calls with -1, before the indicators read it.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission request is in flight, and
     * -1 when none is; the same number is used as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index waiting for the pending permission; -1 when none is pending, and
     * onActivityResult retries only when both pending fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while the first is still connecting.
     */
    private boolean serviceBindPending = false;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager; it
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int musicControlsColor;
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheWork;
    /**
     * Requests playback of track 0 once a playlist and service are both present; cleared after use
     * in onServiceConnected or updateAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * precedence over autoPlayPending and is reset to -1 once acted upon.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Static, so one policy object serves every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    /**
     * Connection to the playback service; the connected callback reconciles the two playlists and
     * runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the checks below treat a null
            // result as no service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whichever playlist the
            // service held when it connected.
            refreshPlaybackUi();

            // Resumes the elapsed-time blink when the service is paused on this playlist, since
            // the Paused broadcast may have been sent while this activity was not registered.
            if ((audioService != null) && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                //  Blink the elapsed time while paused.
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist or an empty one simply adopts this screen's playlist,
                // starting from position 0 without playing.
                if ((pl == null) || (pl.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds this same playlist, the activity and adapter
                    // switch to the service's instance so both see the same current index and
                    // state; a different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(pl))
                    {
                        //  Use the service's instance of the same playlist.
                        playlist = pl;
                        // Reset together with auto-play, as on every hand-over, so the adopted
                        // playlist does not resume at an old offset or start by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                //  Start playback if it was requested through the intent.
                if (autoPlayTrackIndex >= 0)
                {
                    // Plays the index from the launching intent once; both autoplay fields are
                    // then cleared so a later reconnect does not replay it.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // With no explicit index, autoPlayPending starts the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so the service's modes do not override the user's choice here.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switching to the named cache first makes the following merge go into that cache.
            cacheService.switchCurrentCache("audio_cache.dat");
            // Entries from SAVED_CACHE are folded into the current cache and that file is removed,
            // so a second connect finds nothing left to merge.
            cacheService.mergeAndDeleteCache(SAVED_CACHE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheService itself is not cleared here; onStop clears it when unbinding.
            cacheWork = null;
        }
    };

    private BlinkTimer titleBlinker;
    {
        // The blink task toggles the elapsed-time label each time BlinkTimer runs it; stopBlinking
        // makes the label visible again.
        titleBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    // titleBlinkVisible starts false, so the first tick hides the label, the
                    // second shows it, and so on.
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * fetch callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time, then reschedules itself every 1000 ms while the
     * service reports playing; it stops by itself when playback stops or the service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                // getPosition returns -1 when there is no position; the label then shows 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // No repost once playback stops, so the loop ends without an explicit cancel.
                if (audioService.isPlaying())
                {
                    //  Update position once per second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Rebuilds the whole control bar from the service's state; it is called on start, on connect,
     * after playlist loads and on the Playing broadcast.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Inactive means no service yet or a service holding some other playlist; the controls are
        // then reset to an idle display and the seek bar disabled.
        if ((audioService == null) || !isPlaylistActive())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so any per-track playing state follows the idle display.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are read only once the service reports prepared; before that the
        // bar stays at 0.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten only when no view is cached, nothing has been shown or "no
            // track" is shown; playTrack clears trackTitleView to force this, while an error
            // message set earlier is otherwise kept.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Example: a duration of -1 shows 0:00 instead of a formatted time.
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            // Starts the once-per-second progressUpdater loop.
            if (audioService.isPlaying())
            {
                //  Start periodic update
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // The listener is attached again on each active refresh; only changes made by the user are
        // handled.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    // User drags seek the service only while it plays this playlist; the elapsed
                    // label follows the thumb either way.
                    if (isPlaylistActive())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Button state is taken from the service last, after all branches above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Passed to NowPlayingFormatter when share text would otherwise be empty.
     */
    int selectedIndex = -1;

    /**
     * Asks the playlist manager service to write the playlist to SAVED_PLAYLIST.
     */
    private void savePlaylist()
    {
        //  Save the playlist to a file.
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.SAVE", null,
            this, Audio603772_PlaylistManager.class);
        // Only the file name travels in the intent; the playlist itself is handed over through the
        // manager's static setter.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        // Set before startService so the playlist is in place when the manager handles the SAVE
        // action.
        Audio603772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the elapsed-time label visible, so it is never left hidden
     * mid-blink.
     */
    private void stopBlinking()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Share text for one item. With a title, the non-empty extras are appended in parentheses,
     * comma separated, and empty ones are skipped. For example, title "Song", extra1 "A", extra2
     * "" and extra3 "C" give "Song (A, C)". If hasUrl, a space and the URL follow. Without a
     * title the URL alone is used and the extras are ignored. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty when item is null, so the method then returns an empty string.
        String text = "";
        if (item != null) {
            text = item.title;
            // With no title the URI is used alone; an empty or null URI leaves the text empty.
            if ((text == null) || (text.length() == 0)) {
                text =  item.uri;
                if ((text == null) || (text.length() == 0)) {
                    text = "";
                }
                else {
                    text = item.uri;
                }
            }
            else {
                //  See if any extra text is provided
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song" with only a year "1999" gives "Song (1999)"; with artist
                // "A" and album "B" it gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        // Callers treat the empty result as a signal to use the NowPlayingFormatter fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to load SAVED_PLAYLIST; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.LOAD", null,
            this, Audio603772_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        // onCreate passes 0 when a track-info request was interrupted or its dialog was showing,
        // otherwise 86400000 ms, which is 24 hours; onRestart also passes 86400000.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Inflated once in onCreateDialog(2) and filled in onPrepareDialog; its scroll view's offset
     * is saved while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, restored by a posted scrollTo after the dialog
     * is prepared.
     */
    int trackInfoScrollY = 0;
    /**
     * Texts shown in the track-info dialog; each is saved in onSaveInstanceState and read back in
     * onCreate so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; both of its buttons and cancel set it false, and
     * onPrepareDialog(2) fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set to a live stream's URI when its metadata fetch returns null; isDifferentUrl then skips
     * fetching that URI again.
     */
    volatile String lastFailedUrl;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending, and saved so a
     * recreated activity reloads the playlist afresh.
     */
    AudioItem trackInfoItem = null;

    /**
     * Running info fetch, kept so cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Called from the fetch callbacks; it clears the pending state at once and then, on the UI
     * thread, replaces the progress dialog with a filled track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared immediately so the progress dialog's cancel listener no longer finds a task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is the progress dialog; removing rather than dismissing it makes
                    // the next showDialog(3) build a fresh one.
                    removeDialog(3);

                    String sep = System.getProperty("line.separator");
                    // The == test matches only the very object that TrackMetadata.empty() returns;
                    // it and null both mean no stream data.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Radio" and song title "News" give "Radio", two line
                        // separators, then "News".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online, zero as offline; listener counts,
                        // peak, maximum and bitrate follow on separate lines with no trailing
                        // separator after the bitrate.
                        trackInfoShoutcast =
                            (metadata.status != 0) ?
                                getString(R.string.metadata_status_online) + sep :
                                getString(R.string.metadata_status_offline) + sep;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // rows for every info shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the dialog
                    // only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the saved
     * preferences, then shows message when it is non-empty; options-menu callers pass null to skip
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, which getSavedRepeatMode turns back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Colours the shuffle icon: accent colour while shuffling, the secondary indicator colour when
     * sequential.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null)
        {
            return;
        }

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            // SHUFFLE keeps whatever drawable is already set and only changes the tint at the end.
            case SHUFFLE:
                color = accentColor;
                break;

            // Any other mode gets the default icon and tint and returns early, skipping the shared
            // tint below.
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, reshuffling
     * each when shuffle is turned on, then updates the indicator, the saved preference and the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local list is reshuffled each time shuffle is selected, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as the local one, adopted in
        // onServiceConnected.
        Playlist plist = (audioService != null) ? audioService.getPlaylist() : null;
        if (plist != null)
        {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order from the local one.
                if ((playlist == null) || !plist.hasSameOrder(playlist))
                {
                    plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE by enum name, read back by getSavedShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * okListener serves both buttons, so it must switch on which; pressing Cancel arrives there as
     * BUTTON_NEGATIVE, while back or outside touch reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayPausePlaylist = isPlaying && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlayPausePlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayPausePlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URL or the URL of the last failed fetch; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isDifferentUrl(String url)
    {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Checks the storage permission before setting a sound; type 1, 2 or 3 selects ringtone,
     * notification or alarm and also serves as the permission request code.
     */
    private void requestSoundPermission(int type, int index)
    {
        //  Save the request parameters for later.
        pendingPermissionType = type;
        // Kept so the rationale dialog and onRequestPermissionsResult know which track and type to
        // act on later.
        pendingTrackIndex = index;
        // Three outcomes: a rationale dialog, a direct system request, or, when already granted,
        // setting the sound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            //  We need permission to use external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //  Explain why we need permission to use external storage.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // BUTTON_POSITIVE asks the system for the permission; the negative
                            // button clears the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type becomes the request code, so
                                    // onRequestPermissionsResult maps 1, 2 and 3 back to the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audio603772.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            //  Clean up and exit.
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                //  Early exit
                return;
            }

            // The pending fields stay set here; onRequestPermissionsResult uses and then clears
            // them.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);

            //  Early exit
            return;
        }

        //  We already have permission so proceed.
        switch (type)
        {
            // Any other type falls through and only clears the pending fields.
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        //  Clean up
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a dialog explaining the need to modify system settings; OK opens the system screen for
     * this package and the answer comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        //  Save the request parameters for later.
        pendingPermissionType = type;
        // Kept so onActivityResult can continue with the storage check for this track.
        pendingTrackIndex = index;

        //  We need permission to write settings.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the settings screen to this application.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                // 50 is the request code onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending request, so a later
                                // onActivityResult has nothing to retry.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        //  Clean up and exit.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, changing its text, so quick successive mode changes update a single
     * message; null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finds the view lazily and caches it; does nothing if the layout has no such view.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets accentColor and indicatorColor and tints the control bar with them; -1 means derive the
     * accent from the toolbar theme's text colour.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            // If the theme attribute does not resolve, accentColor keeps its previous value.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // The indicator colour starts as the accent and becomes the theme's secondary text colour
        // derived from it when the toolbar theme resolves.
        indicatorColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, resId), accentColor);
        }

        // Play, pause, previous, next and the title and time texts take the accent colour; the
        // shuffle and repeat indicators take indicatorColor.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks each precondition in turn, with a long toast naming the sound type on failure, then
     * asks SetRingtoneService to install the track; that service answers through
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type)
    {
        // External storage must be mounted first.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Out-of-range indices yield no item and end in the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file to install.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds proceed on
        // devices without one.
        if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playing index in the service; the local index is set first even if nothing else
     * happens.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; with no adapter or no item at that index the method
        // stops after setting the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            // The service adopts this playlist with offset 0 and auto-play off, and the start
            // intent then names the track explicitly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            //  Start/resume the player at the given index from the beginning.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view forces refreshPlaybackUi to write the new track's title.
            trackTitleView = null;
            // Without a live connection the activity binds again, and onServiceConnected refreshes
            // the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when no view exists yet, so it is saved on recreation and
     * compared against "no track" elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(("Invalid type: " + String.valueOf(type)));
        }

        return label;
    }

    /**
     * Builds "audio_event" from "Audio" in lower case plus a suffix.
     */
    private static String getEventName()
    {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it, and
     * shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
     * stopRefreshing.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio603772_PlaylistManager.class);

        // An empty playlist carrying key, modes and owner is placed in the manager first; the
        // manager fills it from the resource arrays named in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key as the playlist built directly in onCreate.
        builder.key = "Audio603772/playlist_53";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603772_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource IDs rather than contents are passed; the manager reads the files, titles,
        // descriptions and types arrays itself.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603772_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603772_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603772_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603772_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        // The expanded playlist is written to SAVED_PLAYLIST as part of the same request.
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress now, or as soon as the options menu exists.
        startRefreshing();
    }

    /**
     * Attaches the playlist to the RecyclerView, restores the saved scroll position, and then runs
     * any pending autoplay.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        else if (recyclerView.getAdapter() == null)
        {
            // First call creates the adapter with this activity as listener and context-menu
            // builder; later calls only swap the playlist.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603772));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs before the autoplay checks, so the scroll position is restored even when there is
        // no service yet.
        restoreListPosition();
        // Autoplay waits for both a playlist and a service; onServiceConnected handles it if the
        // service arrives later.
        if ((playlist == null) || (audioService == null))
        {
            return;
        }

        if (autoPlayTrackIndex >= 0)
        {
            boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay never interrupts this playlist: it starts only when the service is stopped
            // or paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !hasActivePlaylist))
            {
                playTrack(autoPlayTrackIndex);
            }

            // The intent's index is consumed whether or not it played, so it is tried only once.
            autoPlayTrackIndex = -1;
        }
        else if (autoPlayPending)
        {
            boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !hasActivePlaylist))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }

        // Reached only from the two autoplay branches.
        autoPlayPending = false;
    }

    /**
     * A fixed preferences file rather than getPreferences, which is private to this activity;
     * shuffle and repeat modes live here, the list position elsewhere.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode; the playlist's and then the service's mode are used only when
     * getSavedRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                mode = (audioService != null) ?
                    audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                mode = (audioService != null) ?
                    audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        // A missing key yields OFF; the stored value comes from mode.name(), so valueOf turns it
        // back into the same constant.
        return (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * if none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current track in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION, for example when no row is completely visible, is stored as 0.
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemIndex == RecyclerView.NO_POSITION)
        {
            itemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", itemIndex);
                if (playlist != null)
                {
                    // Stored only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; it gates
     * controls, seeking and every AudioServiceReceiver update.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, modifying system settings needs an explicit grant; earlier versions grant it
     * implicitly.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Reports whether the device has a phone radio, which onCreateItemContextMenu and
     * setTrackAsSound require for ringtones.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
        {
            // With no TelephonyManager the device is assumed to have a radio.
            return true;
        }

        return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Receives playback broadcasts registered in onStart; it ignores all of them unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track"; when the service is stopped and the
                // title shows something else, it is blanked instead. Example: a stopped service
                // with title "Song" gets "".
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf turns it back into the
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While preparing, the pause button is shown early and the position is reset,
                    // so the user can cancel before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped service clears any track title other than "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so per-track status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Replaces the refresh action with a progress view; if the menu does not exist yet,
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshing()
    {
        //  If the refresh menu item isn't available yet, start the progress
        //  once the options menu is created.
        if (refreshMenuItem != null) {
            // The action view swaps the icon for the refresh_progress layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Null until the menu is created and whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation so a progress request made before the menu existed is replayed.
     */
    private boolean progressWhenReady;

    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            // A null action view restores the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Hands newPlaylist to the service without losing its place. If the service holds a different
     * playlist (not isSamePlaylist newPlaylist), the method returns and the service is left untouched.
     * If the service's copy no longer matches but is the same playlist, the current track is
     * carried over to newPlaylist before the swap. Whenever the service had a playlist, its
     * playback state is copied onto newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without a service or a playlist.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkConsistency();
            // Compares against the field playlist; both callers pass that field itself.
            if (!servicePlaylist.isIdentical(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when it points at the item the service is
                // actually on; otherwise the item is looked up in newPlaylist, first by identity
                // and then by URI. Example: if the service is on an item now at index 5, the new
                // playlist's current index becomes 5.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = newPlaylist.indexOf(item);

                        //  Fall back to matching by URL.
                        if (index == -1)
                        {
                            // URI matching finds the track even when the item objects differ.
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index of -1 or outside the new list leaves newPlaylist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            //  Update the copy's playback state.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist at all. startPosition is reset to 0 on every
        // hand-over, as everywhere else setPlaylist is called.
        audioService.setPlaylist(newPlaylist);
        // Every hand-over starts at offset 0.
        audioService.startPosition = 0;
    }

    /**
     * Receives the playlist manager's broadcasts; loaded and expanded playlists replace this
     * screen's playlist and are passed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the outgoing playlist before it is replaced: true when the
                // service has none or holds the same playlist.
                boolean initPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap, so the loaded playlist takes the user's saved modes rather
                // than whatever it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands back its result through a static getter, not the broadcast.
                Playlist loaded = Audio603772_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track onto the new instance before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back to SAVED_PLAYLIST right after loading.
                    savePlaylist();

                    // Hands the service the new instance when initPlaylist holds, including cases
                    // where syncServicePlaylist returned early because the service's playlist no
                    // longer matched.
                    if (initPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshed last so isPlaylistActive sees the final pairing of playlists.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        //  Blink the elapsed time while paused.
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that the expanded playlist is not saved again
                // here and the refresh progress ends.
                boolean initPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio603772_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (initPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist.
                stopRefreshing();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING ends the
                // refresh progress, other errors leave it running.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status)
                    {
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
     * Shows the repeat mode: plain icon in the indicator colour when off, accent colour for all
     * tracks, repeat-one icon in accent colour for one track.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
        {
            return;
        }

        int color;
        switch (mode)
        {
            // OFF and ALL_TRACKS share the plain repeat drawable; ONE_TRACK switches to the
            // repeat-one drawable.
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reconciles cache entries for the playlist's tracks with the files on disk and with the
     * service's current track in the background, and redraws the list on the UI thread if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio603772 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns one boxed boolean, so the cast holds.
            boolean changed = (Boolean) result;
            // A cancelled task leaves the UI untouched.
            if (isCancelled())
            {
                return;
            }

            if (changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is reconciled and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once per run; with caching disabled every cached flag is
                // cleared below.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrentPl = false;
                AudioService service = activity.audioService;
                int numItems;

                if (service != null)
                {
                    isCurrentPl = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // The current item is compared only when the service holds this playlist;
                    // otherwise AudioItem.empty() is used for the comparison.
                    AudioItem trackInfo = isCurrentPl ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    numItems = activity.playlist.size();
                    // The loop checks for cancellation before each item; changes already made
                    // stay.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isSameItem = item.isSameAs(trackInfo);
                        // Items without a cache entry skip to the current-track handling.
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A flagged entry whose file name is empty, whose file is missing, or
                            // for which caching is off loses its flag.
                            if (cacheItem.cached)
                            {
                                boolean hasCacheItem = isCacheEnabled && (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (!hasCacheItem)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unflagged entry is flagged when its file exists
                                // and reset to NONE when it does not; either way the list must
                                // redraw.
                                boolean hasCacheItem = isCacheEnabled && (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (hasCacheItem)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state is read from the entry fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when auto-download is enabled
                            // and the track is downloadable and not a live stream.
                            if (isQueueEnabled && (state == CacheItem.CacheState.QUEUED))
                            {
                                //  This item is queued so start downloading it.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadWithDefaults(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                            {
                                //  Reset items left in playing/streaming state that aren't
                                //  the current track.
                                if (!isCurrentPl || !isSameItem)
                                {
                                    // Any item in playing or streaming state that is not the
                                    // service's current track on this playlist is reset to
                                    // STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves it as it is.
                        if (isCurrentPl && isSameItem)
                        {
                            //  Show the correct caching state for the item.
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setItemStatus(url,
                                    activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; queued downloads and
                    // playing states are left alone.
                    numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                boolean hasCacheItem = isCacheEnabled && (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (!hasCacheItem)
                                {
                                    //  We need to clear this item.
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasCacheItem = isCacheEnabled && (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                if (hasCacheItem)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService tmpCache = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Class names from the activity_000_classes array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio603772_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The static ad policy decides, queried with the key "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * activityColor of -1 leaves the control bar's background as it is; the theme colour always
     * goes through applyColorTheme.
     */
    @Override
    protected final void applyColors(int activityColor, int themeColor)
    {
        if (activityColor != -1)
        {
            musicControlsColor = activityColor;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null)
            {
                playbackControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyColorTheme(themeColor);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Loads the banner into the content ad layout after the base class's ad loading.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the row's context menu: each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid indices get no menu entries at all.
        if ((playlist == null) || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise only the generic header
            // is set.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
        if (ringtoneMenuEnabled && hasPhoneRadio())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used there.
        if (requestCode == 50)
        {
            //  It's the result of asking for permission to modify settings.
            if (canWriteSettings())
            {
                //  We have the necessary permission.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    //  A setting request is pending, try again.
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                //  Stop trying.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar's buttons; transport buttons go to the service as start intents,
     * shuffle and repeat toggle modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service at offset 0 every time, making it the
                // active one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                //  Start/resume the player at the last played index.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio603772_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603772");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // With the service on this playlist, previous goes through the service; otherwise only
            // the local current index moves and the rows redraw.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the advance as user-initiated for the playlist's next logic.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL is treated as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, such as a row without an adapter position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getString(R.string.Audio603772_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603772");
    }

    /**
     * Handles context-menu choices: the group id selects the action and the item id carries the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 carries no track and goes to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Group 12 downloads a downloadable, non-live track, directly when the cache service
            // is bound and through a DOWNLOAD start intent otherwise.
            case 12:
                if (playlist != null)
                {
                    AudioItem itemTrack = playlist.getItem(index);
                    if ((itemTrack != null) && itemTrack.isDownloadable() && !itemTrack.type.isLiveStream())
                    {
                        // Without a bound cache service, the request is sent as an intent to the
                        // cache service.
                        if (cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", itemTrack.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadWithDefaults(itemTrack.uri);
                        }
                    }
                }

                break;

            // Group 11 downloads a track and plays it afterwards: a PLAY intent for the playback
            // service is wrapped in a PendingIntent that the cache service fires when the download
            // is done.
            case 11:
                if (playlist != null)
                {
                    AudioItem itemTrack = playlist.getItem(index);
                    if ((itemTrack != null) && itemTrack.isDownloadable() && !itemTrack.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(); with
                        // flags 0, one matching an earlier PendingIntent in action, component and
                        // code would come back with the earlier extras, since extras are not part
                        // of the match.
                        int requestCode = RequestCodes.next();
                        int playerType = 0;
                        Playlist pl = playlist;

                        String title = itemTrack.title;

                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, so the service can act without this activity.
                        intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", playerType);
                        if (pl != null)
                        {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", pl.id);
                        }

                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio603772_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                        }

                        // A pending LOAD intent for SAVED_PLAYLIST lets the playback service have
                        // the playlist reloaded if it needs it.
                        Intent pmIntent = Audio603772_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0));

                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null)
                        {
                            // Bound cache service: download without auto-play flag false and the
                            // play intent attached; otherwise the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(itemTrack.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", itemTrack.uri);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio603772_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603772");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Groups 14 and 15 both start the track at once.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio603772_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603772");

                break;

            // Group 16 pauses, but only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    // Both conditions are needed: the same playlist and the same current index.
                    boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (hasActivePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (hasActivePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // Group 18 resets a track's stored progress, and also seeks to 0 when it is the active
            // current track.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCleared = false;
                    boolean hasActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The active track is rewound in the service even without a bound cache
                    // service; its stored progress is cleared only when the cache service is
                    // bound.
                    if (hasActivePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        isCleared = true;
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        // For other tracks only the stored progress is cleared, which needs the
                        // cache service.
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        isCleared = true;
                    }

                    // Rows redraw only when something was actually reset.
                    if (isCleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Group 19 deletes the track's cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem itemTrack = playlist.getItem(index);
                    if (itemTrack != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", itemTrack.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(itemTrack.uri);
                        }
                    }
                }

                break;

            // Group 13 cancels a download only while the cache service is bound.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem itemTrack = playlist.getItem(index);
                    if (itemTrack != null)
                    {
                        cacheService.cancelDownload(itemTrack.uri);
                    }
                }

                break;

            // Groups 1 to 3 set the sound types; the write-settings grant is checked first, then
            // the storage permission in requestSoundPermission.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // The group number is passed on as the sound type, 1 ringtone, 2 notification,
                    // 3 alarm.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Group 4 shares the track as plain text.
            case 4:
                if (shareMenuEnabled)
                {
                    intent = null;
                    String text;
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            text = buildNowPlayingText(selectedItem);
                            // Falls back to the formatted now-playing text when the item yields no
                            // title or URI.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                    NowPlayingFormatter.format(this, selectedIndex));
                            }

                            // ACTION_SEND with a text/plain payload lets the system offer matching
                            // apps.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
            // actual fetch.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports handled, even when its preconditions stopped it from doing
        // anything.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads any autoplay request, and starts
     * obtaining the playlist; theme colours come last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603772_activity_title);

        // Replaces the control-bar stub with the music_controls layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            musicControls.setInflatedId(View.NO_ID);

            // If inflation yields no view the stub is hidden.
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        //  Attach the onClickListener to each view that will use it.
        if (playButton == null)
        {
            // Cached here so updatePlayPauseButtons does not look the buttons up again.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restarting = false;
        // Every key here is written by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                // An info fetch was interrupted by recreation, so the playlist is loaded with a
                // maximum age of 0 below.
                restarting = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A progress request that was waiting for the menu is carried over.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay it.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the intent's explicit index can trigger autoplay at this point.
        autoPlayPending = false;
        // If the manager is already loading or expanding, for example after rotation, no second
        // request is made; its broadcast delivers the result.
        if (!Audio603772_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the types and files arrays whether the playlist needs the manager.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio603772_track_types, R.array.Audio603772_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when restarting or while track info was showing, otherwise 86400000 ms, that
                // is 24 hours.
                loadPlaylist(restarting || showingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A plain playlist is built directly from the four resource arrays and shown at
                // once, with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603772/playlist_53";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio603772_track_files,
                    R.array.Audio603772_track_titles, R.array.Audio603772_track_descriptions,
                    R.array.Audio603772_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the new playlist; autoplay waits for the service, which is not bound
                // yet here.
                updateAdapter();
            }
        }
        else
        {
            // After recreation these flags come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio603772_track_types, R.array.Audio603772_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress again.
            if (Audio603772_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        //  Channel the hardware volume buttons to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into the content layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The initial display rotation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds managed dialog 3, the progress shown while fetching track info, and dialog 2, the
     * track-info display filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Nothing is done when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog clears the flag so onSaveInstanceState stops
                            // saving it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action to the bar or removes it, and keeps the
     * refresh item only when needRefreshAction is set, replaying a refresh progress requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflation must precede the findItem lookups below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            //  Force the icon to show.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so startRefreshing before this point just defers.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            //  The progress may have been requested before we had a chance to display
            //  it.
            if (progressWhenReady) {
                startRefreshing();
            }
        }
        else {
            // Without a refresh action the field stays null and the item is removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes menu creation with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that return false also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so it can be
                // restored afterwards.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio603772_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603772");

                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                isHandled = true;
                break;

            // Shuffle choices apply the mode without a toast and still fall through to the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            // Repeat choices act only when a playlist exists; otherwise the base class receives
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }

                break;

            // Builds share text from the service when it is prepared, from the playlist's current
            // track otherwise, and from NowPlayingFormatter as a last resort.
            case R.id.share:
                Intent sendIntent = null;
                String text = "";
                AudioItem selectedItem;
                String selectedTitle;
                // A prepared service gives "listening to" plus its now-playing text, unless that
                // text is empty or "no track", followed by a space and the current item's URI when
                // it has one.
                if ((audioService != null) && audioService.isPrepared())
                {
                    selectedTitle = audioService.getNowPlayingText();
                    if ((selectedTitle != null) && (selectedTitle.length() > 0) &&
                        !selectedTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, selectedTitle);
                    }

                    // The URI is appended even when there is no title, giving the URI alone.
                    selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) &&
                        selectedItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += selectedItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    selectedItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(selectedItem);
                }

                // With an empty text the share still happens, using the formatter's text.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                        NowPlayingFormatter.format(this, selectedIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                isHandled = true;
                break;

            // This action only shows the no-current-track toast.
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                isHandled = false;
                break;
        }

        if (isHandled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Runs after the base class's pause.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track-info fields and, for dialog 3, starts the fetch that
     * will replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View headingLayout;
        View lineLayout;
        TextView textView;
        switch (id) {
            case 2:
                // Filled only while the info is meant to be showing and the view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A missing or empty title shows the no-title text instead.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    else {
                        text = trackInfoTitle;
                    }

                    textView.setText(text);
                }

                // Each optional field has a heading, a divider line and a text; all three are
                // shown with a non-empty value and hidden otherwise.
                headingLayout = trackInfoView.findViewById(R.id.artist_heading);
                lineLayout = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingLayout = trackInfoView.findViewById(R.id.album_heading);
                lineLayout = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingLayout = trackInfoView.findViewById(R.id.year_heading);
                lineLayout = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingLayout = trackInfoView.findViewById(R.id.description_heading);
                lineLayout = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is posted so it applies after the dialog is laid
                            // out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (headingLayout != null) {
                        headingLayout.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Dialog 3 is prepared each time it is shown; the stored item decides which kind of
            // fetch runs.
            case 3:
                final AudioItem item = trackInfoItem;
                // With no pending item the progress dialog is removed again.
                if (item == null) {
                    // Removal is posted rather than done inside the prepare callback.
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                    }

                    break;
                }

                // Live streams fetch stream metadata; other tracks read file or asset info.
                if (item.type.isLiveStream()) {
                    // A URI whose last fetch failed goes straight to the dialog with empty
                    // metadata instead of fetching again.
                    if (isDifferentUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(
                            new MetadataFetchTask.LoadCallback() {
                                @Override
                                public final void onLoaded(final TrackMetadata result) {
                                    // A null result counts as an error and is replaced by the
                                    // empty metadata object.
                                    final boolean error = result == null;
                                    final TrackMetadata metadata = (!error) ? result : TrackMetadata.empty();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                    // Only a genuine error records the URI as failed; an
                                                    // empty but successful result does not.
                                                    if (error || (metadata == TrackMetadata.empty())) {
                                                        if (error) {
                                                            lastFailedUrl = item.uri;
                                                        }
                                                    }

                                                    showTrackInfo(item, metadata);
                                                }
                                            });
                                    }
                                }
                            });

                        // Stored before execute so cancel and onDestroy can reach it.
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        // Shows the dialog with no stream fields.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Non-live tracks: the callback ignores the TrackInfo result and shows the
                    // item's own title and description.
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // File tags are not shown: the dialog keeps the
                                            // item's title and description.
                                            showTrackInfo(item, null);
                                        }
                                    });
                            }
                        }
                    };

                    // Assets are opened through the asset manager; other URIs go to FileInfoTask
                    // as strings.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // The asset path gets the playlist folder as prefix. Example: folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; an empty or null folder
                            // leaves the URI as it is.
                            if ((playlist != null) && (playlist.folder != null) && !playlist.folder.equals("")) {
                                path = playlist.folder + '/' + path;
                            }

                            // openFd may throw IOException, which is handled below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // On failure the pending state is cleared and the dialog shows the
                            // item with empty metadata.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null)
        {
            SubMenu submenu = shuffleOption.getSubMenu();
            if (submenu != null)
            {
                // Anything other than SEQUENTIAL checks the "on" entry.
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(modeId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null)
        {
            SubMenu submenu = repeatOption.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    // Unknown repeat modes show as off.
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = submenu.findItem(modeId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission; a grant sets the saved track as that
     * sound type, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            // Other request codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //  Clean up
        pendingPermissionType = -1;
        // The pending request is cleared after every result, including other request codes.
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns to an expandable playlist, ads refresh and the playlist is fetched
     * again according to the manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603772_PlaylistManager.getStatus(this);
            // EXPANDED triggers a new expansion and SAVED a load accepting a file up to 24 hours
            // old; other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Stays true until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Saves the track-info state, refresh flags and title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending fetch item is stored only when there is one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is shown; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Progress requests waiting for the menu, and the menu flags, survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers, then refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is reread each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already binding; onServiceConnected finishes the
        // setup.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Holds bindService's result, which is true once the bind is requested, before the
            // connection arrives, so onStop unbinds even an unfinished bind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already, since onStop clears the fields.
        if (audioServiceReceiver == null)
        {
            //  Register to receive progress and state change updates from the player.
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts sent with that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results; PLAYLIST_SAVED is accepted as well.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app506243.Audio603772.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle or current state at once, even before the service connects.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist, stops background work, unbinds and
     * unregisters, and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio603772_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling stops the cache loop at its next check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is unbound too, so the next onStart binds again.
        if (serviceBound || serviceBindPending)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // The cache reference is dropped with the binding, so actions fall back to intents until
        // onStart binds again.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregistering stops all broadcast updates while the activity is stopped.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped references are looked up again by the setters and refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;
        // The elapsed-time label is left visible and any refresh progress cleared while stopped.
        stopBlinking();
        stopRefreshing();
    }

}
