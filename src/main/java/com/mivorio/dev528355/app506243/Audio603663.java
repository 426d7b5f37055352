/*
 * Runs one audio playlist screen. It gets a Playlist either by building it from resource arrays
 * or, when the list is expandable, from Audio603663_PlaylistManager through LOAD, EXPAND and SAVE
 * start commands whose results come back as local broadcasts. The list is shown in a RecyclerView,
 * and playback is handed to a bound AudioService whose state, position and title are reflected in
 * a seek bar, time labels and play/pause buttons. The playback service, a cache service and three
 * broadcast receivers are attached in onStart and released in onStop. The screen's playlist field
 * and the service's playlist are kept aligned through isSamePlaylist checks, copyPlaybackState and
 * setPlaylist calls, and most view updates only happen when isPlayingCurrentPlaylist holds.
 * Context-menu actions set tracks as system sounds after write-settings and storage permission
 * steps, share, show track info fetched by background tasks, and drive cache downloads.
 */
package com.mivorio.dev528355.app506243;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons. It is also the adapter's
 * item-click and context-menu listener, so PlaylistAdapter routes row taps to onItemClick and
 * long-press menus to onCreateItemContextMenu.
 */
public class Audio603663 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected final void setContentLayout()
    {
        // onCreate and loadAds look up views such as recycler, music_controls and contentAdLayout
        // by id in this layout; recycler is used without a null check, so the layout must provide
        // it.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected final String getActivityType()
    {
        // The same literal is the analytics category passed to every Analytics.logEvent call in
        // this class.
        return "Audio";
    }
    @Override
    public final void loadAds()
    {
        // The base class's ad handling runs first; the banner then goes into contentAdLayout, the
        // same container onCreate also fills with AdManager.loadBanner.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    /**
     * Static, so one AdPolicy instance serves every instance of this screen and keeps its state
     * across recreations.
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }
    private static boolean playbackEnabled = true;
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio603663_activity_title);
    }
    @Override
    public final String[] getActivityClasses()
    {
        // The array is read from resources on every call; nothing is cached here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the playback service's local broadcasts for the five actions registered in onStart
     * and mirrors them into the controls. Every broadcast is dropped unless the service holds this
     * screen's playlist, so playback started from another list never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean currentPlaylist = isPlayingCurrentPlaylist();
            if (!currentPlaylist)
                return;
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it is not a PlaybackState constant name, so the
                // sender must always put a valid name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // is shown (the early return guarantees this list is current), any blink is
                    // cancelled, and the position resets to 0:00 before any POSITION_CHANGED
                    // arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        resetPositionBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // its progress is reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        setPlayControlsVisible(false);
                        resetPositionBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so a stopped player keeps the no_track placeholder but loses a stale
                        // track name. A null statusText leaves the label alone.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration, position and title from the service
                        // and starts the once-a-second progressUpdater; the blink is then
                        // cancelled so the position stays steady while playing.
                        refreshPlaybackUi();
                        setPlayControlsVisible(true);
                        resetPositionBlink();
                        break;
                    case Paused:
                        // Passing false shows the play button and hides pause; the blink timer
                        // then toggles the position label on each tick until a later state resets
                        // it.
                        setPlayControlsVisible(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the whole list. recyclerView is set in onCreate,
                // before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value drives seek-bar progress and, formatted, the time label, so
                    // its unit must match getDuration, which refreshPlaybackUi uses as the
                    // seek-bar max.
                    final int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder. A non-empty text is
                // blanked instead when the service is Stopped and the label shows something other
                // than no_track, matching the Stopped case above so that a late title does not
                // reappear after stopping.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action))
            {
                // A non-null message replaces the title; setTrackTitle also stores it in
                // statusText, so it is saved with the instance state and restored in onCreate.
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Registered in onStart for the two result actions of SetRingtoneService; both branches leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist while keeping this screen's shuffle and repeat modes. NOT_LOADED falls back to
     * expanding from resources. ERROR only ends the refresh spinner, and only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This line comes before the local playlist variable is declared, so playlist here
                // is still the field. The service is repointed only if it has no list or holds the
                // version of this list that the screen showed before the load.
                boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field changes, so the adopted list takes the screen's
                // current settings rather than whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio603663_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // The field is replaced before copyPlaybackState runs, so inside that method
                    // the field and its argument are the same object.
                    Audio603663.this.playlist = playlist;
                    Audio603663.this.playlist.repeatMode = repeatMode;
                    Audio603663.this.playlist.shuffleMode = shuffleMode;
                    copyPlaybackState(Audio603663.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back through the manager; savePlaylist also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    // This block repoints the service only when the flag computed before the swap
                    // allows it. A service holding an unrelated list is not repointed here.
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(Audio603663.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        // Restarts the paused-state blink. Otherwise it would start only from a
                        // Paused broadcast or on service connection.
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the spinner that EXPANDED or ERROR stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio603663_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio603663.this.playlist = playlist;
                    Audio603663.this.playlist.repeatMode = repeatMode;
                    Audio603663.this.playlist.shuffleMode = shuffleMode;
                    copyPlaybackState(Audio603663.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(Audio603663.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                stopProgress();
            }
            else if ("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus constant name.
                    // Only ERROR_EXPANDING has an effect, ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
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
    /**
     * Reconciles the cache service's records with the playlist on a worker thread. It clears
     * cached flags whose files are gone, settles DOWNLOADED entries, starts queued downloads when
     * auto-download is on, and marks which item is playing, streaming or paused. It returns
     * whether any record changed so onPostExecute can rebind the list; onStop cancels it with
     * interruption.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object... arg)
        {
            boolean updated = false;
            // Nothing is checked unless both a playlist and a bound cache service exist. All
            // cacheService calls in this method run on the worker thread.
            if ((playlist != null) && (cacheService != null))
            {
                // With caching disabled, autoRemoveOld is false and every cacheFileExists test
                // below is false. Cached flags are then cleared and DOWNLOADED entries fall back
                // to NONE, whether or not the files exist.
                boolean autoRemoveOld = CacheSettings.isCacheEnabled();
                boolean autoDownloadCurrent = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // True only when the service holds this same list; only then can an item here
                    // be the service's current item.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so isSameAs() finds no current item in this list.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // isCancelled is checked on each item, so a cancel from onStop ends the scan
                    // between items rather than after the whole list.
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache record skip the reconciliation but can still
                            // be marked as playing or paused below.
                            if (cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // A record flagged as cached keeps the flag only if caching is on
                                // and a file with a non-empty name exists at getItemPath;
                                // otherwise the flag is cleared and the change counted.
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileExists = autoRemoveOld && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists)
                                    {
                                        cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = autoRemoveOld && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                    {
                                        cacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record is started only for a
                                // downloadable item that is not a live stream.
                                if (autoDownloadCurrent && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!currentPlaylist || !isCurrentItem)
                                    {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item is set to STREAMING or PLAYING while the service
                            // plays and to PAUSED while it is paused; in other states its status
                            // is left as it was. This runs whether or not hasItem was true for it.
                            if (currentPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    cacheService.setItemStatus(itemUri, audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else	// No service
                {
                    // Without a playback service, only the file reconciliation runs; no item can
                    // be marked current.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileExists = autoRemoveOld && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists)
                                    {
                                        cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = autoRemoveOld && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                    {
                                        cacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }
            // The primitive result is boxed to Boolean, which onPostExecute casts back.
            return updated;
        }
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a boxed boolean, so this cast and the unboxing in the
            // test below cannot fail.
            Boolean updated = (Boolean)result;
            if (isCancelled())
            {
                return;
            }
            // Only a pass that changed at least one record rebinds the list, which avoids
            // redrawing every row on each scan.
            if (updated && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Audio603663 activity;
    }

    /**
     * Cancelled with interruption and set to null in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * View references are filled lazily by helpers such as setPositionText and refreshPlaybackUi;
     * onStop clears seekBar and titleText, so each use must allow for null.
     */
    private SeekBar seekBar;
    private TextView titleText;
    private TextView positionText;
    private TextView totalTimeText;

    /**
     * Looked up in onCreate and again by setPlayControlsVisible if still null; the two are shown
     * alternately.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick sets the position label from positionVisible and then flips the flag, making the
     * time blink. Pause states start it; resetPositionBlink stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (positionText != null)
            {
                positionText.setVisibility(positionVisible ? View.VISIBLE : View.INVISIBLE);
                positionVisible = !positionVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and sets the flag to true; the second tick
     * shows it and sets it back to false.
     */
    private boolean positionVisible = false;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds if either is set, so a bind still pending when the screen
     * stops is released too.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Assigned in onServiceConnected and set to null only in onDestroy; onStop unbinds without
     * clearing it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: created and
     * registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is created on first use and reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites activeColor when it gets an explicit color or when the toolbar
     * theme attribute resolves. It always sets inactiveColor, either equal to activeColor or to
     * the theme's secondary text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Holds the last background color passed to applyColors that was not -1.
     */
    private int backgroundColor;

    /**
     * "Audio" lowercased gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The argument means "show the pause button": pause is shown only when it is true and the
     * service holds this screen's list; otherwise play is shown. When both buttons exist, one is
     * always VISIBLE and the other GONE.
     */
    private void setPlayControlsVisible(boolean visible)
    {
        boolean playing = visible && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Set in onCreateOptionsMenu only while needRefresh is true; startProgress and stopProgress
     * put the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * True only for expandable playlists; decides whether the refresh item stays in the options
     * menu.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * apply it later. It is also saved with the instance state.
     */
    private boolean progressActive;
    /**
     * With the menu item present, the progress view is attached at once and the pending flag
     * cleared; otherwise only progressActive is set, and onCreateOptionsMenu calls this again once
     * refreshItem is known.
     */
    private void startProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }
    /**
     * Clears the pending flag as well as the action view, so a spinner requested before the menu
     * existed will not appear afterwards.
     */
    private void stopProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }
    /**
     * A null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Inflated when the track-info dialog is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It is null until then.
     */
    private View trackInfoView;
    /**
     * SHUFFLE only tints the current drawable with activeColor. SEQUENTIAL and any other value
     * reset the plain shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        android.widget.ImageButton shuffleIcon = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies the mode to the screen's list and to the service's list, then updates the icon,
     * stores PLAYLIST_MODE and optionally toasts. The service list is shuffled again only when
     * hasSameOrder reports an order different from the freshly shuffled screen list, or when the
     * screen has no list. Switching to SEQUENTIAL only changes the mode field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously. loadShuffleMode reads this value first, so from
                // then on it wins over any mode held by a playlist or by the service.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }
    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in the final tint: activeColor for ALL_TRACKS, inactiveColor for OFF and for
     * any other value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        android.widget.ImageView repeatIcon = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(
                            Audio603663.this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * The service receives the mode through its own setRepeatMode rather than by editing its
     * playlist as setShuffleMode does. The screen's list, the icon and the REPEAT_MODE preference
     * follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener, which must switch on the which argument to tell
        // BUTTON_POSITIVE from BUTTON_NEGATIVE. cancelListener covers dismissal by back press or
        // outside tap.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }
    /**
     * These values serve both as runtime-permission request codes and as the pending sound type.
     * They are matched in onRequestPermissionsResult, so they must differ from the 50 used for the
     * write-settings screen and from codes the base class handles.
     */
    private final static int CONFIRM_RINGTONE = 1;
    private final static int CONFIRM_NOTIFICATION = 2;
    private final static int CONFIRM_ALARM = 3;
    /**
     * A value of -1 means no request is pending. The two fields carry the chosen sound type and
     * track across the settings-screen round trip and the permission prompt, and each exit path
     * resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Before API 23 there is no per-app grant for writing system settings, so this returns true;
     * from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = (android.os.Build.VERSION.SDK_INT >= 23) ?
                Settings.System.canWrite(this) : true;
        return hasPermission;
    }
    /**
     * First stage of setting a sound. It stores the pending request and asks the user to open the
     * system write-settings page. OK launches that page with request code 50, which
     * onActivityResult turns into the storage-permission stage; Cancel or dismissal drops the
     * pending request.
     */
    private void requestSettingsPermission(int requestCode, int pendingTrackIndex)
    {
        permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        String confirmMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMessage,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app, so it
                                // has to match the installed package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestCode = -1;
                                Audio603663.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        Audio603663.this.pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Second stage. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the
     * pending state cleared. Otherwise the permission is requested, after a rationale dialog when
     * the platform says one is due, and onRequestPermissionsResult completes the action.
     */
    private void requestStoragePermission(int requestCode, int pendingTrackIndex)
    {
        permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                // Each code maps to its RingtoneManager type: ringtone, notification or alarm. An
                // unknown code only clears the pending state.
                case CONFIRM_RINGTONE:		setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);		break;
                case CONFIRM_NOTIFICATION:	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);	break;
                case CONFIRM_ALARM:			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);			break;
                default:					break;
            }
            permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String confirmMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmMessage,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reads the field when the button is clicked; it still
                                        // holds requestCode because only the cancel paths reset
                                        // it.
                                        ActivityCompat.requestPermissions(Audio603663.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        Audio603663.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                Audio603663.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }
    /**
     * For the three sound codes, a grant runs setTrackAsSound with the stored track index; a
     * denial or an empty result array does nothing. Any other code is passed to the base class.
     * The pending fields are reset in every case, including codes this class did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONFIRM_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONFIRM_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONFIRM_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Each flag decides both whether onCreateItemContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;

    /**
     * Looked up lazily, like the other time and title labels.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }
    /**
     * A value of -1 asks for colors derived from the toolbar theme: activeColor becomes that
     * theme's text color, or keeps its previous value when the theme attribute does not resolve.
     * Because opaque white is also -1 as an int, passing it takes this theme path. Transport icons
     * and labels get activeColor; the shuffle and repeat icons start with inactiveColor until
     * updateShuffleIcon and updateRepeatIcon apply the real modes.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
                activeColor = defaultColor;
            }
        }
        else
        {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        // The theme attribute is resolved again here, so the secondary color is also derived when
        // an explicit color was passed.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, resId), activeColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }
    /**
     * A backgroundColor of -1 leaves the controls background unchanged. toolbarTextColor is passed
     * through unchanged, so -1 there also selects theme-derived colors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int toolbarTextColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            android.widget.LinearLayout controls = (android.widget.LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }
    /**
     * When true, whichever of onServiceConnected or refreshPlaylistView first has both a playlist
     * and a service plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as an action with an icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Its reference is stored so that a
        // spinner requested earlier (progressActive) can be attached now through startProgress.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                startProgress();
            }
        }
        else
        {
            refreshItem = null;
        }
        if (!needRefresh)
        {
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Before each display, the submenu entry for the current mode is checked. Any shuffle mode
        // other than SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode falls back to
        // repeat_mode_off.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:		resId = R.id.repeat_mode_single;	break;
                    case ALL_TRACKS:	resId = R.id.repeat_mode_all;		break;
                    case OFF:
                    default:			resId = R.id.repeat_mode_off;		break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unmarked fall through to the base class. The shuffle entries never set this
        // flag, so after switching mode they also reach super.onOptionsItemSelected. The repeat
        // entries count as handled only when a playlist exists.
        boolean actionHandled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always shows the no_current_track message; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                actionHandled = true;

                // The scroll position is saved first so that refreshPlaylistView can restore it
                // when the EXPANDED broadcast delivers the rebuilt list.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio603663_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603663");

                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                // Despite the variable's name, only isPrepared is tested, so the service's track
                // is shared even when it belongs to another list.
                boolean playingCurrentPlaylist = (audioService != null) && audioService.isPrepared();
                if (playingCurrentPlaylist)
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title; when it is present,
                    // only the current track's URI, if it has one, goes into the text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.hasUrl())
                    {
                        String uri = currentTrack.uri;
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Last fallback when both sources gave nothing: NowPlayingFormatter describes
                // selectedIndex, which starts at -1.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                actionHandled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop is sent as a start command carrying the service's stop action, not as a
                // direct call on the bound instance.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                actionHandled = true;
                break;
            }
        }
        if (actionHandled)
            return true;
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        // Saves the track-info dialog state (pending item, shown flag, scroll offset and texts),
        // the last live-stream URI that gave no metadata, the spinner and refresh flags,
        // expandability and the title text. onCreate reads the same keys back.
        super.onSaveInstanceState(out);
        if (pendingItem != null)
        {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            android.view.View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressActive);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved so a recreated screen
     * knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text; restored by a posted scrollTo in onPrepareDialog and
     * reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is active. It is
     * saved as a Parcelable so onPrepareDialog can start the fetch again for a recreated dialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * The URI of the last live stream that returned no metadata. isNewHtml compares against it to
     * avoid querying that stream again.
     */
    volatile String lastBadHtml;
    /**
     * Copy of the title label's text, kept by setTrackTitle. The receivers and refreshPlaybackUi
     * compare it with no_track instead of reading the view.
     */
    private String statusText;
    /**
     * May be called from a task callback, so all dialog work is posted to handler, which runs on
     * the main thread. The task and pending item are cleared first, so a later cancel of the
     * progress dialog finds nothing to stop.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Album, artist and year are emptied on each call, so the dialog shows only
                    // the fields set below.
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    // The comparison with TrackMetadata.empty() is by reference, so it relies on
                    // empty() returning one shared instance.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        // For an item titled Radio whose stream reports the song Tune, the title
                        // becomes Radio, a blank line, then Tune; with no song title, only Radio.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // Any non-zero status counts as online.
                        boolean online = metadata.status != 0;
                        String metadataText = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadataText += newLine;
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each filled through its own format
                        // string.
                        metadataText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        metadataText += newLine;
                        metadataText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        metadataText += newLine;
                        metadataText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        metadataText += newLine;
                        metadataText += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = metadataText;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shown only after every field is set, because onPrepareDialog reads them to
                    // fill the view.
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata is not queried again while it is the
                    // last one.
                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty())))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Order matters. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before any list is shown, and saved state is restored before deciding
     * whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603663_activity_title);

        // music_controls starts as a ViewStub. With the inflated id set to NO_ID, the inflated
        // view keeps the id from its own layout, which later lookups such as applyColors rely on.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflatedNode = playerStub.inflate();
            if (inflatedNode == null)
            {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in adapter contents do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a metadata fetch was in progress; it forces a zero max age for the
            // playlist load below.
            gettingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means there is no track to autoplay. The value is consumed once the service
            // connects or the playlist view refreshes. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent and the screen
        // waits for its broadcast. On a fresh start only expandability is recomputed, and the
        // spinner is shown while expanding.
        if (!Audio603663_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable decides from the track type and file arrays whether the list must come
            // from the manager service.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603663_track_types, R.array.Audio603663_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The max age is 0 while a track-info dialog is up or being fetched, otherwise one
                // day (86,400,000 ms); it is passed to the manager as MAX_AGE_MILLISECS.
                loadPlaylist((showingTrackInfo || gettingInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that is not expandable is built on the spot from the resource arrays with
                // the stored modes and shown at once; its key matches the one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio603663/playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio603663_track_files,
                        R.array.Audio603663_track_titles, R.array.Audio603663_track_descriptions,
                        R.array.Audio603663_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603663_track_types, R.array.Audio603663_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio603663_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Colors are derived from the toolbar theme once all views, including the inflated
        // controls, exist.
        applyThemeColors(-1);
    }
    private int displayRotation = -1;
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so this save does not compete with one in progress.
        if (playlistExpandable && !Audio603663_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService must also be called for a bind that has not yet connected, because
        // bindService was already issued.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheBound holds bindService's return value, so it is true from the moment the bind is
        // accepted, before onServiceConnected.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // With the receivers unregistered, no broadcasts reach the screen while stopped; onStart
        // registers new instances.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // Cleared view references are found again by the lazy lookups and by refreshPlaybackUi on
        // the next start.
        titleText = null;
        seekBar = null;
        stopProgress();
    }
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheHelper;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder must be a ServiceBinder; the cast throws ClassCastException otherwise.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Each connection switches the service to audio_cache.dat and then merges this
            // screen's own cache file into it.
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603663_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    /**
     * On connection the controls are refreshed, the paused blink resumed and the two lists
     * reconciled. Then any requested autoplay runs: the intent's AutoPlayTrack first, otherwise
     * track 0 when autoPlayPending is set.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list with autoplay
                // off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already holds the same list, the screen adopts the
                    // service's instance, so both share one current index and the adapter shows
                    // it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // If the service held a different non-empty list, it keeps it until playTrack here
                // hands it this one. The requested index is consumed so it does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * A value of -1 means no track to autoplay; any value of 0 or more is played once and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Restored from saved state or recomputed in onCreate. It decides whether onStop saves and
     * onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;

    /**
     * Binds the playback service with a START intent and player type 0, binds the cache service,
     * registers the three receivers and refreshes the controls. The guards keep repeated onStart
     * calls from binding or registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            // The added category does not exclude senders that set none, since an intent matches
            // when every category it carries is in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // If audioService is still null here, the no-track state is shown; onServiceConnected
        // refreshes again once the service arrives.
        refreshPlaybackUi();
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. The
        // result code is ignored and canWriteSettings is checked directly; if writing is allowed
        // and a request is pending, the flow moves to the storage-permission stage.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only for expandable lists: the manager's stored status picks the refresh, with EXPANDED
        // re-expanding and SAVED reloading with a one-day max age. Any other status leaves the
        // list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio603663_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * Starts at -1; it is only passed to NowPlayingFormatter.format as the last fallback for share
     * text.
     */
    int selectedIndex = -1;

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    // The screen's list is handed to the service and its current index played, or
                    // index 0 without a list. Player type 0 matches the value used when binding.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        if (playlist != null)
                        {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        }
                        else
                        {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", 0);
                        }
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEvent();
                        getString(R.string.Audio603663_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603663");
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When the service holds this list, it is told to step back. Otherwise only
                    // the screen list's current index moves, without starting playback, and the
                    // rows are rebound.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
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
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // The MANUAL reason is passed so Playlist can treat this step as a user
                        // action.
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
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so the button switches it to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Each press moves to the next mode, OFF to ONE_TRACK to ALL_TRACKS and back
                    // to OFF, with a toast naming the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }
    /**
     * Last step of setting a sound. It requires mounted external storage and a valid index,
     * refuses live streams and, for ringtones, devices without a phone radio. It then passes the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService, whose result
     * returns as a local broadcast.
     */
    private void setTrackAsSound(int index, int type)
    {
        if (isStorageMounted())
        {
            if ((playlist != null))
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * statusText is updated even when the label cannot be found, so saved state and the no_track
     * checks follow the intended text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type)
    {
        int resId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }
    /**
     * Context items encode the action in the group id and the playlist position in the item id, as
     * set by onCreateItemContextMenu. An item id of -1 or an unknown group goes to the base class.
     * Groups 1 to 3 start the permission flow, 4 shares, 6 shows track info, and 11 to 19 drive
     * downloads and playback of the chosen row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:	// Ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        // With writing to settings already allowed, the settings stage is skipped
                        // and the flow goes straight to the storage permission.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(CONFIRM_RINGTONE, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONFIRM_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2:	// Notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(CONFIRM_NOTIFICATION, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONFIRM_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case 3:	// Alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(CONFIRM_ALARM, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONFIRM_ALARM, index);
                        }
                    }
                    break;
                }
                case 4:	// Share
                {
                    if (contextShareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns an empty string only for an item
                                // with no title and no URI; that case falls back to the
                                // NowPlayingFormatter text.
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, NowPlayingFormatter.format(this, selectedIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:         // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the metadata fetch.
                            pendingItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11:	// Download and play
                {
                    if ((playlist != null))
                    {
                        Intent intent = null;
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null)
                        {
                            // For a downloadable item that is not a live stream, a PLAY intent for
                            // this row is wrapped in a PendingIntent and given to the cache as the
                            // action to run when the download is ready. A second PendingIntent,
                            // wrapping a manager LOAD intent for this screen's playlist file, goes
                            // with it.
                            if (playItem.isDownloadable() && !playItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this PendingIntent from matching, and
                                // so replacing, an earlier one built from an equal intent.
                                final int requestId = RequestCodes.next();
                                Playlist itemPlaylist = playlist;
                                String trackName = playItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                                if (itemPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio603663_PlaylistManager.getActionPrefix());
                                if ((trackName != null) && !trackName.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", trackName);
                                }
                                Intent loadIntent = Audio603663_PlaylistManager.createLoadIntent(this, defaultPlaylistFilename);
                                playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent intentOnReady = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (intentOnReady != null)
                                {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD start command carries the same URI, the autoplay
                                    // flag and the PendingIntent.
                                    if (cacheService != null)
                                    {
                                        cacheService.downloadItem(playItem.uri, false, true, intentOnReady);
                                    }
                                    else
                                    {
                                        intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", playItem.uri);
                                        intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", intentOnReady);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getString(R.string.Audio603663_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio603663");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:	// Cancel download
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 16:	// Pause
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and Stop act only when this row is the service's current item of
                        // this same list; any other row is ignored.
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (currentItem)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:	// Stop
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (currentItem)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18:	// Reset to beginning
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updateUi = false;
                        // For the current row, the service also seeks to 0. For any row, the
                        // stored cache progress is set to 0 when the cache service is bound, and
                        // the list is rebound so the change shows.
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (currentItem)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updateUi = true;
                        }
                        if (updateUi)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 12:	// Download
                {
                    if ((playlist != null))
                    {
                        Intent intent = null;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Only downloadable items that are not live streams are queued,
                            // through the bound service or, failing that, a DOWNLOAD start command
                            // with autoplay off.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadWithDefaults(audioItem.uri);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 19:	// Delete
                {
                    if ((playlist != null))
                    {
                        Intent intent = null;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deletes the cached copy through the bound service, or sends a DELETE
                            // start command when the service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row and log the same analytics event.
                case 14:	// Play
                case 15:
                {
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio603663_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603663");
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Entries are added only for a valid position. Each item id is the position and each group id
     * the action, matching onContextItemSelected. A null item still gets the sound and share
     * entries but no track-info entry, and the ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Builds the two managed dialogs: an indeterminate progress dialog whose cancel stops a
     * running metadata task, and the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill. OK and cancel on the info dialog both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        android.app.ProgressDialog progressDialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                progressDialog = new android.app.ProgressDialog(Audio603663.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; removeDialog then discards the managed
                        // dialog so the next showDialog builds a new one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio603663.this).
                        setTitle(R.string.track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch so its callback does not post to this instance after it is
        // gone.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        // The service reference is cleared here, not in onStop.
        audioService = null;
        super.onDestroy();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is saved on each pause so that restoreListPosition can bring
        // it back.
        saveListPosition();
        retainingInstance = false;
    }
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * For the progress dialog, a metadata source is chosen for pendingItem. Live streams use
     * MetadataFetchTask unless their URI is lastBadHtml, assets use AssetInfoTask on a descriptor
     * under the playlist folder, and everything else uses FileInfoTask; each path ends in
     * showTrackInfo. For the info dialog, the stored texts are copied into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream that last returned no metadata is not fetched again; the dialog
                        // opens at once with empty metadata.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataFetchTask.LoadCallback streamListener = new MetadataFetchTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // Get track info from stream
                            MetadataFetchTask nonMediaTask = new MetadataFetchTask(streamListener);
                            metadataTask = nonMediaTask;
                            nonMediaTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset())
                    {
                        String assetPath;
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // With folder music and URI a.mp3 the asset path is music/a.mp3; with
                            // a null or empty folder it is a.mp3.
                            assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                            // openFd throws for a missing asset or one stored compressed; the
                            // catch below then opens the dialog with empty metadata.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // With nothing pending, the progress dialog is removed in a posted call, after
                    // onPrepareDialog has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title is shown as the track_has_no_title text.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text together when its text is non-empty and
                    // hides all three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text. It restores the offset saved in onSaveInstanceState, or 0 for
                            // a new dialog.
                            final android.widget.ScrollView scrollView =
                                    (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }
    /**
     * Returns false for null and for the one URI that last gave no metadata; any other stream,
     * including earlier failures, is tried again.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }
    /**
     * True only when there is a service reference whose playlist isSamePlaylist with the screen's;
     * the service may be idle. Most control updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Looked up lazily; resetPositionBlink does nothing until this has found the label once.
     */
    private void setPositionText(String position)
    {
        if (positionText == null)
        {
            positionText = (TextView)findViewById(R.id.time_current);
        }
        if (positionText != null)
        {
            positionText.setText(position);
        }
    }

    /**
     * Stopping the timer and forcing the label visible undoes a blink that stopped while the label
     * was hidden.
     */
    private void resetPositionBlink()
    {
        if ((blinkTimer != null) && (positionText != null))
        {
            blinkTimer.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; ids not handled here go to the base class's
     * onCreateDialog.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private final static int DIALOG_TRACK_INFO = 2;
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Scrolls to the saved row, 0 by default. getPreferences is this activity's own file, separate
	 * from the one getAppPrefs opens.
	 */
	private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are stored with the scroll position
                    // when a list exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * One file name is used for load, save, expand and the LOAD intent attached to
     * download-and-play.
     */
    private static final String defaultPlaylistFilename = "Audio603663_playlist.json";

    // Carries the service's current track and state over to a newly loaded playlist.
    private void copyPlaybackState(Playlist newPlaylist)
    {
        // Both receiver callers assign the field before calling, so playlist and newPlaylist are
        // the same object here. A service list identical to it only copies the state. A service
        // holding an unrelated list returns early without a handover. Otherwise the service's
        // current index is kept when its item matches the service's current item; if not, that
        // item is looked up in the new list by identity, then by URI.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // If the service's list is at index 4 and that row holds the service's current
                    // item, the new list also moves to 4 when valid. If the index is -1 but the
                    // item sits at row 2 of the new list, indexOf gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied only when the service had a list, so a list handed to a service without
                // one keeps its own player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * else swaps the list in; then the scroll position is restored. With a service present, a
     * pending autoplay starts only if the service is stopped, or paused on another list, so a
     * playing service is never interrupted. autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio603663));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A paused service on this same list keeps its place instead of jumping to the
                // autoplay track.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Rebuilds the controls from the service. For this screen's list and a prepared player it sets
     * the seek-bar max from the duration, progress and labels from the position, the title only
     * when empty or no_track, and starts the one-second progressUpdater while playing. Otherwise
     * the seek bar is disabled and the no-track state shown.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // If getDuration returns 180000 and getPosition 90000, the thumb sits halfway
                    // and both values are formatted by TimeFormatter for the labels.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if ((titleText == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setPositionText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is attached on each refresh. It seeks only for user drags while the
                // service holds this list; for another list only the label changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setPositionText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Shows pause while the service is playing this list and play otherwise.
                setPlayControlsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setPositionText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetPositionBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Polls the position every second and reschedules itself only while the service reports
	 * playing, so the loop ends on pause or stop and refreshPlaybackUi starts it again. A position
	 * of -1 is passed to the seek bar, which clamps it to 0, and labelled 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setPositionText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setPositionText("0:00");
                    }
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressUpdater,
								DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio603663_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603663");
    }
    /**
     * Sets the screen list's current index first, then reads the row from the adapter; a row it
     * cannot provide returns early, with the index already changed. With a service, the list is
     * handed over with autoplay off and a PLAY start command sent for the position. If the service
     * is not yet bound, the same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(position) : null;
		if (item == null)
			return;
        if (audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title reference makes the next setTrackTitle look the label up again.
            titleText = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }
    private static boolean isStorageMounted()
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}
    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * removes the ringtone option and blocks setting a ringtone.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }
    /**
     * Asks the manager service to read defaultPlaylistFilename with the given MAX_AGE_MILLISECS;
     * the result returns to PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long cacheValidityInMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.action.LOAD",
                null, this, Audio603663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", defaultPlaylistFilename);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheValidityInMillisecs);
        startService(intent);
    }
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.action.SAVE",
                null, this, Audio603663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", defaultPlaylistFilename);
        // The list reaches the manager through its static current-playlist slot rather than
        // through the intent, so it must be set before startService.
        Audio603663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void expandPlaylist()
    {
        // Uses the application context for the intent. It primes the manager's current playlist
        // with a builder-made list that carries this screen's key, modes and owner class, sends
        // the resource array ids to expand and save, and shows the spinner until EXPANDED or
        // ERROR.
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603663.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio603663_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603663/playlist_15";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603663_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603663_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603663_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603663_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603663_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", defaultPlaylistFilename);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }
    /**
     * Example: title 'Song', album 'LP', no artist, year '2001' and a link give 'Song (LP, 2001)'
     * followed by a space and the URI. Without a title, only the URI is used. A non-empty result
     * is passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                nowPlayingText = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = (album != null) && (album.length() > 0);
                boolean includeArtist = (artist != null) && (artist.length() > 0);
                boolean includeYear = (year != null) && (year.length() > 0);
                // Details appear in parentheses only if at least one of album, artist or year is
                // non-empty, always in that order and separated by commas.
                if (includeAlbum || includeArtist || includeYear)
                {
                    nowPlayingText += " (";
                    if (includeAlbum)
                    {
                        nowPlayingText += album;
                        if (includeArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (includeYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (includeArtist)
                    {
                        nowPlayingText += artist;
                        if (includeYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (includeYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                nowPlayingText = item.uri;
            }
        }
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }
    /**
     * Stores the shuffle and repeat modes, separate from the activity's own preferences that hold
     * the list position.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode falls back to SEQUENTIAL when nothing is stored, so the playlist and
        // service values below are used only if it returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, the stored value or its default OFF wins; the playlist and service
        // fallbacks apply only when loadRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultModeName);
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // ShuffleMode constant, such as a name saved before a constant was renamed.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String defaultModeName = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultModeName);
            // The same valueOf rule applies: the stored REPEAT_MODE must name an existing
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionEnabled = true;
}
