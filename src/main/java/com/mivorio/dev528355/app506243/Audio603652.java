/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a controls bar for play and pause, previous and next, seeking, shuffle and repeat. The playlist
 * is either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio603652_PlaylistManager. The manager and the audio service report back through local
 * broadcasts, and the receivers for these update currentPlaylist and the controls on the main
 * thread. Each row's context menu offers track info in a dialog, sharing, setting the track as a
 * ringtone, notification or alarm sound after permission checks, and cache downloads through
 * AudioCacheService. Services are bound and receivers registered in onStart and released in
 * onStop, and shuffle and repeat modes persist in a SharedPreferences file.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. Most fields are package-visible or read
 * directly by the inner receivers, connections and CacheSyncTask, so they share this activity's
 * state without accessors.
 */
public class Audio603652
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
   * onCreate reads the showing-track-info and last-bad keys by their literal strings, so those
   * literals must stay equal to these constants.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
  private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  /**
   * These three keys go into the activity's own getPreferences file through saveListPosition,
   * while the shuffle and repeat keys below go into the named file returned by preferences().
   */
  private static final String TRACK_LIST_POSITION_KEY = "listIndex";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Becomes the current cache file as soon as the cache service connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  /**
   * Vertical scroll offset of the track-info dialog's ScrollView, captured only while that dialog
   * is showing and reapplied by a posted scroll in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the text shown by dialog 2; showTrackInfo fills them,
   * onPrepareDialog hides each section whose string is null or empty, and all of them survive
   * recreation through the Bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; null means no fetch is
   * pending, and a non-null value restored from the Bundle makes onCreate treat the track-info
   * dialog as being restored.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it;
   * showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Location of the last live stream that returned no metadata; differsFromLast compares against
   * it so that stream is shown with empty metadata instead of being fetched again, and it is
   * volatile because fetch callbacks and the UI thread both touch it.
   */
  volatile String lastBadHtml;

  private boolean retainingInstance;
  /**
   * Playlist shown by the list; onServiceConnected may replace it with the service's own instance
   * when both describe the same playlist, after which the list and the service share one object.
   */
  private Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it for
   * null and do nothing, or fall back to local behaviour, when the service is not connected.
   */
  private AudioService audioService;
  private TrackInfoLoader trackInfoLoader;
  /**
   * Set when the cache service connects and cleared in onStop; cache actions call it directly when
   * set and otherwise send an equivalent intent through startService.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;

  private int controlsBackgroundColor;
  /**
   * True when a refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is available.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
   * playlists and saved across recreation.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private MenuItem refreshMenuItem;
  /**
   * True when the track resource arrays describe a playlist that must be expanded by the manager;
   * it selects between the manager path and building the playlist directly in onCreate.
   */
  private boolean playlistIsExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are ready; refreshList and
   * onServiceConnected consume it.
   */
  private boolean autoPlayFirst;
  int currentTrackIndex = -1;
  /**
   * The pending ringtone type (1 ringtone, 2 notification, 3 alarm) and row index survive the
   * permission dialogs and the settings screen; -1 in either means nothing is pending, and every
   * exit path resets both.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * and restored, and compared against the no-track string to decide whether a stop clears the
   * title.
   */
  private String statusText;
  /**
   * Holds the result of bindService, so a bind that the system refused is retried on the next
   * onStart instead of being unbound in onStop.
   */
  private boolean cacheServiceBound;

  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * bindingPending is set before bindService returns and serviceBound only when the connection
   * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so a
   * bind still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareMenuItem = true;
  private boolean showShareItem = true;
  /**
   * Flipped by each blinkTimer tick to alternate the current time between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so posted runnables run on the UI thread; it is
   * used to show and remove dialogs outside the callback that asked for them.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate; it stays -1 when no display is returned.
   */
  private int initialRotation = -1;

  private int autoPlayTrackIndex = -1;

  /**
   * Shared by every instance of this screen; shouldShowAds asks it whether ads are enabled.
   */
  private static AdPolicy adPolicy = new AdPolicy();
  private static boolean enabled = true;

  /**
   * A primary of -1 leaves the controls background alone; any other value paints the inflated
   * controls bar. The secondary value is then passed to the one-argument applyColors, where -1
   * means take the toolbar theme's text colour.
   */
  @Override
  protected void applyColors(int primary, int secondary)
  {
    if (primary != -1)
    {
      controlsBackgroundColor = primary;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(controlsBackgroundColor);
    }

    applyColors(secondary);
  }

  /**
   * Builds a row's context menu only for a valid position; every item's id is the row position and
   * its group id selects the action in onContextItemSelected. The share, notification and alarm
   * entries are added even when the item itself is null, with only the header falling back to a
   * generic title.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    {
      AudioItem audioItem = currentPlaylist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Group 6 is the track-info action; it is added only when the item exists because the info
        // dialog needs the item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is added only when isNonPhoneDevice returns true, which is the same
      // condition setAsRingtone checks before allowing the ringtone type.
      if (showRingtoneItem)
      {
        if (isNonPhoneDevice())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationItem)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmItem)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareItem)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getActivityClasses()
  {
    String[] required = getResources().getStringArray(R.array.activity_000_classes);
    return required;
  }

  @Override
  protected String getActivityType()
  {
    return "Audio";
  }

  /**
   * Negative positions are ignored. The Play analytics event is logged after calling playTrack
   * even when playTrack returns early because no service is connected or the row has no item.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    eventName();
    getString(R.string.Audio603652_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603652");
  }

  @Override
  protected String getActivityTitle()
  {
    String title = getString(R.string.Audio603652_activity_title);
    return title;
  }

  /**
   * Delegates to the shared static AdPolicy with the key "none".
   */
  @Override
  protected boolean shouldShowAds()
  {
    return adPolicy.isEnabled(this, "none");

  }

  @Override
  protected void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Adds a banner to the content ad layout after the superclass loads its ads; onCreate also loads
   * the same banner directly.
   */
  @Override
  public void loadAds()
  {
    super.loadAds();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, layout);
  }

  /**
   * Receives the audio service's local broadcasts and returns at once unless the service is
   * playing this screen's playlist, so events about another playlist never change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      final boolean playingCurrent = isPlayingCurrentPlaylist();
      if (!playingCurrent)
        return;

      if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
        intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException when the state extra names no constant and
        // NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state)
        {
          // Preparing counts as playing for the buttons, so pause shows while the track loads, and
          // the seek bar and time restart from zero.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // The seek bar is looked up again here because onStop drops the cached reference. The
          // title is cleared on stop unless it currently shows the no-track text, which is left in
          // place.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(Audio603652.this.getString(R.string.no_track)))
              setTrackTitle("");
            break;

          // Pausing shows the play button and starts blinking the current time; Playing and
          // Preparing stop the blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;

          default:
            break;
        }

        // Every state change rebinds all rows; recyclerView is set in onCreate and is assumed
        // non-null here.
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
          // The seek position uses the same units as the seek bar's progress and max, which
          // updateControls sets from the service's duration; TimeFormatter turns it into the time
          // label.
          int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // A missing or empty title becomes the no-track text. When the service is stopped, a real
        // title is replaced by an empty one unless the current status already shows no-track,
        // matching the Stopped case above.
        String trackTitle = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
        if (trackTitle == null || trackTitle.length() == 0)
          trackTitle = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            trackTitle = "";
        }
        setTrackTitle(trackTitle);
      } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action))
      {

      }
      else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action))
      {
        // An error message replaces the track title; a broadcast without a message changes
        // nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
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
      } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Receives the playlist manager's results: a loaded or expanded playlist replaces
   * currentPlaylist and is handed to the service, a failed load starts an expansion, and an
   * expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean playingCurrent;
      String action = intent.getAction();
      if ("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before currentPlaylist is replaced: the service counts as playing this screen's
        // list when it has no playlist or has the same playlist as the old one, so in both cases
        // it is given the new object below.
        if (audioService == null)
          playingCurrent = false;
        else
          playingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
        // Modes are read before the replacement, so when the preferences give none the fallback
        // comes from the old playlist, and the new playlist inherits them.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist playlist = Audio603652_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          // syncServicePlaylist first moves the new list's current index onto the service's
          // playing item, then the list is redrawn and the icons refreshed.
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());
          // A freshly loaded playlist is written back through the manager; the expanded case skips
          // this because expandPlaylist already asks the manager to save after expanding.
          saveTrackList();
          if (playingCurrent)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          updateControls();
          // A playlist loaded while the service is paused on it restarts the blinking time, since
          // updateControls stops blinking when it resets the controls.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When loading yields no playlist, a fresh expansion is started, whose result arrives
        // later as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null)
          playingCurrent = false;
        else
          playingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist playlist = Audio603652_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());
          if (playingCurrent)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      } else if ("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws for a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
   * Request code 50 is the one requestWriteSettings uses to open the system write-settings screen.
   * On return the pending ringtone request continues only if permission is now granted and both
   * pending values are set; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      // Returning from Settings
      if (canWriteSettings())
      {
        // User has granted permission
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
      } else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the controls bar; a null view is ignored, and most buttons do nothing while no service
   * is connected.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (audioService != null)
      {
        // Play always hands currentPlaylist to the service first, then asks it to play the
        // playlist's current index, or index 0 when there is no playlist.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        eventName();
        getString(R.string.Audio603652_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603652");
      }
    } else if (viewId == R.id.pause)
    {
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.stop)
    {
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.prev)
    {
      // When the service plays this list it moves to the previous track itself; otherwise only the
      // local selection moves back and the rows are redrawn, without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(serviceIntent);
        return;
      }

      if (currentPlaylist != null)
      {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next)
    {
      // Same split as for previous: the service advances when it plays this list, otherwise only
      // the local playlist advances with the MANUAL reason.
      if (isPlayingCurrentPlaylist())
      {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
        return;
      }

      if (currentPlaylist != null)
      {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle)
    {
      // Shuffle toggles between two states; any mode other than SEQUENTIAL turns shuffle off.
      Playlist.ShuffleMode shuffleMode = currentShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast naming the new
      // mode each time.
      Playlist.RepeatMode repeatMode = currentRepeatMode();
      switch (repeatMode)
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

        default:
          break;
      }
    }
  }//onClick

  /**
   * The menu item id is the row position set in onCreateItemContextMenu and the group id picks the
   * action; an id of -1 or an unknown group goes to the superclass. Any handled group returns true
   * even when its action does nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = false;
    int position = item.getItemId();
    if (position != -1)
    {
      result = true;
      int groupId = item.getGroupId();
      switch (groupId)
      {
        // Groups 1 to 3 first need permission to write system settings; with it,
        // setRingtoneWithPermission goes on to check storage permission, and without it
        // requestWriteSettings asks through the settings screen. The numbers 1 to 3 are later
        // reused as permission request codes.
        case 1:
          if (showRingtoneItem)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(1, position);
            else
              requestWriteSettings(1, position);
          }
          break;

        case 2:
          if (showNotificationItem)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(2, position);
            else
              requestWriteSettings(2, position);
          }
          break;

        case 3:
          if (showAlarmItem)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(3, position);
            else
              requestWriteSettings(3, position);
          }
          break;

        // Share sends the listening-to text for the tapped row; when that text is empty, a
        // fallback built by NowPlayingFormatter from currentTrackIndex is shared instead.
        case 4:
          if (showShareItem)
          {
            Intent intent = null;
            if (currentPlaylist != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(position);
              if (audioItem != null)
              {
                String text = listeningToText(audioItem);
                if (text.length() == 0)
                  text = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentTrackIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              startActivity(intent);
          }
          break;

        // Track info only records the item and shows progress dialog 3; the fetch itself starts in
        // onPrepareDialog, which runs on each showDialog call.
        case 6:
        {
          if (currentPlaylist != null)
          {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null)
            {
              gettingTrackInfo = audioItem;
              showDialog(3);
            }
          }
        }
        break;

        // Downloads a track and plays it when the download finishes. Null, non-downloadable and
        // live-stream items are skipped. The PLAY intent carries the row, playlist id, manager
        // prefix, optional title and a nested PendingIntent that reloads the saved playlist JSON,
        // and is handed to the cache service as the autoplay intent.
        case 11:
        {
          if (currentPlaylist == null)
            break;

          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
            break;

          // With flags 0, getService returns an existing PendingIntent that matches and keeps its
          // old extras, so each PendingIntent here takes a fresh request code from
          // RequestCodes.next to carry this call's extras.
          int requestCode = RequestCodes.next();
          Playlist playlist = currentPlaylist;
          String title = audioItem.title;
          Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);
          serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
          serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
          if (playlist != null)
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", playlist.id);
          serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603652_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty())
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
          Intent loadIntent = Audio603652_PlaylistManager.createLoadIntent(this, "Audio603652_playlist.json");
          PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
          serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
          PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
          if (pending != null)
          {
            // The bound cache service is called directly; otherwise an equivalent DOWNLOAD intent
            // with the autoplay PendingIntent starts the cache service.
            if (audioCacheService != null)
              audioCacheService.downloadItem(audioItem.uri, false, true, pending);
            else
            {
              Intent cacheServiceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
              cacheServiceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
              cacheServiceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pending);
              startService(cacheServiceIntent);
            }
            eventName();
            getString(R.string.Audio603652_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603652");
          } else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

        // Downloads a track for later, without autoplay, under the same checks as the
        // download-and-play action.
        case 12:
        {
          if (currentPlaylist == null)
            break;

          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
            break;

          if (audioCacheService != null)
            audioCacheService.downloadWithDefaults(audioItem.uri);
          else
          {
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
            startService(serviceIntent);
          }
        }
        break;

        // Cancelling a download works only while the cache service is bound; without it nothing
        // happens.
        case 13:
        {
          if (currentPlaylist == null)
            break;

          if (audioCacheService != null)
          {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

        // Pause from the menu acts only when the tapped row is the service's current track of this
        // same playlist; auto-play is switched off before the pause is sent.
        case 16:
        {
          if (audioService == null || currentPlaylist == null)
            break;

          boolean hit = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          if (hit)
            hit = currentPlaylist.isCurrentIndex(position);

          if (!hit)
            break;

          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

        // Stop from the menu uses the same current-track check as pause.
        case 17:
        {
          if (audioService == null || currentPlaylist == null)
            break;

          boolean hit = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          if (hit)
            hit = currentPlaylist.isCurrentIndex(position);

          if (!hit)
            break;

          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

        case 14:
        case 15:
          playTrack(position);
          eventName();
          getString(R.string.Audio603652_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio603652");
          break;

        // Restarts a track from zero. For the service's current track it seeks to 0 and also
        // zeroes the cached progress; for any other row only the cached progress is zeroed, and
        // only when the cache service is bound. Rows are redrawn only when something changed.
        case 18:
        {
          boolean refreshList = false;

          if (audioService == null || currentPlaylist == null)
            break;

          boolean hit = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          if (hit)
            hit = currentPlaylist.isCurrentIndex(position);

          if (hit)
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
            refreshList = true;
          } else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
            refreshList = true;
          }

          if (refreshList)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

        // Deletes the track's cached copy, directly through the bound cache service or through a
        // DELETE intent when it is not bound.
        case 19:
        {
          if (currentPlaylist == null)
            break;

          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem == null)
            break;

          if (audioCacheService == null)
          {
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
            startService(serviceIntent);
          }
          else
            audioCacheService.deleteItem(audioItem.uri);
        }
        break;

        default:
          result = super.onContextItemSelected(item);
          break;
      }
    }
    else
      result = super.onContextItemSelected(item);
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    boolean restoringTrackInfo = false;
    // The LocalBroadcastManager is needed before onStart registers the receivers.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio603652_activity_title);

    // The stub is replaced by the controls layout; an inflated id of NO_ID leaves the inflated
    // root with the id its layout gives it, and the stub is hidden if inflation returns nothing.
    ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsView != null)
    {
      musicControlsView.setLayoutResource(R.layout.music_controls);
      musicControlsView.setInflatedId(View.NO_ID);
      View controlsView = musicControlsView.inflate();
      if (controlsView == null)
        musicControlsView.setVisibility(View.GONE);
    }
    // Play and pause are cached in fields because updatePlayPauseButtons toggles them often; the
    // other buttons only need their click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    // The layout must contain the recycler, since later code calls it without a null check; fixed
    // size lets the RecyclerView skip relayout when adapter contents change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // On recreation the track-info state comes back; restoringTrackInfo becomes true when the info
    // dialog was showing or a fetch was pending, which changes the maximum age used for loading
    // below.
    if (savedInstanceState != null)
    {
      boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showing;
      showingTrackInfo = showing;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (gettingTrackInfo != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Restoring the status text calls setTrackTitle, which also looks up the title view at this
      // point.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null)
    {
      // -1 means no track to auto-play. onServiceConnected or refreshList consumes the value and
      // resets it. It is read on a fresh start only, so a recreated screen does not play it again.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // When the manager is idle, this screen decides how to get its playlist; when the manager is
    // busy, the playlist arrives later as a broadcast handled by PlaylistManagerReceiver.
    if (!Audio603652_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603652_track_types, R.array.Audio603652_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // A saved playlist may be up to 86400000 ms (24 hours) old, or must be fresh (age 0) when
        // the track-info dialog is showing or being restored; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : 86400000;
        loadTrackList(maxAgeMillis);
      }
      else
      {
        // A non-expandable playlist is built straight from the four resource arrays with the same
        // key and modes that expandPlaylist uses, then shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603652/playlist_8";
        expander = expander.addTracks(this, R.array.Audio603652_track_files, R.array.Audio603652_track_titles, R.array.Audio603652_track_descriptions, R.array.Audio603652_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        currentPlaylist = expander.build();

        refreshList();
      }
    }
    else
    {
      // Only a fresh start recomputes expandability here; a recreated screen keeps the restored
      // values, and a running expansion shows the spinner.
      if (savedInstanceState == null)
      {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603652_track_types, R.array.Audio603652_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      boolean expanding = Audio603652_PlaylistManager.isExpanding(this);
      if (expanding)
        startRefreshAnimation();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // Keeps the display rotation at creation time; no later code in this class reads it.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      initialRotation = display.getRotation();

    // -1 makes the controls take their colours from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; other ids
   * go to the superclass. Both ways of closing dialog 2 clear showingTrackInfo, so it is not shown
   * again after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    AlertDialog.Builder builder;
    switch (id)
    {
      case 2:
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this).setTitle(R.string.track_info);
        builder = builder.setView(trackInfoView);
        builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        });
        dialog = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();
        break;

      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog, so its
        // result is not shown and the dialog is not restored; when no task is running the dialog
        // is left in place.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }//onCreateDialog

  /**
   * Pins the share item to the action bar or removes it, and keeps the refresh item only when
   * needRefreshAction is set. A spinner requested before the menu existed starts now, because
   * refreshMenuItem is only known after inflation.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = false;
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenuItem)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    result = super.createOptionsMenu(menuInflater, menu);

    return result;
  }

  /**
   * Cancels any running info fetch and the blink timer and drops the service reference; unbinding
   * and unregistering already happen in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    if (blinkTimer != null)
      blinkTimer.stop();
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handled items return true; the shuffle items and any repeat item chosen with no playlist
   * return false and so also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retval = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
      }
      break;

      // Uses the service's now-playing text and current item URL while the service is prepared,
      // even when it is playing another playlist; otherwise the current playlist item. Example:
      // text "Song" and URL "u" give the listening_to string for "Song", a space, then "u".
      case R.id.share:
      {
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
          if (audioService != null)
          {
            String track = audioService.getNowPlayingText();
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
              shareText = getString(R.string.listening_to, track);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasUrl())
            {
              if (shareText.length() > 0)
                shareText = shareText + " ";
              shareText = shareText + audioItem.uri;
            }
          }
        }
        else
        {
          if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            shareText = listeningToText(currentPlaylist.getCurrentItem());
        }

        // An empty result falls back to the NowPlayingFormatter text for currentTrackIndex, so the
        // share intent always carries some text.
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, NowPlayingFormatter.format(this, currentTrackIndex));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        retval = true;
      }
      break;

      // Saves the scroll position before expanding, because the expanded playlist calls
      // refreshList, which scrolls to the saved position.
      case R.id.refresh:
      {
        saveListPosition();

        expandPlaylist();

        eventName();
        getString(R.string.Audio603652_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio603652");
        retval = true;
      }
      break;

      // Shuffle modes are applied without a toast; returning false passes the item on to the
      // superclass as well.
      case R.id.shuffle_mode_off:
      {
        retval = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
      }
      break;

      case R.id.shuffle_mode_on:
      {
        retval = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
      }
      break;

      // The repeat items apply their mode without a toast and only when a playlist exists.
      case R.id.repeat_mode_off:
      {
        retval = true;
        if (currentPlaylist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
          retval = false;
      }
      break;

      case R.id.repeat_mode_single:
      {
        retval = true;
        if (currentPlaylist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
          retval = false;
      }
      break;

      case R.id.repeat_mode_all:
      {
        retval = true;
        if (currentPlaylist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
          retval = false;
      }
      break;

      case R.id.stop:
      {
        retval = true;
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      break;
    }
    if (!retval)
      retval = super.onOptionsItemSelected(item);

    return retval;
  }

  /**
   * Saves the list's scroll position, player state and current index each time the screen is
   * paused.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2 this fills the views from the trackInfo fields. Each optional section is a
   * heading, a rule and a text view that are shown together when the field has text and hidden
   * together otherwise. For dialog 3 it starts the info fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            // The title always shows, with a placeholder string when the title is empty.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              titleView.setText(trackInfoTitle);
            else
              titleView.setText(getString(R.string.track_has_no_title));
          }

          View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
          View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistTitleView != null)
              artistTitleView.setVisibility(View.VISIBLE);
            if (artistRuleView != null)
              artistRuleView.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (artistTitleView != null)
              artistTitleView.setVisibility(View.GONE);
            if (artistRuleView != null)
              artistRuleView.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }

          View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
          View albumRuleView = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumTitleView != null)
              albumTitleView.setVisibility(View.VISIBLE);
            if (albumRuleView != null)
              albumRuleView.setVisibility(View.VISIBLE);
            if (albumView != null)
            {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (albumTitleView != null)
              albumTitleView.setVisibility(View.GONE);
            if (albumRuleView != null)
              albumRuleView.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }

          View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
          View yearRuleView = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearTitleView != null)
              yearTitleView.setVisibility(View.VISIBLE);
            if (yearRuleView != null)
              yearRuleView.setVisibility(View.VISIBLE);
            if (yearView != null)
            {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (yearTitleView != null)
              yearTitleView.setVisibility(View.GONE);
            if (yearRuleView != null)
              yearRuleView.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }

          View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastTitleView != null)
              shoutcastTitleView.setVisibility(View.VISIBLE);
            if (shoutcastRuleView != null)
              shoutcastRuleView.setVisibility(View.VISIBLE);
            if (shoutcastView != null)
            {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (shoutcastTitleView != null)
              shoutcastTitleView.setVisibility(View.GONE);
            if (shoutcastRuleView != null)
              shoutcastRuleView.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }

          View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionTitleView != null)
              descriptionTitleView.setVisibility(View.VISIBLE);
            if (descriptionRuleView != null)
              descriptionRuleView.setVisibility(View.VISIBLE);
            if (descriptionView != null)
            {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the dialog has laid out the description;
                // before layout the ScrollView has no content height to scroll into.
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
          } else
          {
            if (descriptionTitleView != null)
              descriptionTitleView.setVisibility(View.GONE);
            if (descriptionRuleView != null)
              descriptionRuleView.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
      }
      break;

      case 3:
      {
        // With no pending item, as when the dialog comes back after recreation with nothing to
        // fetch, the dialog is removed through a posted runnable, after this preparation returns.
        AudioItem currentItem = gettingTrackInfo;
        if (currentItem == null)
        {
          if (handler != null)
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          break;
        }

        if (currentItem.type.isLiveStream())
        {
          // A live stream's metadata is fetched only when its location differs from lastBadHtml.
          // A match is shown with empty metadata.
          if (differsFromLast(currentItem.uri))
          {
            gettingTrackInfo = currentItem;
            final AudioItem audioItem = currentItem;
            MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback()
            {
              @Override
              public void onLoaded(TrackMetadata result)
              {
                showTrackInfo(audioItem, result);
              }
            };
            // The metadata callback shows the result through showTrackInfo, which also clears the
            // task and pending item.
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            trackInfoTask = fetchTask;
            fetchTask.execute(currentItem.uri);
          }
          else
          {
            showTrackInfo(currentItem, TrackMetadata.empty());
          }
        }
        else
        {
          gettingTrackInfo = currentItem;
          final AudioItem audioItem = currentItem;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo result)
            {
              // File tags are not shown: the dialog keeps the item's title and description.
              showTrackInfo(audioItem, null);
            }
          };

          // Assets are opened relative to the playlist folder when it is set; for example folder
          // "audio" and location "a.mp3" open "audio/a.mp3".
          if (currentItem.isAsset())
          {
            AssetInfoTask fetchTask = new AssetInfoTask(listener);
            trackInfoTask = fetchTask;
            try
            {
              String assetFileName = currentItem.uri;
              String assetDirectory = currentPlaylist != null ? currentPlaylist.folder : null;
              if (assetDirectory != null && !"".equals(assetDirectory))
                assetFileName = assetDirectory + "/" + assetFileName;

              AssetFileDescriptor afd = getAssets().openFd(assetFileName);
              fetchTask.execute(afd);
            } catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null)
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                  }
                });
            }
          }
          else
          {
            // Other non-live items are read by location through FileInfoTask, and the listener
            // above shows the result.
            FileInfoTask fetchTask = new FileInfoTask(listener);
            trackInfoTask = fetchTask;
            fetchTask.execute(currentItem.uri);
          }
        }
      }
      break;
    }//switch
  }//onPrepareDialog

  /**
   * Checks the shuffle and repeat submenu entries that match the current modes each time the menu
   * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result = false;

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu shuffleSubMenu = item.getSubMenu();
      if (shuffleSubMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = shuffleSubMenu.findItem(menuItemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu repeatSubMenu = item.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        item = repeatSubMenu.findItem(menuItemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. A grant goes
   * straight to setAsRingtone with the matching RingtoneManager type; a denial does nothing. The
   * pending values are cleared for every code, including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }

    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }//onRequestPermissionsResult

  /**
   * Only expandable playlists react when the screen comes back from stopped: an already expanded
   * playlist is expanded again, and a saved one is reloaded if it is at most 86400000 ms (24
   * hours) old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio603652_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        long maxAgeMillis = 86400000;
        loadTrackList(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  /**
   * Writes the state that onCreate restores. The scroll offset is captured only while the info
   * dialog is showing; otherwise no offset is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null)
      outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
    outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenActionReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Binds the audio and cache services, registers the three local receivers and refreshes the
   * controls. Each receiver field is null after onStop, so every start registers new ones, and the
   * guards keep a repeated onStart from registering twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingPending)
    {
      bindingPending = true;
      Intent audioIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
      // Binding uses a START intent, and the connection arrives later in audioConnection, which
      // may start auto-play.
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
      // A filter category does not exclude broadcasts sent without categories, because an intent
      // with no categories matches any filter's categories.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updateControls();
  }// onStart

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters all receivers. The cached title view and
   * seek bar are dropped so they are looked up again after restart, and dropping the seek bar ends
   * the progress updater's loop.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistIsExpandable)
    {
      if (!Audio603652_PlaylistManager.isSavingOrExpanding(this))
        saveTrackList();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindingPending)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindingPending = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * When the service connects this adopts the service's playlist if it is the same one, so both
   * share one object, or hands ours over when the service has none or an empty one; a different
   * non-empty playlist is left alone. Pending auto-play then runs once.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder hands the service out through a reference whose get() may return null; the
      // later null checks cover that case.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateControls();
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkTimer != null)
            blinkTimer.start();
        }
      }
      if (currentPlaylist != null && audioService != null)
      {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0)
        {
          if (currentPlaylist.isSamePlaylist(playlist))
          {
            currentPlaylist = playlist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(playlist);
          }
        }
        else
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // The intent's auto-play index takes priority over autoPlayFirst, and both are consumed so
        // the track plays only once.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateShuffleIcon(currentShuffleMode());
      updateRepeatIcon(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * After connecting, the service switches to audio_cache.dat first, so mergeAndDeleteCache is
   * then called while that file is the current cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.switchCurrentCache(CACHE_FILENAME);
      audioCacheService.mergeAndDeleteCache("Audio603652_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      trackInfoLoader = null;
    }
  };

  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (blinkVisible)
        {
          timeView = currentTimeView;
          visibility = View.VISIBLE;
        } else
        {
          timeView = currentTimeView;
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the service's position, then schedules itself one second
   * later while the service is playing. The loop ends once playback stops, the service is gone or
   * onStop has dropped the seek bar.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        int pos = audioService.getPosition();
        // -1 from getPosition means no position, and the label then reads "0:00".
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          String text = TimeFormatter.format(pos);
          setCurrentTimeText(text);
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        boolean playing = audioService.isPlaying();
        if (playing)
        {
          // Update again in a second
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }//run
  };

  /**
   * Evaluates to "audio_event".
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * -1 takes the text colour of the toolbar theme; if that theme cannot be resolved primaryColor
   * keeps its previous value. secondaryColor is derived from the same theme. Shuffle and repeat
   * get the secondary tint, which updateShuffleIcon and updateRepeatIcon later change per mode.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
    }
    else
      primaryColor = color;

    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);

    ImageView tintImageView = (ImageView) findViewById(R.id.play);
    if (tintImageView != null)
      tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    tintImageView = (ImageView) findViewById(R.id.pause);
    if (tintImageView != null)
      tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView tintTextView = (TextView) findViewById(R.id.track_title);
    if (tintTextView != null)
      tintTextView.setTextColor(primaryColor);
    tintTextView = (TextView) findViewById(R.id.time_current);
    if (tintTextView != null)
      tintTextView.setTextColor(primaryColor);
    tintImageView = (ImageView) findViewById(R.id.prev);
    if (tintImageView != null)
      tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    tintImageView = (ImageView) findViewById(R.id.next);
    if (tintImageView != null)
      tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    tintImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (tintImageView != null)
      tintImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    tintImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (tintImageView != null)
      tintImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    tintTextView = (TextView) findViewById(R.id.time_total);
    if (tintTextView != null)
      tintTextView.setTextColor(primaryColor);
  }//applyColors

  /**
   * Puts a newly built playlist with the current key, modes and owner into the manager's shared
   * slot, then asks the manager to expand it from the resource arrays and save the result. The
   * answer arrives as PLAYLIST_EXPANDED or ERROR, which stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603652_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio603652/playlist_8";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio603652_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603652_track_files);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603652_track_titles);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603652_track_descriptions);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603652_track_types);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603652_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }// expandPlaylist

  /**
   * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
   * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadTrackList(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.LOAD", null, this, Audio603652_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603652_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * currentPlaylist is placed in the manager's shared slot before the SAVE intent is sent, because
   * the intent names only the file and the manager reads the playlist from that slot.
   */
  private void saveTrackList()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603652.PlaylistManager.action.SAVE", null, this, Audio603652_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603652_playlist.json");
    Audio603652_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to the
   * saved position. With a service connected, pending auto-play runs when the service is stopped,
   * or paused on a different playlist, since && binds tighter than ||. Without a service the
   * pending index is kept for onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio603652));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(currentPlaylist);
    }

    restoreListPosition();

    if (currentPlaylist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // Example: the service is paused on this same playlist, so nothing plays, but the pending
        // index is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrack(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!autoPlayFirst)
          return;

        boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrack(0);
      }
      autoPlayFirst = false;
    }
  }//refreshList

  // Hands the given playlist to the audio service, keeping the track the service is on
  private void syncServicePlaylist(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.checkConsistency();
        // The identity check compares the service's list with currentPlaylist, not with the
        // argument; when the service already holds that exact object, the index is not moved and
        // the argument is still handed over below.
        if (!serviceList.isIdentical((Object) currentPlaylist))
        {
          // When the service plays a different playlist nothing is handed over; the method returns
          // before setPlaylist.
          if (!serviceList.isSamePlaylist(playlist))
            return;

          int index = serviceList.getCurrentIndex();
          // The service's current index is kept if its item still matches the playing item;
          // otherwise the playing item is looked up in the new playlist, first as an item and then
          // by URI. Example: the service plays item X, which sits at index 5 in the new list, so
          // the new list's current index becomes 5.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = playlist.indexOf(currentItem);
              if (index == -1)
                index = playlist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }
        // The new list takes the service's playback state, which saveListPosition later persists.
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }//syncServicePlaylist

  /**
   * Shows the progress action view when the refresh item exists; otherwise it sets
   * startProgressWhenActionReady so onCreateOptionsMenu starts the spinner once the item is
   * created.
   */
  private void startRefreshAnimation()
  {
    boolean canStart = true;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      canStart = false;
    }
    startProgressWhenActionReady = canStart;
  }

  /**
   * Restores the refresh item's normal view and cancels any deferred start.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    startProgressWhenActionReady = false;
  }

  /**
   * True only when the service is connected, a playlist is shown and the service is playing the
   * same playlist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Private preferences file that stores the shuffle and repeat modes for this screen.
   */
  private SharedPreferences preferences()
  {
    return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws if the stored
   * name is not a constant.
   */
  private Playlist.ShuffleMode savedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      String playlistMode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
    }//if
    return shuffleMode;
  }//savedShuffleMode

  /**
   * Returns the stored repeat mode name, defaulting to OFF; valueOf throws for an unknown name.
   */
  private Playlist.RepeatMode savedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      String repeat = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeat);
    }//if
    return repeatMode;
  }//savedRepeatMode

  /**
   * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only when
   * no saved mode is returned.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();
    if (shuffleMode == null)
    {
      if (currentPlaylist != null)
        shuffleMode = currentPlaylist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * The same order as for shuffle: the saved preference, then the playlist, then the service, then
   * OFF.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode repeatMode = savedRepeatMode();
    if (repeatMode == null)
    {
      if (currentPlaylist != null)
        repeatMode = currentPlaylist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Looks up the seek bar each call because onStop drops it. When the service is not playing this
   * playlist, every control is reset to the no-track state; otherwise the seek bar is enabled,
   * filled from the service and wired for seeking.
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService == null || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);
        // Before the service is prepared only the progress is reset; duration and position are
        // read only once it is prepared.
        if (audioService == null || !audioService.isPrepared())
        {
          seekBar.setProgress(0);
        }
        else
        {
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when no title view is cached, there is no status
          // text or it shows no-track, so an error message already on screen is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            String text = TimeFormatter.format(pos);
            setCurrentTimeText(text);
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // -1 from getDuration means unknown, and the total then reads "0:00".
          int total = audioService.getDuration();
          if (total != -1)
            setTotalTimeText(TimeFormatter.format(total));
          else
            setTotalTimeText("0:00");
          boolean playing = audioService.isPlaying();
          if (playing)
          {
            // Update again in a second
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }

        // A new listener replaces the old one on every call; user drags seek the service only
        // while it plays this list, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              String text = TimeFormatter.format(progress);
              setCurrentTimeText(text);
            }

          }

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {

          }

          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {

          }
        });
        // audioService is non-null here, because this branch needs isPlayingCurrentPlaylist to be
        // true.
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
      }//else
    }//if
  }//updateControls

  /**
   * Exactly one of play and pause is visible when both exist; pause shows only when playing is
   * true and the service is playing this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean visible = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (visible)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }//if
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (visible)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }//if
  }

  /**
   * Moves the playlist's current index even when the track cannot be played. Returns when the
   * adapter has no item at that index or no service is connected; otherwise hands the playlist to
   * the service and sends PLAY for that index.
   */
  private void playTrack(int itemIndex)
  {
    if (currentPlaylist != null)
      currentPlaylist.setCurrentIndex(itemIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null)
      selectedItem = (AudioItem) adapter.getItem(itemIndex);
    if (selectedItem == null)
      return;

    if (audioService == null)
      return;

    audioService.setPlaylist(currentPlaylist);
    audioService.startPosition = 0;
    audioService.setAutoPlay(false);
    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    serviceIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", itemIndex);
    startService(serviceIntent);
    // Dropping the cached title view makes the next setTrackTitle look it up again, and makes
    // updateControls take its title from the service.
    trackTitleView = null;
    // The service can be non-null yet unbound after onServiceDisconnected; binding again with the
    // PLAY intent restores the connection, and otherwise the controls are refreshed now.
    if (!serviceBound)
    {
      bindingPending = true;
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateControls();
    }
  }//playTrack

  /**
   * SEQUENTIAL resets the icon and tints it with the secondary colour; SHUFFLE keeps the current
   * drawable and tints it with the primary colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color = secondaryColor;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleButton.setImageDrawable(shuffleDrawable);
          break;

        case SHUFFLE:
          color = primaryColor;
          break;

        default:
          Drawable shuffleIcon2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleButton.setImageDrawable(shuffleIcon2);
          shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }//updateShuffleIcon

  /**
   * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
   * primary colour. ALL_TRACKS first applies the theme's colorPrimary, but the final
   * setColorFilter replaces it, so it ends tinted with primaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatTextView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatTextView != null)
    {
      int color = secondaryColor;
      switch (repeatMode)
      {
        case OFF:
          Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatTextView.setImageDrawable(repeatIcon);
          break;

        case ONE_TRACK:
          Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          repeatTextView.setImageDrawable(repeatOneIcon);
          color = primaryColor;
          break;

        case ALL_TRACKS:
          Drawable repeatIcon2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatTextView.setImageDrawable(repeatIcon2);
          int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatTextView.setColorFilter(accentColor);
          color = primaryColor;
          break;

        default:
          Drawable repeatIcon3 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatTextView.setImageDrawable(repeatIcon3);
          repeatTextView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatTextView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }//updateRepeatIcon

  /**
   * Shuffles the shown playlist when shuffle is turned on. The service's list is shuffled only
   * when its order differs from currentPlaylist; when both are the same object it was already
   * shuffled above and is not shuffled twice. The mode is then saved with a synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        currentPlaylist.shuffle();
    }

    Playlist serviceList = null;
    if (audioService != null)
      serviceList = audioService.getPlaylist();
    if (serviceList != null)
    {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean sameList = false;
        if (currentPlaylist != null)
          sameList = serviceList.hasSameOrder(currentPlaylist);
        if (!sameList)
          serviceList.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }//setShuffleMode

  /**
   * The mode goes to the service, the shown playlist, the icon and the preferences file, so
   * currentRepeatMode returns it from then on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (currentPlaylist != null)
      currentPlaylist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }//setRepeatMode

  /**
   * One Toast is reused, so quick repeated mode changes update a single toast's text.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }//showToast

  /**
   * Stops the blink and forces the time visible, so it is never left hidden halfway through a
   * blink; nothing happens before the time view has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }//if
  }//stopBlinking

  /**
   * statusText is stored even when the title view cannot be found, so it is still saved and
   * restored.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }//setTrackTitle

  /**
   * Clears the fetch state at once, then on the main thread removes the progress dialog and fills
   * the info fields. Example: live item "Radio" with song "Tune" gets the title "Radio", two line
   * breaks, then "Tune", and status lines for online state, listeners and bitrate.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null)
    {
      handler.post(new Runnable()
                   {
                     @Override
                     public void run()
                     {
                       removeDialog(3);

                       String statusText;
                       if (metadata != null && metadata != TrackMetadata.empty())
                       {
                         String newline = System.getProperty("line.separator");
                         String title = metadata.getSongTitle();
                         if (title.length() > 0)
                           trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                         else
                           trackInfoTitle = audioItem.title;

                         // A metadata status other than 0 reads as online, and 0 as offline.
                         statusText = getString(((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline
                                      + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                      + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                      + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                      + getString(R.string.metadata_bitrate, metadata.bitrate);
                       }
                       else
                       {
                         // Without metadata the dialog shows only the item's title and
                         // description, and the stream status section stays hidden because it is
                         // empty.
                         trackInfoTitle = audioItem.title;
                         statusText = "";
                       }

                       trackInfoShoutcast = statusText;
                       trackInfoArtist = "";
                       trackInfoAlbum = "";
                       trackInfoYear = "";
                       trackInfoDescription = audioItem.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(2);

                       // A live stream that gave no metadata is not fetched again while it is the
                       // last one.
                       if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
                         lastBadHtml = audioItem.uri;
                     }
                   }
      );
    }
  }//showTrackInfo

  private boolean differsFromLast(String url)
  {
    // True for any non-null location that differs from lastBadHtml, including when lastBadHtml
    // is null.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Remembers the request, then checks storage write permission. Without it, a rationale dialog or
   * a direct request asks for it using the ringtone type as request code, and
   * onRequestPermissionsResult finishes the job. With it, types 1, 2 and 3 map to ringtone,
   * notification and alarm, and the pending values are cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
              ActivityCompat.requestPermissions(Audio603652.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
            else
            {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
      return;
    }

    switch (ringtoneType)
    {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }//setRingtoneWithPermission

  /**
   * Opens the system write-settings screen for this package with request code 50 when the user
   * agrees, and clears the pending request otherwise; onActivityResult then checks whether
   * permission was granted.
   */
  private void requestWriteSettings(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
          startActivityForResult(intent, 50);
        }
        else
        {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }//requestWriteSettings

  /**
   * Checks in order that storage is mounted, a playlist exists, the index gives an item, the item
   * is not a live stream, and a ringtone is allowed on this device; each failure shows its own
   * toast and stops. The work itself runs in SetRingtoneService with the item, playlist folder and
   * RingtoneManager type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if (!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (currentPlaylist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;
    if (currentPlaylist.isValidIndex(trackIndex))
      audioItem = currentPlaylist.getItem(trackIndex);
    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // The ringtone type is refused when isNonPhoneDevice returns false; notification and alarm
    // sounds do not depend on it.
    if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }//setAsRingtone

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int nameId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    String name = getString(nameId);
    return name;
  }//ringtoneTypeName

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }//setCurrentTimeText

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }//setTotalTimeText

  /**
   * Scrolls to the row saved by saveListPosition, or to the top when none is stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt(TRACK_LIST_POSITION_KEY, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }//restoreListPosition

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
   * player state and current index, all in this activity's own preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(TRACK_LIST_POSITION_KEY, index);

          if (currentPlaylist != null)
          {
            editor.putString(PLAYER_STATE_KEY, currentPlaylist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when external storage is in the MEDIA_MOUNTED state, read-write.
   */
  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Returns true when no telephony service is available or the device reports any phone type other
   * than PHONE_TYPE_NONE.
   */
  private boolean isNonPhoneDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before API 23 there is no runtime check for writing system settings, so the method returns
   * true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= 23)
      result = Settings.System.canWrite(this);

    return result;
  }//canWriteSettings

  /**
   * Builds the listening-to text from an item's title, with artist, album and year in brackets
   * when present, then the URL if the item has one. Example: title "Song", artist "A", year "1999"
   * and no album give "Song (A, 1999)". Without a title the location is used even when hasUrl is
   * false.
   */
  private String listeningToText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist = audioItem.artist;
        if (artist != null && artist.length() > 0)
          hasArtist = true;
        String album = audioItem.album;
        if (album != null && album.length() > 0)
          hasAlbum = true;
        String year = audioItem.year;
        if (year != null && year.length() > 0)
          hasYear = true;
        if (hasArtist || hasAlbum || hasYear)
        {
          String extra = " (";
          if (hasArtist)
          {
            extra += artist;
            if (hasAlbum)
              extra += ", " + album;
            if (hasYear)
              extra += ", " + year;
          }
          else
          {
            if (hasAlbum)
            {
              extra += album;
              if (hasYear)
                extra += ", " + year;
            }
            else if (hasYear)
              extra += year;
          }
          extra += ")";
          title += extra;
        }

        text = title;
        if (audioItem.hasUrl())
        {
          if (text.length() > 0)
            text += " ";
          text += audioItem.uri;
        }
      }
      else
      {
        String location = audioItem.uri;
        if (location != null && location.length() > 0)
          text = audioItem.uri;
      }
    }

    // A non-empty text is wrapped in listening_to; an empty one stays empty for the callers'
    // fallback.
    if (text.length() > 0)
      text = getString(R.string.listening_to, text);
    return text;
  }//listeningToText

  /**
   * OK and Cancel share one listener, which tells them apart by which == BUTTON_POSITIVE;
   * dismissing the dialog with back reaches the cancel listener instead.
   */
  private void showMessageDialog(final String message, final DialogInterface.OnClickListener statusListener, final DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, statusListener)
    .setNegativeButton(android.R.string.cancel, statusListener)
    .setOnCancelListener(cancelListener)
    .create();
    alertDialog.show();
  }//showMessageDialog

  /**
   * Walks the shown playlist in the background and reconciles each cache record with the files on
   * disk and, when a service is connected, with what it is playing. The activity field must be set
   * before execute, since doInBackground reads it without a null check.
   */
  final class CacheSyncTask
  extends AsyncTask<Void, Void, Boolean>
  {
    Audio603652 activity;

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean madeChange = false;
      AudioItem audioItem = null;

      if (activity.currentPlaylist != null && activity.audioCacheService != null)
      {
        // With caching disabled, fileExists is false for every item, so every cached flag is
        // cleared and every DOWNLOADED record is reset to NONE.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem currentPlayingItem = null;
          // When the service plays another playlist the empty item is compared instead, and the
          // current-track update below is skipped because playingCurrentPlaylist is false.
          if (playingCurrentPlaylist)
            currentPlayingItem = activity.audioService.getCurrentItem();
          else
            currentPlayingItem = AudioItem.empty();

          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem == null)
              continue;

            String location = audioItem.uri;
            boolean currentPlayingTrack = audioItem.isSameAs(currentPlayingItem);

            if (activity.audioCacheService.hasItem(location))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);

              // A record marked cached whose file is gone loses its flag. An uncached record in
              // DOWNLOADED state gets its flag back when the file exists and returns to NONE when
              // it does not; both cases count as a change.
              if (cacheItem.cached)
              {
                boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                if (!fileExists)
                {
                  activity.audioCacheService.setItemFlag(location, false);
                  madeChange = true;
                }
              }
              else
              {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                  if (fileExists)
                    activity.audioCacheService.setItemFlag(location, true);
                  else
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  madeChange = true;
                }
              }

              // With auto-download on, queued items start downloading, except live streams and
              // non-downloadable items. A record still marked PLAYING or STREAMING is set to
              // STOPPED unless it is the service's current track in this playlist.
              CacheItem.CacheState status = cacheItem.state;
              if (autoDownload && status == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  activity.audioCacheService.downloadWithDefaults(audioItem.uri);
              }
              else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
              {
                if (!playingCurrentPlaylist || !currentPlayingTrack)
                {
                  activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                  madeChange = true;
                }
              }
            }//if cached

            // The current track's record takes STREAMING, PLAYING or PAUSED from the service; when
            // the service is in none of these states the record is left unchanged.
            if (playingCurrentPlaylist && currentPlayingTrack)
            {
              CacheItem.CacheState currentState = CacheItem.CacheState.NONE;
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                  currentState = CacheItem.CacheState.STREAMING;
                else
                  currentState = CacheItem.CacheState.PLAYING;
              }
              else if (activity.audioService.isPaused())
                currentState = CacheItem.CacheState.PAUSED;
              else
                continue;

              activity.audioCacheService.setItemStatus(location, currentState);
              madeChange = true;
            }
          }//for
        }//if service
        else
        {
          // Without a connected service only the file checks run; queued and playing states are
          // left alone.
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem == null)
              continue;

            String location = audioItem.uri;
            if (activity.audioCacheService.hasItem(location))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.cached)
              {
                boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                if (!fileExists)
                {
                  activity.audioCacheService.setItemFlag(location, false);
                  madeChange = true;
                }
              }
              else
              {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                  if (fileExists)
                    activity.audioCacheService.setItemFlag(location, true);
                  else
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  madeChange = true;
                }
              }
            }//if cached
          }//for
        }//else service
      }//if currentPlaylist
      else
      {
        if (activity.currentPlaylist != null)
        {
          if (activity.audioCacheService != null)
          {
          }//if cache service
        }//if playlist
      }//else

      return madeChange;
    }//doInBackground

    /**
     * Rows are redrawn on the main thread only when a change was made and the task was not
     * cancelled.
     */
    @Override
    protected void onPostExecute(Boolean madeChange)
    {
      if (!isCancelled() && madeChange)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }//if
      }
    }//onPostExecute

    @Override
    protected void onCancelled()
    {
    }
  }//CacheSyncTask
}
