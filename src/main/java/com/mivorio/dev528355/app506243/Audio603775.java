/*
 * Runs a playlist screen for audio tracks. It gets a Playlist from resource arrays or from
 * Audio603775_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, seek,
 * next/previous, shuffle and repeat requests to a bound AudioService through intents and direct
 * calls. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop undoes all of it. The receivers push service state, now-playing text and
 * playlist load or expand results back into the seek bar, buttons and list. Context menu groups
 * handle ringtone setting behind permission steps, sharing, downloads and track info dialogs,
 * while shuffle and repeat modes persist in a named preferences file.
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

import com.mivorio.dev528355.app506243.AudioService.PlaybackState;
import com.mivorio.dev528355.app506243.Playlist.AdvanceReason;
import com.mivorio.dev528355.app506243.Playlist.ExpandMode;
import com.mivorio.dev528355.app506243.Playlist.RepeatMode;
import com.mivorio.dev528355.app506243.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio603775 extends MivorioActivity
            implements View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {
    private static boolean autoStartEnabled = true;
    /**
     * Background colour for the music controls bar, set by applyColors only when it gets a colour
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it survives recreation through the saved-instance
     * bundle.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService return value in onStart and again on connect. onStop unbinds the
     * cache connection only when this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it stops touching the cache
     * service after unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, restored after the dialog is filled and reset
     * to 0 each time new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 shows. showTrackInfo fills them and they are
     * saved and restored across recreation, so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. When it is non-null, preparing progress dialog 3
     * starts a fetch task; it is saved as a parcelable so a fetch interrupted by recreation
     * restarts.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track info task, cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; hasNewHtml compares against
     * it to skip fetching that uri again. It is volatile because the fetch callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through the
     * playlist manager rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or list refresh starts track 0 if the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be showing; its buttons clear it, and onPrepareDialog
     * skips filling when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected it may be the very object the service
     * holds, so index changes made here are then seen by the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheHelper;

    /**
     * Static, so one ad policy object is shared by every instance of this activity.
     */
    private static AdPolicy adsHelper = new AdPolicy();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to NowPlayingFormatter to build share text when no title or uri text could be built.
     */
    int trackIndex = -1;
    /**
     * Pending ringtone action type: 1 ringtone, 2 notification, 3 alarm, -1 none. The same number
     * is used as the permission request code, which lets onRequestPermissionsResult map the answer
     * back to the action.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending ringtone action applies to, or -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * Created lazily and reused, so consecutive messages go through one Toast object instead of a
     * new one per call.
     */
    private Toast toast = null;
    /**
     * accentColor and inactiveColor start as translucent white and are replaced by
     * applyThemeColors in onCreate and applyColors.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true once the audio service is connected. bindRequested marks that
     * bindService was called and onStop has not yet unbound. Together they stop a second bind and
     * decide whether onStop must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled by titleBlinker on each tick to flip the elapsed time label between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Main-thread handler used to remove and show dialogs from fetch callbacks and from inside
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * and reset to -1 once the track is played, which is either on service connection or on a list
     * refresh.
     */
    private int autoPlayTrackIndex = -1;

    // Keeps the seek bar and elapsed time in step with the service while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself with a 1000 ms delay only while the service reports playing, so the loop
        // ends by itself after pause or stop. A position of -1 means unknown and is shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Reads the seek bar again on each call because onStop drops the cached reference. If the
     * service is playing this screen's playlist, the controls are filled from it; otherwise they
     * are reset to an idle 0:00, no_track state.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Controls reflect the service only when it is on this playlist, so playback started from
        // another screen leaves this one idle.
        if (audioService != null && isServicePlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The maximum uses the same units as getPosition, so positions and user drags map
                // straight onto progress values.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown or it still reads no_track, so
                // error or now-playing text set by broadcasts is kept.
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
                    // Starts the periodic progress loop; progressUpdater keeps it going while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call. Only user drags seek, and only while the
            // service is still on this playlist; the time label follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // Buttons follow the service's current playing flag, which updatePlayPauseButtons
            // again checks against this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Restores the time label that the pause blink may have hidden.
            stopTitleBlink();

            // Redrawing the rows clears any playing or paused marker the adapter drew for the
            // previous state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the label up on first use and caches it. If the layout has no such view, the text is
     * dropped quietly.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * bundle see the newest text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Builds share text as title, then the non-empty parts of artist, album and year in brackets,
     * then the URL. For example, title "Song", artist "Band", album empty, year "1999" and URL "u"
     * give "Song (Band, 1999) u". Without a title only the URL is used. A non-empty result is
     * wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The uri follows the title block after one space; for example "Song (Band, 1999)"
                // becomes "Song (Band, 1999) u".
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone becomes the text, and an item with neither yields
                // an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // listening_to is a format string taking the built text as its argument.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, or 0 when no row is
     * fully visible, together with the player state name and current index. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Scrolls back to the row saved under "listIndex", or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds the PLAYLIST_MODE and
     * REPEAT_MODE keys.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when nothing is stored. The string is parsed
     * with valueOf, which throws IllegalArgumentException if it does not name a ShuffleMode
     * constant. Null is returned only when the preferences object is null.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(name);
        } else {
            return null;
        }
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

    /**
     * Falls back from stored preference to playlist, then service, then OFF. Because
     * loadRepeatMode returns a default whenever preferences exist, the stored value or OFF
     * normally wins over the playlist's own mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; other modes restore
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (mode) {
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the same icon as OFF, so only the
     * accent tint tells them apart.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity playlist first, shuffling it, then to the service playlist.
     * The service list is reshuffled only if its order now differs from the activity list, or if
     * there is no activity list. When both are the same object it is therefore shuffled once.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Persisting the mode makes getShuffleMode and later playlist loads pick it up over the
        // playlist's saved value.
        SharedPreferences prefs = getModePreferences();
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
     * Applies the mode to the service, the activity playlist, the indicator and preferences, in
     * that order, and shows the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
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
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and a ringtone target has telephony. Each failure shows a
     * toast and returns. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, which reports back through SetRingtoneReceiver broadcasts.
     */
    private void setTrackAsRingtone(int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, so callers switch on the button id; dismissing with back
     * goes to cancelListener.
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
     * From API 23 writing system settings is a special permission checked with
     * Settings.System.canWrite; on older releases it is treated as granted.
     */
    private boolean isXWriteAllowed() {
        boolean xWriteAllowed;
        if (Build.VERSION.SDK_INT >= 23) {
            xWriteAllowed = Settings.System.canWrite(this);
        } else {
            xWriteAllowed = true;
        }

        return xWriteAllowed;
    }

    /**
     * Stores the pending action before leaving for the system settings screen, so
     * onActivityResult, matching request code 50, can resume it. Declining or cancelling clears
     * the pending state.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens the write-settings page for this package.
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Negative button
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step of ringtone setting. If storage write is not granted, it asks directly or after
     * a rationale dialog, using the action type as request code. If storage write is granted, it
     * sets the sound now and clears the pending state.
     */
    private void requestStoragePermissionThenSet(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio603775.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Negative button
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        } else {
            // Maps the action type to a RingtoneManager type; for example type 2 sets a
            // notification sound, and an unknown type does nothing.
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when both objects exist and Playlist.isSamePlaylist matches them. Many UI paths
     * gate on this so controls never act on a playlist another screen handed to the service.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The requested state is forced to not-playing when the service is on another playlist. When
     * both buttons exist, exactly one is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isServicePlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service from the start with auto-play
     * off, and sends the play action with the index. Without a bound service only the cursor
     * moves. When not yet bound it binds with the same intent and updates the UI on connect;
     * otherwise it updates now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action string comes from the service so this activity does not hard-code the
            // play action.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState(); // Will update UI.
            }
        }
    }

    /**
     * Returns the display name for one of the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int strID = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                strID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strID);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the refresh item does not exist yet, progressWhenReady stays true so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Removes the spinner and clears the deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the maximum
     * accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.action.LOAD", null,
                this, Audio603775_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603775_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the filename; the playlist itself is handed over through the
     * manager's static slot before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.action.SAVE", null,
                this, Audio603775_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603775_playlist.json");
        Audio603775_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's key and current modes. The
     * manager expands the four track resource arrays, saves the result and broadcasts
     * PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603775_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio603775/playlist_54";
        pe.expandMode = ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio603775_PlaylistManager.setLoadedPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603775_track_files);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603775_track_titles);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603775_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603775_track_types);
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME", "Audio603775_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
     * Auto-play runs only when the service is stopped, or paused on another playlist, so playback
     * in progress or paused on this list is not interrupted. The requested index is consumed
     * either way; with no service yet it waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio603775));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so nothing else changes.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Brings the given playlist in line with the one the audio service holds and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, nothing is synced, but newPlaylist is still
        // handed to it below. If it holds this same list in another form, the service's current
        // item is located in newPlaylist. The service index is used when its row matches the
        // current item; otherwise the item, then its uri, is searched. For example, item X at
        // index 3 that is now at index 5 makes index 5 current.
        if (audioService != null && newPlaylist != null) {
            final Playlist tmpPlaylist = audioService.getPlaylist();
            if (tmpPlaylist != null) {
                Playlist.checkConsistency();
                if (!tmpPlaylist.isIdentical(playlist)) {
                    if (!tmpPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = tmpPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(tmpPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem tmpItem = audioService.getCurrentItem();
                        if (tmpItem != null) {
                            index = newPlaylist.indexOf(tmpItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(tmpItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state even when the two lists were
                // already identical.
                newPlaylist.playerState = audioService.getState();
            }
            // Every call, matched or not, leaves the service holding newPlaylist from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, so read-only or absent
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device with
     * no phone radio, where ringtone setting is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops the pause blink and leaves the elapsed time label visible, since the blinker may have
     * left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect it takes the service from the binder, marks it bound and refreshes the controls,
     * blinking if this playlist is paused. It gives our playlist to an empty service, or adopts
     * the service's copy when it is the same playlist so both share one object. Pending auto-play
     * runs here, and indicators are refreshed from the current modes.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // serviceRef.get() may give null, which is why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerState();
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; bindRequested stays set, so onStop still unbinds.
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Makes "audio_cache.dat" the active cache file and merges this screen's own cache file
        // into it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603775_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag means onStop will not call unbindService for this connection.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires every control to onClick and sets up the list, then
     * restores saved state. Next it picks the playlist source: expandable playlists load from the
     * JSON file, while others are built at once from resource arrays. If the manager is already
     * loading, it waits for its broadcasts instead of starting a new request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603775_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root, which applyColors looks
            // up as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog that was showing, or a fetch that was under way, counts as pending track
            // info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState.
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreating the activity does not replay the
            // auto-play request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio603775_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603775_track_types,
                    R.array.Audio603775_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist up to 86400000 ms old, which is 24 hours, is accepted; when
                // track info was showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays with the
                // stored modes, so it can be shown without waiting for the manager.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio603775/playlist_54";
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Audio603775_track_files,
                        R.array.Audio603775_track_titles,
                        R.array.Audio603775_track_descriptions,
                        R.array.Audio603775_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603775_track_types, R.array.Audio603775_track_files);
            }
            // If the manager is expanding, the spinner is resumed to match the pending
            // PLAYLIST_EXPANDED broadcast.
            if (Audio603775_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps a late callback from posting dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles cache records for each playlist track with the cache settings and the files on
     * disk, off the main thread. doInBackground returns whether anything changed and onPostExecute
     * then redraws the list. The activity field must be set before execute, and an AsyncTask
     * instance can run only once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603775 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUI = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem playlistItem;
                String itemUrl;

                boolean tmpIsCacheEnabled = CacheSettings.isCacheEnabled();
                boolean tmpIsQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                int trackCount;

                // With the service present, the reconciliation also starts queued downloads and
                // marks which cached item is playing, streaming or paused.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the placeholder from
                    // AudioItem.empty() is used as the item to compare against.
                    AudioItem itemToPlay = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            itemUrl = playlistItem.uri;
                            boolean usingThisItem = playlistItem.isSameAs(itemToPlay);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A cache file counts as present only when the record has a
                                // non-empty file name and the file exists at the cache service's
                                // path.
                                boolean isInPlace = activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (cacheItem.cached) {
                                    // Can clear the flag if setting shows no longer allow caching or cached file missing.
                                    if (!tmpIsCacheEnabled || !isInPlace) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (tmpIsCacheEnabled && isInPlace) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE); // Status was DOWNLOADED.
                                    }
                                    updateUI = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when automatic download is
                                // enabled, and only for downloadable items that are not live
                                // streams.
                                if (tmpIsQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !usingThisItem)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // The service's current item is then marked STREAMING, PLAYING or
                            // PAUSED; a stopped current item is skipped by the continue.
                            if (isPlaying && usingThisItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(itemUrl, cacheState);
                                updateUI = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and DOWNLOADED records are
                    // reconciled; items needing no change continue before updateUI is set.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            itemUrl = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                boolean isInPlace = activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (cacheItem.cached) {
                                    if (tmpIsCacheEnabled && isInPlace) {
                                        continue;
                                    }
                                    // Can't keep the item.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    // Ignore other cache flags.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (tmpIsCacheEnabled && isInPlace) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE); // Status was DOWNLOADED.
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updateUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground arrives here as an Object; a cancelled task
            // does not redraw the list.
            Boolean updateUI = (Boolean) result;
            if (!isCancelled() && updateUI.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * -1 means take the accent from the toolbar theme's text colour; if that theme does not
     * resolve, the previous accent stays, starting at 0xdfffffff. The inactive colour is the
     * theme's secondary text colour derived from the accent, falling back to the accent itself.
     * Play, pause, previous, next and the time labels get the accent; shuffle and repeat get the
     * inactive colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeID));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            Context themeContext = ThemeUtils.wrapTheme(this, themeID);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Plays the tapped row, then logs a play event.
        playTrack(position);
        getEventName();
        getString(R.string.Audio603775_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603775");
    }

    /**
     * Group id encodes the action and item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only for rows with an item, and the
     * ringtone entry only on devices with telephony.
     */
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

            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
        // not built from a row, which goes to the superclass.
        int trackID = item.getItemId();
        if (trackID == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone setting runs through write-settings permission first, then storage
                // permission, then SetRingtoneService.
                if (allowRingtone) {
                    if (isXWriteAllowed()) {
                        requestStoragePermissionThenSet(1, trackID);
                    } else {
                        requestWriteSettingsPermission(1, trackID);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (isXWriteAllowed()) {
                        requestStoragePermissionThenSet(2, trackID);
                    } else {
                        requestWriteSettingsPermission(2, trackID);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (isXWriteAllowed()) {
                        requestStoragePermissionThenSet(3, trackID);
                    } else {
                        requestWriteSettingsPermission(3, trackID);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackID);
                        if (audioItem != null) {
                            // Share text comes from the item's metadata; when it is empty, the
                            // NowPlayingFormatter text is used instead.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        NowPlayingFormatter.format(this, trackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            // The item is stored before showing progress dialog 3, because onPrepareDialog reads
            // it to start the info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackID);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackID);
                getEventName();
                getString(R.string.Audio603775_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603775");
                break;
            // Pause and stop act only when the chosen row is the service's current track on this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackID)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackID)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: the current track is sought to 0, and its stored cache progress is reset.
            // For any other row only the cache progress resets, which needs a bound cache service.
            // The list is redrawn when something changed.
            case 18:
                boolean somethingChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackID), 0);
                        }
                        somethingChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackID), 0);
                            somethingChanged = true;
                        }
                    }
                    if (somethingChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Download then play: a PLAY intent for this row is wrapped in a PendingIntent that
            // fires after the download. It carries a second PendingIntent that reloads the
            // playlist file. The bound cache service is used directly; otherwise a DOWNLOAD intent
            // with auto-play is started.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackID);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // RequestCodes.next supplies a separate request code for each
                        // PendingIntent, so the play and reload intents stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist tmpPlaylist = playlist;
                        String downloadURL = audioItem.uri;
                        String itemName = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", trackID);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                        if (tmpPlaylist != null) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID", tmpPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603775_PlaylistManager.getPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", itemName);
                        }

                        Intent loadIntent = Audio603775_PlaylistManager.createLoadIntent(this,
                                "Audio603775_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadURL, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", downloadURL);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio603775_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603775");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with default options, offered only for downloadable items that are
            // not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackID);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or by a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackID);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackID);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position, player state and current index each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in reverse: it saves an expandable playlist unless a save is already running,
     * then cancels the cache task. It unbinds both services, unregisters the three receivers,
     * drops cached views and stops the blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio603775_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when a bind was requested but has not connected yet, since bindService was
        // already called.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();
    }

    /**
     * Binds the audio service with its START action unless a bind is already made or pending, and
     * binds the cache service. It registers receivers for service state, ringtone results and
     * playlist manager results, then shows the controls, idle until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev528355.app506243.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bindService result goes straight into the flag, so a failed bind leaves it false
            // and onStop skips the unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updatePlayerState();
    }

    /**
     * When returning to an expandable playlist, reads the manager's last status: EXPANDED expands
     * again from resources, SAVED reloads the file with the 24-hour maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603775_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603775_activity_title);
    }

    /**
     * Writes the keys onCreate reads back, so track info, refresh state and the title survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            // We only need this if getting track info.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog view and saved only while the dialog
        // shows.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The controls background changes only for a real colour; iconColor goes to applyThemeColors,
     * where -1 means theme colours.
     */
    @Override
    protected final void applyColors(int color, int iconColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
            layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ads show according to the shared AdPolicy for this screen.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isEnabled(this, "none");
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is shown, so changes made with the indicator buttons appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu state.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set repeat mode menu state.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(itemID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps share as an always-shown action or removes it, keeps refresh only for expandable
     * playlists, and starts a spinner deferred by startRefreshAnimation once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean success;

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.createOptionsMenu(menuinflater, menu);

        return success;
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rc = false;
        int which = -1;

        switch (item.getItemId()) {
            // Saving the scroll first lets restoreListScroll return to the same row after the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603775_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603775");
                rc = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                rc = true;
                break;
            // Prefers the service's now-playing text plus the item uri while it has a prepared
            // track. Otherwise it uses the activity's current item, and finally the
            // NowPlayingFormatter text.
            case R.id.share:
                {
                    String nowPlaying = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                if (audioItem.hasUrl()) {
                                    if (nowPlaying.length() > 0) {
                                        nowPlaying += " ";
                                    }
                                    nowPlaying += audioItem.uri;
                                }
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                NowPlayingFormatter.format(this, trackIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    rc = true;
                }
                break;
            // The fall-through cases use which to remember the label reached first. For example,
            // repeat_mode_single finds which at -1 and sets it, then falls into repeat_mode_all,
            // where which is no longer -1, giving ONE_TRACK.
            case R.id.shuffle_mode_off:
                which = R.id.shuffle_mode_off;
                // Fall through to next ...
            case R.id.shuffle_mode_on:
                if (which == -1) {
                    which = R.id.shuffle_mode_on;
                }
                final ShuffleMode shuffleMode = which == R.id.shuffle_mode_off ? ShuffleMode.SEQUENTIAL :
                        ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                which = R.id.repeat_mode_off;
                // Fall through to next ...
            case R.id.repeat_mode_single:
                if (which == -1) {
                    which = R.id.repeat_mode_single;
                }
                // Fall through to next ...
            case R.id.repeat_mode_all:
                if (which == -1) {
                    which = R.id.repeat_mode_all;
                }

                final RepeatMode repeatMode = which == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK :
                        which == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS :
                        RepeatMode.OFF;
                // Repeat changes apply only when a playlist is loaded; otherwise rc stays false
                // and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    rc = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
        }

        if (rc) {
            return rc;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Android creates each once and reuses it, and onPrepareDialog refills it each time;
     * removeDialog(3) forces a fresh progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch task for
     * pendingTrackInfoItem, choosing among an asset, a file or live stream metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        Object views[];
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                TextView artistTextView;
                TextView albumTextView;
                TextView yearTextView;
                TextView shoutcastTextView;
                TextView descriptionTextView;
                // Views are grouped in threes per section, with the heading at 3k, the line at
                // 3k+1 and the text at 3k+2. For example, year uses 6, 7 and yearTextView.
                views = new Object[] {
                        trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text)),
                        trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text)),
                        trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text)),
                        trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text)),
                        trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        (descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text))
                };

                // Each section is shown only when its text is non-empty; otherwise its heading,
                // line and text are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist.
                    if (views[0] != null) {
                        ((View) views[0]).setVisibility(View.VISIBLE);
                    }
                    if (views[1] != null) {
                        ((View) views[1]).setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (views[0] != null) {
                        ((View) views[0]).setVisibility(View.GONE);
                    }
                    if (views[1] != null) {
                        ((View) views[1]).setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album.
                    if (views[3] != null) {
                        ((View) views[3]).setVisibility(View.VISIBLE);
                    }
                    if (views[4] != null) {
                        ((View) views[4]).setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (views[3] != null) {
                        ((View) views[3]).setVisibility(View.GONE);
                    }
                    if (views[4] != null) {
                        ((View) views[4]).setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year.
                    if (views[6] != null) {
                        ((View) views[6]).setVisibility(View.VISIBLE);
                    }
                    if (views[7] != null) {
                        ((View) views[7]).setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (views[6] != null) {
                        ((View) views[6]).setVisibility(View.GONE);
                    }
                    if (views[7] != null) {
                        ((View) views[7]).setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show Shoutcast details.
                    if (views[9] != null) {
                        ((View) views[9]).setVisibility(View.VISIBLE);
                    }
                    if (views[10] != null) {
                        ((View) views[10]).setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (views[9] != null) {
                        ((View) views[9]).setVisibility(View.GONE);
                    }
                    if (views[10] != null) {
                        ((View) views[10]).setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description.
                    if (views[12] != null) {
                        ((View) views[12]).setVisibility(View.VISIBLE);
                    }
                    if (views[13] != null) {
                        ((View) views[13]).setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly set text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (views[12] != null) {
                        ((View) views[12]).setVisibility(View.GONE);
                    }
                    if (views[13] != null) {
                        ((View) views[13]).setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // With nothing to fetch, the progress dialog is removed by a posted call instead
                // of inside onPrepareDialog itself.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (!pendingTrackInfoItem.type.isLiveStream()) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener getFileInfoTask = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // File tags are not shown: the dialog keeps the item's title and
                            // description.
                            showTrackInfo(audioItem, null);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set; for
                    // example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(getFileInfoTask);
                        trackInfoTask = assetInfoTask;
                        try {
                            String urlString = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                urlString = path + "/" + urlString;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(urlString)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(getFileInfoTask);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    // A stream whose last fetch failed shows its info at once with
                    // TrackMetadata.empty() instead of being fetched again.
                    if (!hasNewHtml(pendingTrackInfoItem.uri)) {
                        showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                        return;
                    }
                    final AudioItem audioItem = pendingTrackInfoItem;

                    pendingTrackInfoItem = audioItem;
                    MetadataFetchTask.LoadCallback streamTrackMetadataCallback = new MetadataFetchTask.LoadCallback() {
                        public void onLoaded(final TrackMetadata trackMetadata) {
                            if (trackMetadata == null) {
                                // A null result marks this uri as bad, so the next request for it
                                // skips the fetch.
                                lastBadHtml = audioItem.uri;
                            }
                            showTrackInfo(audioItem, trackMetadata);
                        }
                    };
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamTrackMetadataCallback);
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{audioItem.uri});
                }
                break;
            default:
        }
    }

    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * dialog 2. Real metadata adds the song title below the item title, "Radio" then a blank line
     * then "Tune", plus Shoutcast status lines. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline; the listener counts
                        // and bitrate fill the other format strings.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone action types. An empty result array, as from an
     * interrupted request, sets nothing, and the pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen; if writing is now allowed and
        // an action is pending, it continues to the storage permission step.
        if (requestCode == 50) {
            if (isXWriteAllowed()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service only while it plays this playlist; otherwise they just move the playlist cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio603775_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603775");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Started while this playlist is paused and stopped by stopTitleBlink; each tick flips the
     * elapsed time label, not the title, between visible and invisible.
     */
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist, reapply the current modes, sync with the
     * service and refresh the list and indicators. LOADED also saves the playlist and restarts the
     * pause blink. NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old activity list.
                boolean wasPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingPlaylist = false;
                }

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603775_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode; // favor user preference over last saved value.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // The service keeps the new object only if it was already on this playlist, so
                    // playback from another screen is left alone.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isServicePlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingPlaylist = false;
                }

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603775_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode; // favor user preference over last saved value.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.Audio603775.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Ignores every broadcast unless the service is on this playlist. State changes drive the
     * buttons, blink and seek bar; position updates move the seek bar; text and error broadcasts
     * replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant, since valueOf
                // throws on null or unknown text.
                final PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state) {
                    case Playing:
                        updatePlayerState(); // Will set seekbar's max.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, a shown track title is blanked, while a no_track title is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows already while the track is preparing.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progressTime = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressTime);
                    setCurrentTimeText(TimeFormatter.format(progressTime));
                }
            } else if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a title other than
                // no_track is shown, incoming text is replaced by an empty title.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    stringExtra = "";
                }
                setTrackTitle(stringExtra);
            } else if ("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    setTrackTitle(stringExtra);
                }
            }
        }
    }
}
