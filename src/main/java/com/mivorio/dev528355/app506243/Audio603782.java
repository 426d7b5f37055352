/*
 * Shows one playlist of audio tracks with playback controls. Playback goes through a bound
 * AudioService, and per-track download records through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio603782_PlaylistManager; PlaylistManagerReceiver turns that manager's local broadcasts into
 * a new list and syncs it into the service. AudioServiceReceiver updates the seek bar, times,
 * title and play/pause from service broadcasts, but only while the service plays this list.
 * Shuffle and repeat modes persist in shared preferences, and onStart binds the services and
 * registers the receivers while onStop undoes both.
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

public class Audio603782 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  private static boolean sUnusedFlag = true;
  /**
   * Static, so every instance shares one policy object; shouldShowAds asks it with the key "none".
   */
  private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();
  /**
   * Looked up in onCreate and then used without null checks by refreshPlaybackUi, playTrack,
   * onClick and the receivers, so none of those may run before onCreate has set it.
   */
  protected RecyclerView trackList;
  /**
   * Used by saveListState to store the first fully visible row under "listIndex", and by
   * restoreListScroll to scroll back to that row.
   */
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Starts at -1 and is passed to NowPlayingFormatter.format to build the share text when no
   * description of the track can be made.
   */
  int lastTrackIndex;
  /**
   * True while the track info dialog (id 2) should show. It is set when its fields are filled,
   * cleared by its OK button or by cancelling, and kept across recreation under
   * "ShowingTrackInfo".
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo fields hold the text onPrepareDialog puts into dialog 2. A null or empty value
   * hides that row together with its heading and line. They are saved and restored with the
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
   * after the description is laid out, and reset to 0 whenever new track info is shown.
   */
  int trackInfoScrollY;
  /**
   * The list shown in trackList. Loaded or expanded lists replace it, and onServiceConnected may
   * replace it with the service's own instance, after which both sides hold one object.
   */
  private Playlist playlist;
  /**
   * Looked up again on each refreshPlaybackUi call and nulled in onStop; a null seekBar makes
   * progressUpdater stop rescheduling itself.
   */
  private SeekBar seekBar;

  /**
   * The play, pause, time and title views are found lazily on first use and then cached.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Nulled by playTrack and onStop. refreshPlaybackUi takes a null value as a cue to write the
   * service's now-playing text into the title again.
   */
  private TextView trackTitleView;
  /**
   * When true, track 0 plays once as soon as both the playlist and the service are present.
   * onCreate sets it false, and each place that acts on it resets it afterwards.
   */
  private boolean autoPlayOnLoad;

  private boolean retainedInstance;
  /**
   * Root view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  String trackInfoDescription;
  String trackInfoShoutcast;

  /**
   * One Toast is created lazily and reused, so each showToast call changes the text of the same
   * toast.
   */
  private Toast toast;
  /**
   * Both start at the same constant and are set by applyThemeColors. accentColor tints active
   * controls and indicators; secondaryColor tints inactive indicators.
   */
  private int accentColor;
  private int secondaryColor;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true whenever
   * the playlist is expandable and survives recreation.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu starts
   * the progress once it finds the item.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * All start true. They gate the matching context menu entries and their handling in
   * onContextItemSelected, and shareActionEnabled decides whether the share item stays in the
   * options menu.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareActionEnabled;
  /**
   * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called. onStop unbinds when either is set and clears both.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  /**
   * Taken from the binder in onServiceConnected, null until then and cleared in onDestroy, which
   * is why nearly every use is guarded.
   */
  private AudioService audioService;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
   * once when service and playlist are ready, then reset to -1.
   */
  private int autoPlayTrack;
  /**
   * Track whose info is being fetched for dialog 3. It is saved as a parcelable, and after
   * recreation onCreate then treats track info as still being restored.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Uri of the last stream whose metadata fetch reported an error; onPrepareDialog does not fetch
   * that uri again. Volatile so that a write from the fetch callback is seen by other threads.
   */
  volatile String lastBadHtml;
  private boolean titleBlinkVisible;
  /**
   * Last text handed to setTrackTitle. It is kept even while the title view is missing, and is
   * restored under "StatusText".
   */
  private String statusText;
  /**
   * Created with the activity, so it posts to the main thread's looper; dialog changes coming from
   * task callbacks go through it.
   */
  private final Handler handler = new Handler();
  private PlayerType streamMode;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A ringtone request carried across the confirmation dialog, the settings screen and the
   * permission prompt; -1 in both means nothing is pending.
   */
  private int pendingRingtoneType;
  private int pendingTrackIndex;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds bindService's own return value, so a failed bind leaves it false and the next onStart
   * tries again.
   */
  private boolean cacheServiceBound;
  /**
   * Cancelled and dropped in onStop.
   */
  private Audio603782.CacheSyncTask cacheSyncTask;
  private TrackInfoLoader cacheLoadTask;
  private AudioCacheService audioCacheService;
  /**
   * Task currently fetching info for dialog 3. It is cancelled when that dialog is cancelled or
   * the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  private int controlsBackgroundColor;
  private int lastRotation;

  /**
   * -1 marks "none" for track indexes and pending requests. streamMode starts at STREAM until
   * onStart reads the stored player type.
   */
  public Audio603782()
  {
    lastTrackIndex = -1;
    toast = null;
    accentColor = -536870913;
    secondaryColor = -536870913;
    ringtoneMenuEnabled = true;
    notificationMenuEnabled = true;
    alarmMenuEnabled = true;
    shareMenuEnabled = true;
    shareActionEnabled = true;
    serviceBound = false;
    bindRequested = false;
    autoPlayTrack = -1;
    titleBlinkVisible = false;
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
    streamMode = PlayerType.STREAM;
    lastRotation = -1;
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;

      // serviceRef may no longer hold the service, which the null checks below allow for.
      audioService = ((AudioService)binder.serviceRef.get());

      serviceBound = true;

      // Syncs the controls with the service's state before the two playlists are reconciled.
      refreshPlaybackUi();

      // A service that is paused on this list makes the current time blink.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding a non-empty playlist keeps it, and that playlist is adopted here only
        // when isSamePlaylist matches it to the local one; a different list is left alone. A
        // service with no playlist or an empty one is given the local list.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Adopting the service's instance keeps its current index and state, and makes later
            // changes to either list visible on both sides.
            playlist = servicePlaylist;

            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);

          audioService.startPosition = 0;

          audioService.setAutoPlay(false);
        }

        // A track from the launch intent takes precedence over autoPlayOnLoad. Both are cleared so
        // the autoplay happens only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
        } else if (autoPlayOnLoad) {
          playTrack(0);
          autoPlayOnLoad = false;
        }
      }

      // The icons follow the saved modes, which may differ from the fields of an adopted playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its reference and bindRequested stays set, so
      // onStart will not bind again until onStop resets both.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;

      audioCacheService = ((AudioCacheService)binder.serviceRef.get());

      cacheServiceBound = true;

      // The shared audio_cache.dat becomes current before mergeAndDeleteCache is handed this
      // screen's own Audio603782_cache.dat.
      audioCacheService.switchCurrentCache("audio_cache.dat");

      audioCacheService.mergeAndDeleteCache("Audio603782_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;

      // The cache load task is dropped together with the connection.
      cacheLoadTask = null;
    }
  };

  /**
   * Each tick applies the current titleBlinkVisible and then flips it, toggling the current time
   * view: starting from false, tick one hides it and tick two shows it. stopTitleBlink leaves the
   * view visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = (!titleBlinkVisible);
      }
    }
  });
  /**
   * Reschedules itself every second through seekBar while the service plays. It stops at the first
   * run after playback ends, seekBar is nulled or the service is gone. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * With a refresh item, its progress action view is set now. Without one,
   * progressWhenReady defers this until onCreateOptionsMenu finds the item.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else
      progressWhenReady = true;
  }

  /**
   * Also clears progressWhenReady, so a menu created later does not restart the progress.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    progressWhenReady = false;
  }

  /**
   * Rebuilds the controls from the service. When the service is absent or plays another list,
   * everything resets to zero and no_track, and the rows are redrawn. Otherwise the seek range and
   * times come from the prepared track, and a seek listener is attached.
   */
  private void refreshPlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");

      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());
      // Keeps the current title unless the view was not cached yet, no title was set, or the title
      // shows no_track. An error message set from a broadcast therefore stays visible.
      if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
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
      if (duration != -1)
        setTotalTimeText(TimeFormatter.format(duration));
      else {
        setTotalTimeText("0:00");
      }
      // Starts the one-second progress loop in progressUpdater.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
    else {
      seekBar.setProgress(0);
    }
    // The listener is replaced on every call. Drags seek only when this list is the one playing,
    // but the time text follows the thumb either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    // The service's playing state decides whether play or pause is shown.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * The playlist is passed with setCurrentPlaylist before the SAVE intent starts the manager
   * service. It is written to Audio603782_playlist.json, the file loadPlaylist and expandPlaylist
   * also use.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.action.SAVE", null, this, Audio603782_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603782_playlist.json");

    Audio603782_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }
  /**
   * Leaves the time view visible, since the blinker may stop while the view is hidden.
   */
  private void stopTitleBlink() {
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the share text. With a title, the non-empty artist, album and year follow in
   * parentheses: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
   * The uri is appended after a space when hasUrl is true. Without a title, the uri
   * alone is used. A non-empty result is wrapped in R.string.listening_to; an empty one stays
   * empty.
   */
  private String buildTrackDescription(AudioItem item)
  {
    String text = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
      text = item.title;

      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);

      if ((hasArtist) || (hasAlbum) || (hasYear))
      {
        text = text + " (";
        if (hasArtist) {
          text = text + artist;
          if (hasAlbum) {
            text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasYear) {
            text = text + ", " + year;
          }
        }
        else if (hasAlbum) {
          text = text + album;
          if (hasYear)
            text = text + ", " + year;
        }
        else if (hasYear) {
          text = text + year;
        }
        text = text + ")";
      }

      if (item.hasUrl())
      {
        if (text.length() > 0)
          text = text + " ";
        text = text + item.uri;
      }

    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
      text = item.uri;
    }

    return (text.length() > 0) ? getString(R.string.listening_to, new Object[] { text }) : "";
  }
  /**
   * Sends the manager a LOAD request for Audio603782_playlist.json with maxAgeMillis as
   * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and PLAYLIST_NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.action.LOAD", null, this, Audio603782_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603782_playlist.json");

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Receives the result of a live-stream metadata fetch. Task bookkeeping is cleared at once. The
   * dialog work is posted to handler: closing progress dialog 3, filling the fields and opening
   * info dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;

    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Audio603782.this.removeDialog(3);

          String shoutcast = "";
          // An identity comparison with TrackMetadata.empty() marks the no-metadata case. With
          // metadata, title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
          if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            String text = item.title;
            if (metadata.getSongTitle().length() > 0)
              text = text + newline + newline + metadata.getSongTitle();
            trackInfoTitle = text;

            // A status of 0 counts as offline, and any other value as online.
            text = getString((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);

            // The stream statistics go into the shoutcast row, one per line.
            text = text + newline + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) });

            text = text + newline + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) });

            text = text + newline + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) });

            text = text + newline + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });

            shoutcast = text;
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutcast;

          // Streams have no artist, album or year, so onPrepareDialog hides those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(2);

          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL sets the shuffle icon tinted with secondaryColor. SHUFFLE keeps the current
   * drawable and tints it accentColor. Any other mode shows the shuffle icon in secondaryColor and
   * returns early.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (indicator == null) {
      return;
    }

    int color;
    switch (mode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = secondaryColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies mode to the local list, then to the service's list. It then updates the icon, stores
   * the mode name and toasts message when non-empty. With SHUFFLE the local list is shuffled
   * first, which the order check on the service side relies on.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service playlist is reshuffled only when hasSameOrder says it does not share
        // order with the local one, which was shuffled just above.
        boolean sameOrder = (playlist != null) && (servicePlaylist.hasSameOrder(playlist));
        if (!sameOrder) {
          servicePlaylist.shuffle();
        }
      }

    }

    updateShuffleIcon(mode);

    // Stored under PLAYLIST_MODE and read back by getShuffleMode, which prefers the stored value
    // to any playlist field; commit writes synchronously.
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * ALL_TRACKS and ONE_TRACK show active icons in accentColor, with ONE_TRACK using the repeat-one
   * drawable. OFF and any other mode use the plain repeat icon in secondaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (indicator == null) {
      return;
    }

    switch (mode) {
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Repeat is set on the service through setRepeatMode and separately on the local list. The
   * REPEAT_MODE preference is what getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One listener serves both buttons and tells them apart by the button value.

   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
      .show();
  }

  /**
   * Once both views exist, exactly one of play and pause is visible. Pause shows only when playing
   * is true and the service plays this list, so a service playing another list leaves play
   * visible.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * True only with a bound cache service, a non-empty name, and a file at the path getItemPath
   * builds from that name.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getItemPath(fileName)).exists());
  }

  /**
   * lastBadHtml holds the uri last passed back by the MetadataFetchTask listener on an error. A
   * null uri gives false.
   */
  private boolean isDifferentFromLastHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * ringtoneType is the menu group (1 ringtone, 2 notification, 3 alarm) and also serves as the
   * permission request code that onRequestPermissionsResult switches on. The pending fields carry
   * the request across the dialog and the system prompt, and every outcome resets them to -1.
   */
  private void handleStoragePermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // The explanation comes first here. OK asks again using pendingRingtoneType, while Cancel,
      // back or dismissal clears the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio603782.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer reaches onRequestPermissionsResult with ringtoneType as its request code, and
      // the pending index is read back there.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
    }
    else {
      // Permission is already granted here. Menu group 3 maps to sound type 4, so an alarm request
      // for row 5 calls setTrackAsSound(5, 4).
      switch (ringtoneType) {
      case 1:
        setTrackAsSound(trackIndex, 1);
        break;
      case 2:
        setTrackAsSound(trackIndex, 2);
        break;
      case 3:
        setTrackAsSound(trackIndex, 4);
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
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
   * After a confirmation, opens the system screen for this package's WRITE_SETTINGS permission.
   * onActivityResult matches request code 50, rechecks canWriteSettings and continues with
   * handleStoragePermission using the pending fields.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

            intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));

            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * A color of -1 takes the text color of the theme named by toolbar_theme; if that attribute is
   * missing, accentColor keeps its previous value. secondaryColor starts as the accent and is
   * replaced by the theme's secondary text color when the theme exists. Transport buttons, title
   * and times take the accent; indicators take the secondary color.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));

        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    secondaryColor = accentColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(accentColor);
  }

  /**
   * soundType is 1 (ringtone), 2 (notification) or 4 (alarm). The checks run in order,
   * and each failure shows a long toast and stops. They are: no external storage, no playlist, bad
   * index, live stream, and a ringtone on a device without phone service.
   */
  private void setTrackAsSound(int position, int soundType)
  {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG)
        .show();

      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

      return;
    }

    AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG)
        .show();

      return;
    }

    if ((!hasPhoneService()) && (soundType == 1)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
        .show();

      return;
    }

    // SetRingtoneService does the work, and its RINGTONE_SET or ERROR broadcast goes to
    // ringtoneReceiver. The playlist folder travels with the item.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Moves the local cursor to position. If the adapter has that row and the service exists, it
   * then hands the whole playlist to the service and starts it with the play action and
   * TRACK_INDEX. The cursor is moved even when a check below returns early.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;

    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if (item == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);

    audioService.startPosition = 0;

    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);
    startService(intent);

    // Makes refreshPlaybackUi write the new now-playing text into the title.
    trackTitleView = null;
    // bindRequested keeps onStart from binding a second time while this bind is pending.
    if (!serviceBound) {
      bindRequested = true;
      // Binds with the play intent itself; onServiceConnected then refreshes the controls.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      refreshPlaybackUi();
    }
  }

  /**
   * statusText is stored before the view lookup, so the saved state has the text even when no view
   * is found.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Takes a sound type, not a menu group. 1, 2 and 4 map to names; 3 or any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int textId = -1;
    switch (type) {
    case 1:
      textId = R.string.ringtone;
      break;
    case 2:
      textId = R.string.notification_sound;
      break;
    case 4:
      textId = R.string.alarm_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(textId);
  }

  /**
   * Lowercases "Audio", so it always returns "audio_event".
   */
  private static String getEventPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Gives the manager a list built by PlaylistExpander with this screen's key, saved modes and
   * owner class name, plus the ids of the four track arrays, and asks for the expanded list to be
   * saved to Audio603782_playlist.json. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
   * ERROR_EXPANDING; both stop the refresh progress started at the end.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603782_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio603782/playlist_56";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio603782_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603782_track_files);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603782_track_titles);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603782_track_descriptions);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603782_track_types);

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603782_playlist.json");

    intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshProgress();
  }

  /**
   * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
   * keeps one adapter across reloads. The saved scroll row is restored every time.
   */
  private void setupTrackList()
  {
    if (trackList == null) {
      return;
    }

    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603782);

      trackList.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if ((playlist == null) || (audioService == null)) {
      return;
    }

    // Autoplay runs only if the service is stopped, or paused on a different list, so a list
    // already playing or paused here is not restarted. The request is consumed either way: with
    // the service paused on this same list, nothing plays and autoPlayTrack becomes -1.
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayOnLoad = false;
    }
    else if (autoPlayOnLoad) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(0);
      }
      autoPlayOnLoad = false;
    }
  }

  // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.checkConsistency();
      // When the service holds a playlist that is not the very one shown so far, it gets
      // newPlaylist only if isSamePlaylist matches the two. Otherwise the method returns here
      // without touching the service.
      if (!servicePlaylist.isIdentical(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // Index recovery happens when the service's index is -1 or its item differs from the
        // service's current item. The current item is then looked up in newPlaylist, first as an
        // item and then by uri. No current item gives -1, which isValidIndex rejects below.
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1)
              index = newPlaylist.indexOfUri(currentItem.uri);
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Copied whenever the service has a playlist, also when isIdentical matched, so the list
      // reflects the service's actual playback state.
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service fallbacks
   * run only if no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * loadSavedShuffleMode supplies SEQUENTIAL when nothing is stored, so the fallbacks run only if
   * no preferences object comes back.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(name);
    }
    return mode;
  }

  /**
   * A stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      mode = Playlist.ShuffleMode.valueOf(name);
    }
    return mode;
  }

  /**
   * Reads the activity's own preferences, not getAudioPreferences, and scrolls to row 0 when
   * nothing is stored.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (trackLayoutManager != null)
        trackLayoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first completely visible row, or 0 when no row is fully visible, together with the
   * playlist's player state name and current index.
   */
  private void saveListState()
  {
    if (trackLayoutManager == null) {
      return;
    }
    int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1) {
      position = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", position);

    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());

      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }

    editor.commit();
  }

  /**
   * Most controls and every service broadcast depend on this check. It is false while either side
   * is null.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23, writing system settings needs no runtime grant.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing TelephonyManager counts as phone service. PHONE_TYPE_NONE hides the ringtone menu
   * item and blocks setting a ringtone.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * A header color of -1 leaves the controls' background unchanged. The accent goes to
   * applyThemeColors, where -1 means the theme's own color.
   */
  @Override
  protected final void applyColors(int headerColor, int accentColor)
  {
    if (headerColor != -1) {
      controlsBackgroundColor = headerColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Each entry's item id is the row position and its group is the action, which
   * onContextItemSelected decodes. For row 4 on a phone, all entries get id 4 in groups 6, 1, 2, 3
   * and 4. An invalid row adds nothing, and a row without an item gets no info entry.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((ringtoneMenuEnabled) && (hasPhoneService())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * Negative positions are ignored; any other row plays and logs a "Play" event.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventPrefix();
    getString(R.string.Audio603782_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603782");
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio603782_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adGate.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from requestWriteSettingsPermission. Without the grant the request is
    // cleared; with the grant and a pending request, the flow moves on to the storage check.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
        {
          handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
        }

      }
      else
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

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
    // Prev and next go to the service when it plays this list. Otherwise they only move the local
    // list's cursor and redraw the rows, and with no playlist at all they show an error toast.
    case R.id.prev:
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }break;
    case R.id.next:
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }break;
    case R.id.play:
      // Play hands the local list and its current index to the service with PLAYER_TYPE 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);

        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventPrefix();
        getString(R.string.Audio603782_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603782");
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the change with a toast.
    case R.id.indicator_shuffle:
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (getRepeatMode()) {
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
      }
    }
  }

  /**
   * An item id of -1 means there is no track index, and the item goes to the superclass. Groups 11
   * to 19 are per-track cache and playback actions that onCreateItemContextMenu does not add.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    // Groups 1 to 3 check WRITE_SETTINGS first and then storage; both paths keep the row as
    // pending.
    case 1:
      if (ringtoneMenuEnabled) {
        if (canWriteSettings())
          handleStoragePermission(1, position);
        else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (notificationMenuEnabled) {
        if (canWriteSettings())
          handleStoragePermission(2, position);
        else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (alarmMenuEnabled) {
        if (canWriteSettings())
          handleStoragePermission(3, position);
        else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    // Sends the row's description as plain text, or the NowPlayingFormatter text when the
    // description is empty. A missing playlist or row shows a toast instead.
    case 4:
      if (shareMenuEnabled) {
        Intent intent = null;
        int msg = -1;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String trackDescription = buildTrackDescription(audioItem);
            if (trackDescription.length() == 0)
            {
              trackDescription = getString(R.string.listening_to, new Object[] { NowPlayingFormatter.format(this, lastTrackIndex) });
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", trackDescription);
          } else {
            msg = R.string.error_could_not_get_selected_item;
          }
        } else {
          msg = R.string.error_no_playlist;
        }

        if (msg != -1)
          Toast.makeText(this, msg, Toast.LENGTH_LONG)
            .show();

        if (intent != null)
          startActivity(intent);
      }
      break;
    // Group 6 only records the item and shows progress dialog 3; onPrepareDialog starts the actual
    // fetch.
    case 6:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // Group 11 downloads a non-stream track and plays it afterwards. The play intent carries the
    // playlist id, manager prefix, title and a pending reload intent, and is wrapped in a
    // PendingIntent for the cache service. Without a bound cache service, a DOWNLOAD intent
    // carries it instead.
    case 11:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          Playlist currentList = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null, this, AudioService.class);

          playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", position);

          playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

          if (currentList != null) {
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", currentList.id);
          }

          playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX", Audio603782_PlaylistManager.getPrefix());

          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
          }

          Intent loadIntent = Audio603782_PlaylistManager.createLoadIntent(this, "Audio603782_playlist.json");

          // Fresh request codes from RequestCodes.next keep each PendingIntent distinct. Extras
          // alone do not tell PendingIntents apart, and with flags 0 an equal one would be reused
          // with its old extras.
          playIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          if (playPendingIntent != null) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);

              intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);

              intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playPendingIntent);

              startService(intent);
            }
            else {
              audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
            }

            getEventPrefix();
            getString(R.string.Audio603782_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603782");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
              .show();
          }
        }

      }
      break;
    // Group 12 downloads without playing, through an intent when the cache service is unbound.
    case 12:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (audioCacheService == null) {
            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);

            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);

            startService(intent);
          } else {
            audioCacheService.downloadWithDefaults(audioItem.uri);
          }
        }
      }
      break;
    // Group 13 needs a bound cache service; while unbound, nothing is cancelled.
    case 13:
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(position);

      getEventPrefix();
      getString(R.string.Audio603782_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603782");
      break;
    // Groups 16 and 17 pause or stop only when the row is the current track of the list the
    // service plays.
    case 16:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        if (isCurrentTrack) {
          audioService.startPosition = 0;

          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        if (isCurrentTrack) {
          audioService.startPosition = 0;

          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    // Group 18 rewinds. The current track seeks to 0, and any row has its stored progress reset
    // when the cache service is bound. Rows are redrawn when either happened.
    case 18:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        boolean refreshList = false;
        if (isCurrentTrack) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
          }
          refreshList = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemProgress(playlist.getUri(position), 0);
          refreshList = true;
        }

        if (refreshList) {
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Group 19 deletes the cached copy, through a DELETE intent when the cache service is unbound.
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
          if (audioCacheService == null) {
            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);

            startService(intent);
          } else {
            audioCacheService.deleteItem(audioItem.uri);
          }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio603782_activity_title);

    // Inflated before the button lookups below, which search the whole view tree.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID makes the inflated root keep its own id instead of taking a new one.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // No null check here: the layout must provide the recycler.
    trackList = ((RecyclerView)findViewById(R.id.recycler));
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    boolean restoringTrackInfo;
    // Restores the fields written by onSaveInstanceState under the same keys. A pending track info
    // item also counts as restoring track info.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Launch extras are read only on first creation, so recreation does not autoplay again.
    if ((intent != null) && (bundle == null)) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnLoad = false;

    // If the manager is not already loading, an expandable list is loaded from the saved file with
    // a maximum age of 86400000 ms (24 hours), or 0 while track info is being restored. A
    // non-expandable list is built straight from the four arrays. If the manager is busy, its
    // broadcast will deliver the list.
    if (!Audio603782_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio603782_track_types, R.array.Audio603782_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio603782/playlist_56";
        Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio603782_track_files, R.array.Audio603782_track_titles, R.array.Audio603782_track_descriptions, R.array.Audio603782_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        setupTrackList();
      }
    } else {
      // Only a first creation recomputes the flags; a restored instance already has them from the
      // bundle.
      if (bundle == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603782_track_types, R.array.Audio603782_track_files);
      }
      if (Audio603782_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(3);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }

    // -1 asks applyThemeColors for the theme's own text color.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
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
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Refresh is kept only for expandable lists. A progress request made before the menu existed
    // is applied now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady)
        startRefreshProgress();
    }
    else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    // Finishes through the superclass helper createOptionsMenu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy()
  {
    // Cancels any running track info fetch and drops the pending item; unbinding has already
    // happened in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = true;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    // With a prepared service, the share text is its now-playing text wrapped in listening_to,
    // followed by the current item's url: text "Song" and url u give listening_to("Song") + " " +
    // u. Otherwise it is the description of the list's current item. If the text is still empty,
    // the NowPlayingFormatter text is used.
    case R.id.share:
      String text = "";
      if ((audioService != null) && (audioService.isPrepared())) {
        String nowPlaying = audioService.getNowPlayingText();

        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
        {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl())) {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        AudioItem currentItem = playlist.getCurrentItem();
        text = buildTrackDescription(currentItem);
      }
      if (text.length() == 0)
      {
        text = getString(R.string.listening_to, new Object[] { NowPlayingFormatter.format(this, lastTrackIndex) });
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      break;
    // The scroll row is saved first, because setupTrackList scrolls the reloaded list back to it.
    case R.id.refresh:
      saveListState();

      expandPlaylist();

      getEventPrefix();
      getString(R.string.Audio603782_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio603782");
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // These menu items show no toast. The shuffle items return false after applying, as do the
    // repeat items when there is no playlist, so the superclass also sees them.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      retval = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      retval = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else {
        retval = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else {
        retval = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else {
        retval = false;
      }
      break;
    default:
      retval = false;
    }

    // A handled item returns true; otherwise the superclass's answer is returned.
    return retval || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Keeps the scroll row for the next restoreListScroll.
    saveListState();

    retainedInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu items that match the current modes each time the menu opens. Any repeat
    // mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = null;
        boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

        if (!isSequential) {
          modeItem = subMenu.findItem(R.id.shuffle_mode_on);
        } else {
          modeItem = subMenu.findItem(R.id.shuffle_mode_off);
        }
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = null;

        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        modeItem = subMenu.findItem(id);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // For an expandable list, the manager's last status decides: EXPANDED expands again, SAVED
    // reloads with the 24-hour maximum age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio603782_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The keys mirror those read in onCreate. The dialog scroll is read from the live view only
    // while the info dialog shows; otherwise no TrackInfoScrollY is written and onCreate falls
    // back to 0.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View sv = trackInfoView.findViewById(R.id.scrollview);

      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    // Binds only when the service is neither bound nor pending, so a bind started by playTrack is
    // not repeated.
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;

      Intent startIntent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
      // bindService does not deliver this intent to onStartCommand.
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start, and onStop unregisters and nulls it;
    // the null checks keep it from being registered twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");

      filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");

      filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date even before the service connects, in which case they reset to
    // no_track.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Writes the list unless the manager is already saving it.
    if ((playlistExpandable) && (!Audio603782_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A pending bind is unbound as well, and both flags are cleared so that the next onStart binds
    // anew.
    if ((serviceBound) || (bindRequested)) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The views are dropped so the next start looks them up again, and progressUpdater stops at
    // its next run.
    trackTitleView = null;
    seekBar = null;

    stopTitleBlink();

    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;
    switch (id) {
    // Dialog 2 shows track info, and its view is kept in trackInfoView for onPrepareDialog.
    // Closing it with OK or by cancelling clears showingTrackInfo.
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      result = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }

      })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is an indeterminate "getting track info" spinner. Cancelling it cancels the running
    // task and removes the dialog, but only when a task exists.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);

      progressDialog.setMessage(getString(R.string.getting_track_info));

      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      result = progressDialog;
      break;
    default:
      result = super.onCreateDialog(id);
      break;
    }

    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, a missing title shows track_has_no_title. Every other row shows its text with
    // heading and line, or hides all three when its field is empty.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View lineView = trackInfoView.findViewById(R.id.artist_heading);

        View divider = trackInfoView.findViewById(R.id.artist_line);

        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);

            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(R.id.album_heading);

        divider = trackInfoView.findViewById(R.id.album_line);

        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);

            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(R.id.year_heading);

        divider = trackInfoView.findViewById(R.id.year_line);

        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);

            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(R.id.shoutcast_heading);

        divider = trackInfoView.findViewById(R.id.shoutcast_line);

        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);

            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(R.id.description_heading);

        divider = trackInfoView.findViewById(R.id.description_line);

        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);

            tv.setVisibility(View.VISIBLE);

            // The scroll is restored in a post, so it runs after the description text is laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else {
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the fetch for pendingTrackInfoItem. Live streams fetch metadata, unless
      // their uri failed last time, in which case empty metadata is shown at once. Asset tracks
      // read the asset, and other tracks read from their uri.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isDifferentFromLastHtml(item.uri)) {
            this.pendingTrackInfoItem = item;

            MetadataFetchTask.LoadCallback metadataListener = new MetadataFetchTask.LoadCallback()
            {
              @Override
              public void onError(String badHtmlUri, int code) {
                lastBadHtml = badHtmlUri;
              }

              @Override
              public void onLoaded(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }

            };
            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
            trackInfoTask = metadataTask;

            metadataTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
          return;
        }

        this.pendingTrackInfoItem = item;

        TrackInfoListener fileInfoListener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo fileInfo)
          {
            trackInfoTask = null;

            pendingTrackInfoItem = null;

            trackInfoTitle = item.title;

            // A file without readable tags shows the item's title and no other tags.
            trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
            trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
            trackInfoYear = fileInfo != null ? fileInfo.year : "";
            trackInfoDescription = fileInfo != null ? fileInfo.description : "";
            trackInfoShoutcast = "";

            trackInfoScrollY = 0;

            showingTrackInfo = true;

            // The dialog swap is posted through handler rather than done inside the listener.
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);

                showDialog(2);
              }
            });
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);

          trackInfoTask = assetTask;
          try
          {
            String path = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;

            if ((folder != null) && (!"".equals(folder)))
            {
              // A non-empty playlist folder prefixes the asset path: folder "tracks" and uri
              // "a.mp3" open "tracks/a.mp3".
              path = folder + "/" + path;
            }

            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          }
          catch (IOException e) {
            // A missing asset still shows dialog 2, with error_track_file_not_found as its
            // description.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (handler != null)
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);

                  trackInfoTitle = item.title;

                  trackInfoAlbum = "";
                  trackInfoArtist = "";
                  trackInfoYear = "";
                  trackInfoDescription = getString(R.string.error_track_file_not_found);

                  trackInfoShoutcast = "";

                  trackInfoScrollY = 0;

                  showingTrackInfo = true;

                  showDialog(2);
                }
              });
          }
          return;
        }

        FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item, the spinner is removed and an error toast is shown.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);

            removeDialog(3);

            Toast.makeText(Audio603782.this, errorMessage, Toast.LENGTH_LONG)
              .show();

            pendingTrackInfoItem = null;
          }
        });
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the menu groups from handleStoragePermission. A denial or an empty
    // result just clears the pending state.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared after every result, including unrelated request codes passed to the superclass.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's answers to loadPlaylist and expandPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: the service takes the new list if it had none or
        // was playing the old local list.
        boolean shareWithService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Audio603782_PlaylistManager.getCurrentPlaylist();

        if (loaded != null) {
          playlist = loaded;

          // The saved modes override whatever the loaded list carries.
          playlist.repeatMode = repeatMode;

          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written straight back to Audio603782_playlist.json.
          savePlaylist();

          if (shareWithService) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }

        }

      }
      else if ("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no list could be loaded, the list is expanded from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for PLAYLIST_LOADED, minus the save, which expandPlaylist already
        // requested from the manager. The refresh progress is stopped afterwards even if no list
        // came back.
        boolean shareWithService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Audio603782_PlaylistManager.getCurrentPlaylist();

        if (loaded != null) {
          playlist = loaded;

          playlist.repeatMode = repeatMode;

          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (shareWithService) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
          }

        }

        stopRefreshProgress();
      }
      else if ("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev528355.app506243.Audio603782.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS is parsed with valueOf, so an unknown name throws. Only ERROR_EXPANDING acts, by
        // stopping the refresh progress.
        String status = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");

        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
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
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored entirely while the service plays a different list.
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");

        intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state)) {

        // Preparing shows pause and the service's now-playing text, and resets the position to
        // zero.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);

          stopTitleBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // seekBar may be null here, so it is looked up again. A title other than no_track is
        // blanked.
        case Stopped:
          if (seekBar == null)
            seekBar = ((SeekBar)Audio603782.this.findViewById(R.id.seekbar));

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          updatePlayPauseButtons(false);

          stopTitleBlink();

          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        // Playing refreshes all controls, which also restarts the progress loop.
        case Playing:
          refreshPlaybackUi();

          updatePlayPauseButtons(true);

          stopTitleBlink();
          break;
        // Paused shows play and starts blinking the current time.
        case Paused:
          updatePlayPauseButtons(false);
          if (titleBlinker != null) {
            titleBlinker.start();
          }
          break;
        default:
          break;
        }

        // The rows are redrawn after every state change.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. Non-empty text that arrives while stopped is blanked unless
        // the title already shows no_track: stopped with title "Song A", new text "Song B" gives
        // "".
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
        // An error message replaces the title, and refreshPlaybackUi keeps it there.
        String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");

        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Walks the playlist in the background, checking isCancelled between items. It reconciles each
   * cache record with the files on storage and, when the service exists, with playback state, and
   * returns whether anything changed. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio603782 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      if ((activity.playlist == null) || (activity.audioCacheService == null)) {
        return changed;
      }

      boolean storageEnabled = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

      // When the service plays this list, its current item is the one marked as playing, streaming
      // or paused; otherwise AudioItem.empty() is compared instead.
      if (activity.audioService != null) {
        boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

        AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();

        for (int i = 0; (i < count) && (!isCancelled()); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          boolean isCurrent = item.isSameAs(currentItem);

          if (activity.audioCacheService.hasItem(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
            if (cacheItem.cached) {
              // A cached flag stays only while storage is enabled and the file exists.
              if (!(storageEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                activity.audioCacheService.setItemFlag(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // A downloaded record without the flag gets it when the file exists, and otherwise
              // drops to NONE.
              if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
                activity.audioCacheService.setItemFlag(uri, true);
              else {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }

              changed = true;
            }

            CacheItem.CacheState state = cacheItem.state;
            // Queued records start downloading when auto-download is on. A playing or streaming
            // record that is not the service's current track becomes STOPPED.
            if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
              if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                activity.audioCacheService.downloadWithDefaults(item.uri);
            }
            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!match) || (!isCurrent)))
            {
              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

              changed = true;
            }
          }

          // The current track becomes STREAMING or PLAYING while playing, and PAUSED while paused;
          // any other service state leaves its record unchanged.
          if ((match) && (isCurrent)) {
            CacheItem.CacheState newState;
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                newState = CacheItem.CacheState.STREAMING;
              }
              else {
                newState = CacheItem.CacheState.PLAYING;
              }
            } else {
              if (!activity.audioService.isPaused()) {
                continue;
              }
              newState = CacheItem.CacheState.PAUSED;
            }
            activity.audioCacheService.setItemStatus(uri, newState);

            changed = true;
          }
        }
        return changed;
      }

      // Without a service, only the file checks run.
      int count = activity.playlist.size();

      for (int i = 0; (i < count) && (!isCancelled()); i++) {
        AudioItem item = activity.playlist.getItem(i);
        if (item == null) {
          continue;
        }

        String uri = item.uri;
        if (!activity.audioCacheService.hasItem(uri))
        {
          continue;
        }

        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
        if (cacheItem.cached) {
          if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
          {
            continue;
          }

          activity.audioCacheService.setItemFlag(uri, false);
        } else {
          if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
          {
            continue;
          }

          if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
            activity.audioCacheService.setItemFlag(uri, true);
          else {
            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
          }
        }

        changed = true;
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The result is the Boolean from doInBackground. A cancelled task, no change or no list
      // skips the redraw.
      boolean changed = ((Boolean)result).booleanValue();

      if (isCancelled())
        return;
      if ((!changed) || (activity.trackList == null)) {
        return;
      }
      RecyclerView.Adapter adapter = activity.trackList.getAdapter();

      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
