/*
 * Runs the screen that lists one playlist of audio tracks and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and per-track cache state. The
 * playlist is either built at once from string-array resources or loaded, expanded and saved by
 * the Audio603779_PlaylistManager service. That service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist field, an adapter refresh and a hand-off to
 * the audio service. onStart binds both services and registers three local receivers, and onStop
 * unbinds and unregisters them again; AudioServiceReceiver keeps the seek bar, time labels, title
 * and play/pause buttons in step with the service only while it plays this same list. Repeat and
 * shuffle modes live in SharedPreferences and win over the playlist's own values, and the row
 * context menu covers playing, downloading, track info dialogs, sharing and setting a track as
 * ringtone, notification or alarm sound.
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
 * Acts as its own click listener for the transport and mode buttons and as the adapter's
 * item-click and context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row indices, and those indices are the same positions used with
 * playlist.getItem and the service's TRACK_INDEX extra.
 */
public class Audio603779 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * File name given to the playlist manager in every load, expand and save request. All three
     * intents use this one name, so the list written by savePlaylist or by an expansion with
     * SAVE_AFTER_EXPANDING is the file that loadPlaylist and the play-after-download reload intent
     * read back.
     */
    private static final String PLAYLIST_FILENAME = "Audio603779_playlist.json";

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; shouldShowAds asks it
     * whether the "none" key is enabled.
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();

	/**
	 * The list the RecyclerView shows. It is replaced wholesale by the manager's loaded or
	 * expanded list, and by the service's own instance when onServiceConnected finds both hold the
	 * same list, so a reference taken earlier can stop matching the adapter after those events.
	 */
	private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * Refreshed from PodcastPreferences at every onStart; the intents built here still send player
     * type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private MenuItem refreshItem;

    private View trackInfoView;

    /**
     * Set when the binder connects and cleared only in onDestroy, so a non-null value alone does
     * not prove the connection is still up; serviceBound tells that.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bind request that has been sent but not yet answered, so onStart and playTrack do
     * not bind a second time. onStop unbinds when either this or serviceBound is set and then
     * clears both.
     */
    private boolean serviceBinding = false;
	/**
	 * Last text written to the title view, kept apart from the view so it survives onStop dropping
	 * the view and is saved across recreation. Comparisons against R.string.no_track decide in
	 * several places whether the title may be overwritten or blanked.
	 */
	private String statusText;
	/**
	 * Passed to NowPlayingFormatter when both share paths find no other text; it starts at -1.
	 */
	int playingIndex = -1;
    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onCreate restores it, and onPrepareDialog reapplies it; every freshly shown
     * track info resets it to 0 so a new dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * A ringtone request waiting on a permission: the type number 1, 2 or 3 (ringtone,
     * notification, alarm) and the playlist row, both -1 when nothing is waiting. They carry the
     * user's choice across the rationale dialog, the runtime permission prompt or the
     * write-settings screen, and every outcome resets them to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reused so each new message replaces the text of the toast already on screen instead of
     * queueing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * Switches for the ringtone, notification, alarm and share entries of the row menu and for
     * pinning share to the action bar; all start true and the class only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInBar = true;

	private TextView trackTitleView;

    /**
     * Tint for active controls; applyThemeColors replaces it from the passed foreground or the
     * toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat icons, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set by applyColors and painted on the inflated music controls bar.
     */
    private int backgroundColor;

    /**
     * Last stream address for which no track info was found.
     */
    volatile String lastBadHtml;

    /**
     * Returns "audio_event": the fixed type name "Audio" lower-cased with "_event" appended; the
     * null check can never be false for the literal.
     */
    private static String getEventName() {
        String result = "";
        String activityName = "Audio";
        if (activityName != null) {
            activityName = activityName.toLowerCase();
            result = activityName + "_event";
        }
        return result;
    }

    /**
     * cacheBound is set from bindService's return value in onStart before the connection arrives,
     * so cacheService can still be null while cacheBound is true; code that uses the cache service
     * checks cacheService itself.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * True when the track resources describe a list that the playlist manager has to expand. It
     * decides whether the refresh action appears, whether onStop saves the list and whether
     * onRestart reloads or re-expands it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * All receivers here are registered with this local manager, so they only hear broadcasts sent
     * inside this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null exactly while registered: onStart creates and registers each receiver when its
     * field is null, and onStop unregisters it and nulls the field, which keeps registration to
     * one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Phase of the paused-time blink; each timer tick applies it to the time view and then flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Handles the AudioService binding. On connect it stores the service, redraws the controls,
     * reconciles this screen's playlist with the one the service already holds, and then runs any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Blink the elapsed time while this list is paused.
            if ((audioService != null)
                    && isServicePlayingThisList()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A service already paused on this list when the screen appears gets the blinking
                // time straight away, as the Paused broadcast would have given it.
                startTimeBlink();
            }

            // Hand our playlist to the service, or adopt the service's copy when it holds the same list.
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service list simply takes ours, with start position 0 and
                // auto-play off, so binding by itself does not start playback.
                Playlist oldPlaylist = audioService.getPlaylist();
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent; a value of 0 or more plays that
                // row now and clears the request, and resumePending is cleared with it so the two
                // cannot both fire.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Redraws the shuffle and repeat icons from the effective modes now that the service
            // can be asked too.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding. On connect it switches the service to the shared
     * "audio_cache.dat" file and then merges this screen's own cache file into it, deleting the
     * merged file; the switch comes first so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603779_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The track info loader is dropped together with the cache service.
            trackInfoLoader = null;
        }
    };

	/**
	 * Supplies audio_main, the layout whose music_controls stub onCreate inflates.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603779_activity_title);
	}

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads show only when the shared accessChecker reports the "none" key enabled for this
     * activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");

    }

    /**
     * After the base class's own work, loads a banner into contentAdLayout; onCreate also loads
     * one into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * A background of -1 keeps the current bar background; the foreground goes on to
     * applyThemeColors, where -1 means use the toolbar theme's text color.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeInMillisecs as
     * its MAX_AGE_MILLISECS extra. The request is fire-and-forget: the answer arrives later as a
     * broadcast handled by PlaylistManagerReceiver, so nothing here changes playlist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.action.LOAD", null,
                Audio603779.this, Audio603779_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);

        startService(intent);
    }

    /**
     * Shows pause and hides play only when toggleHide is true and the service holds this list;
     * every other case shows play and hides pause. Callers pass isPlaying or a fixed state, e.g.
     * updateControls with a paused service passes false and the play button shows. The buttons are
     * looked up lazily because this can run before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean toggleHide) {
        if (toggleHide && isServicePlayingThisList()) {
            if (playButton == null) {
                playButton
                        = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a title, this gives for example "Song (LP, 1999, live)" from title, album, year and
     * artist. Empty parts are dropped: "Song (1999)". A web link appends its uri after a space.
     * Without a title, the uri alone is used. A non-empty result is wrapped in
     * `R.string.listening_to`; an empty one stays empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String s = item.title;
            // No title: the uri becomes the whole text, or the result stays empty when there is no
            // uri either.
            if ((s == null) || (s.length() == 0)) {
                s = item.uri;
                if ((s != null) && (s.length() > 0)) {
                    result = item.uri;
                }
            }
            else {
                String album = item.album;
                String year = item.year;
                String comment = item.artist;

                boolean fAlbum = (album != null) && (album.length() > 0);
                boolean fYear = (year != null) && (year.length() > 0);
                boolean fComment = (comment != null) && (comment.length() > 0);

                // Trace: album "LP", no year, artist "X" gives " (LP, X)"; year "1999" alone gives
                // " (1999)"; with none of the three no brackets are added at all.
                if (fAlbum || fYear || fComment) {
                    s += " (";
                    if (fAlbum) {
                        s += album;
                        if (fYear) {
                            s += ", " + year;
                        }
                        if (fComment) {
                            s += ", " + comment;
                        }
                    } else if (fYear) {
                        s += year;
                        if (fComment) {
                            s += ", " + comment;
                        }
                    } else if (fComment) {
                        s += comment;
                    }
                    s += ")";
                }

                // hasUrl items add their uri after a space, e.g. "Song (1999) u"; the space is
                // skipped only if s were empty, which the title check above rules out.
                if (item.hasUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

                result = s;
            }
        }

        // listening_to is applied once around the whole text, so an item with neither title nor
        // uri yields "" and the share code falls back to NowPlayingFormatter.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll row and player
     * state use getPreferences, a different file belonging to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app506243.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. savedRepeatMode falls back to OFF rather than null, so the playlist
     * and service fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as currentRepeatMode: stored value, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = savedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name; setRepeatMode writes mode.name(), which always matches.
            String savedState = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(savedState);
        }

        return result;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under PLAYLIST_MODE by setShuffleMode; valueOf throws if the text is not a
            // ShuffleMode name.
            String savedState = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(savedState);
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 when none was saved; refreshAdapter
     * calls it each time the adapter gets a list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }        
    }
    
    /**
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's player state and current index. Runs from onPause and before a manual refresh, so
     * the list reopens at the same place after an expansion replaces it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and its list matches ours by isSamePlaylist; it says nothing
     * about whether audio is actually playing. Most control updates and every AudioServiceReceiver
     * action are gated on it.
     */
    private boolean isServicePlayingThisList() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 changing system sound settings needs a user grant, checked with
     * Settings.System.canWrite; older versions grant it through the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Second stage of setting a sound, after write-settings access: checks storage permission. The
     * type number 1, 2 or 3 picks RingtoneManager's ringtone, notification or alarm type and also
     * serves as the permission request code, so onRequestPermissionsResult can tell which one was
     * asked for.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the platform wants a rationale, a confirm dialog asks first and OK requests the
        // permission; Cancel, back or an outside touch forgets the pending request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds type here, so the request code
                                        // is the same 1, 2 or 3 as in the direct request below.
                                        ActivityCompat.requestPermissions(
                                                Audio603779.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio603779.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission already held: apply the sound now and clear the pending pair. A type
            // other than 1, 2 or 3 matches no case and only clears it.
            switch (type) {
                case 1 :
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First stage for API 23 and up without write access: explains the need and, on OK, opens the
     * system write-settings screen for this package with request code 50. The pending type and row
     * survive until onActivityResult sees that code.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app506243"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request 50 is the write-settings screen. On return the grant is checked again, and a
     * complete pending pair resumes at the storage-permission stage; without the grant the pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm requests from
     * setRingtoneWithPermission. A grant applies pendingTrackIndex to that sound type; a denial or
     * an empty result array does nothing, and the pending pair is cleared for every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for any non-null address other than lastBadHtml, so a null address counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk; CacheSyncTask relies on this to drop cache flags whose files are
     * gone.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && (new File(cacheService.getItemPath(fileName))).exists();
    }

    /**
     * Metadata callback for a live stream. It clears the task and pending item at once, so a
     * rotation after this point does not restart the fetch, and posts the dialog work through
     * handler so it runs on the UI thread.
     */
    private void showStreamTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                    // No metadata, whether null or the shared empty instance, records the address
                    // in lastBadHtml, so the next request for this stream skips the network fetch,
                    // and shows just the item title.
                    if ((meta == null) || (meta == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Found metadata: the title gains the current song after a blank line, and
                        // the status block lists online state, listeners, peak, maximum and
                        // bitrate, one per line. A status of 0 reads as offline, any other value
                        // as online.
                        String lineSeparator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((meta.status != 0) ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        meta.currentListeners, meta.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, meta.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    // A stream has no artist, album or year tags, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills DIALOG_TRACK_INFO from the fields set just above, so
                    // they have to be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops the timer and forces the time visible again, since the timer may stop while in its
     * hidden phase; without a time view it does nothing.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer; stopTimeBlink is the only place that makes the time visible again
     * afterwards.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking the bar up first if onStop dropped it.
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
     * SHUFFLE tints the button with primaryColor and keeps its drawable; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE :
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, reshuffling on SHUFFLE, then
     * redraws the icon, stores the mode under PLAYLIST_MODE and toasts the message if one is
     * given. A null or empty message, as the options menu passes, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from ours, so when both sides hold the same object the order just made in our list
            // is kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean generate = (playlist == null) || (!serviceList.hasSameOrder(playlist));
                if (generate) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, the others the plain repeat drawable; ONE_TRACK and
     * ALL_TRACKS end up tinted primaryColor, OFF and any other mode secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlight = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(highlight);
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this list, redraws the icon, stores it under
     * REPEAT_MODE and toasts the message if one is given. The service gets the mode through
     * setRepeatMode, whereas shuffle edits the service's list directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * separate cancel listener covers the dialog being cancelled by back or an outside touch.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener confirmed)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(Audio603779.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(confirmed)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use with empty text
     * and then retargeted.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * statusText is recorded even when the view cannot be found, so later no_track checks and the
     * saved state still see the latest title.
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
     * Looks the view up lazily because onStop and playTrack may have dropped the cached reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A primary of -1 takes the toolbar theme's text color when the theme attribute resolves; if
     * it does not, primaryColor keeps its previous value. secondaryColor is then derived from the
     * same theme through getSecondaryTextColor, or simply equals primaryColor. Play, pause, prev,
     * next, title and both time labels get the primary tint, the shuffle and repeat icons the
     * secondary one.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int textColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColorResId != 0) {
                Context textColorContext = ThemeUtils.wrapTheme(this, textColorResId);
                primary = ThemeUtils.getTextColor(textColorContext);
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        
        int textColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColorResId != 0) {
            Context textColorContext = ThemeUtils.wrapTheme(this, textColorResId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(textColorContext, primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Until the time view has been looked up, ticks change nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The result hides the ringtone entry in the row menu and refuses
     * TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Created with the activity on the UI thread, so work posted to it from fetch callbacks runs
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time once, then reposts itself on the seek bar every 1000
     * ms while the service reports playing; polling ends simply by not reposting. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Syncs the control bar with the service. While the service holds this list, the bar is
     * enabled, its maximum is the duration, progress and both times come from the service and
     * polling starts if playing; otherwise the bar is disabled, times read 0:00, the title says
     * no_track, the blink stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or the title still reads no_track, so a message already shown,
                    // such as an error, is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" rather than a formatted negative time.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list; the time label
                // follows the thumb either way, and programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingThisList()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returning here skips the reset path below, which is meant only for a service
                // that is missing or playing another list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603779_activity_title);

		// Inflate the music controls into their stub.
        ViewStub toInflate = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; if inflation yields no view the stub
        // is hidden so it takes no space.
        if (toInflate != null) {
            toInflate.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub.
            toInflate.setInflatedId(View.NO_ID);
            View inflated = toInflate.inflate();
            if (inflated == null) {
                toInflate.setVisibility(View.GONE);
            }
        }

		if (playButton == null) {
			playButton
			    = (ImageButton) findViewById(R.id.play);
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

		// recyclerView and layoutManager are used by many later methods, so they have to be set
		// before any playlist is attached.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredShowingTrackInfo = false;
		// Restores dialog, title and progress state after recreation. A pending track info item
		// counts as an open dialog as well, and either one makes the later load use a max age of
		// 0.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            // These keys have to match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Intent extras are read only on a fresh start, so a recreation does not replay the
        // AutoPlayTrack request.
        if ((i != null) && (savedInstanceState == null)) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Always false at this point; only onServiceConnected and refreshAdapter read and clear
        // it.
        resumePending = false;

        // When isLoading reports no manager work for this screen, the kind of list is decided
        // here; otherwise a broadcast from the manager will deliver the list later.
        if (!Audio603779_PlaylistManager.isLoading(this)) {
            // No playlist from the manager yet: load the expandable list, or build it from the resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603779_track_types,
                    R.array.Audio603779_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 after a restore that showed track info, else 86400000 ms (24 hours); the value
                // is passed to the manager as MAX_AGE_MILLISECS.
                long maxAge = (restoredShowingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built here from the four resource arrays with the
                // effective modes and attached to the adapter at once, with no manager round trip.
                // The key matches the one used in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio603779/playlist_55";
                Playlist.PlaylistExpander expander =
                        builder.addTracks(this,
                                        R.array.Audio603779_track_files,
                                        R.array.Audio603779_track_titles,
                                        R.array.Audio603779_track_descriptions,
                                        R.array.Audio603779_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy: on a first create only the flags are set, and while isExpanding
            // the spinner is requested now, appearing once the options menu exists.
            boolean firstCreate = (savedInstanceState == null);
            if (firstCreate) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603779_track_types,
                        R.array.Audio603779_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603779_PlaylistManager.isExpanding(this)) {
                toggleProgress();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display
                = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme's toolbar text color to all controls.
        applyThemeColors(-1);
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Runs off the UI thread to bring each playlist row's cache entry in line with the files on
     * disk and, when the audio service is known, with its playback state. It returns whether any
     * entry changed, and the activity field has to be set before execute because doInBackground
     * reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio603779 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean needUpdateRecycler = false;

            if ((list != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // beingPlayed decides whether the service's current item counts; when the
                    // service holds another list AudioItem.empty() is compared instead.
                    boolean beingPlayed = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currItem = (beingPlayed)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each row, so onStop's cancel ends it early.
                    for (int i = 0; (i < count)  && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrItem = item.isSameAs(currItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A cached flag survives only while caching is enabled and its
                                // file exists; otherwise it is cleared and the rows need
                                // redrawing.
                                if (cacheItem.cached) {
                                    boolean keepFlag = cachingEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepFlag) {
                                        activity.cacheService.setItemFlag(
                                                key, false);
                                        needUpdateRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepStatus = cachingEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepStatus) {
                                        activity.cacheService.setItemFlag(
                                                key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                            key, CacheItem.CacheState.NONE);
                                    }
                                    needUpdateRecycler = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto-download is on,
                                // skipping items that are not downloadable and live streams.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                            && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                    && ((!beingPlayed)
                                        || (!isCurrItem)))
                                {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current item in this list becomes STOPPED.
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    needUpdateRecycler = true;
                                }
                            }
                            // The current item's state mirrors the service: playing becomes
                            // STREAMING or PLAYING depending on isStreaming, paused becomes
                            // PAUSED, and any other service state leaves the entry as it is.
                            if (beingPlayed && isCurrItem) {
                                boolean changed = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                                if (changed) {
                                    needUpdateRecycler = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flags and DOWNLOADED states are
                    // checked; playback marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count)  && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean keepFlag = cachingEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepFlag) {
                                        activity.cacheService.setItemFlag(
                                                key, false);
                                        needUpdateRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepStatus = cachingEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepStatus) {
                                        activity.cacheService.setItemFlag(
                                                key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    needUpdateRecycler = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed to Boolean, which onPostExecute unboxes.
            return needUpdateRecycler;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            boolean needUpdateRecycler = (Boolean)result;
            if ((!isCancelled()) && needUpdateRecycler) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            return;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage refuses setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Negative indexes are ignored; otherwise the row plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio603779_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603779");
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service and asks it to play the list's current index, or
            // 0 without a list, with player type 0. Nothing happens until the service is known.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent
                            = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio603779.this,
                                audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio603779_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603779");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are sent to the service even when it is playing another list.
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
                // Prev and next go to the service only when it plays this list; otherwise they
                // just move this list's cursor and redraw the rows, or warn when there is no list.
                if (isServicePlayingThisList()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            }
            else if (id == R.id.next) {
                if (isServicePlayingThisList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value leaves
                // the mode unchanged.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
        }
    }

    /**
     * Sets the list cursor, takes the row's item from the adapter, and when found hands the list
     * to the service with auto-play off and sends a play command for that index. Nothing plays
     * without a known service or when the adapter has no item at that index.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        
		if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent
                        = new Intent(
                            audioService.getPlayAction(),
                        null,
                        Audio603779.this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev528355.app506243.extra.TRACK_INDEX",
                        itemIndex);
                startService(intent);
                // Dropping the cached title view lets the next updateControls replace the title
                // with the service's now-playing text.
                trackTitleView = null;
                // If the connection is down, binding with the same intent leads back to
                // updateControls through onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row, then handles a waiting auto-play once both list and service are known.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603779));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so a track already playing or paused on this list is not interrupted; the
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!resumePending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for TYPE_RINGTONE a phone; each failure shows a long toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio603779.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio603779.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio603779.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Audio603779.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio603779.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Audio603779.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages; any other value throws
     * IllegalArgumentException, so callers have to pass one of the three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces ours, a
     * missing saved list starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service takes the new list only when it is known and holds no list or the
                // same list as ours, so a service busy with another list is left alone. This is
                // decided before playlist is replaced, because the comparison has to be made
                // against the old list.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Modes are read before the swap, so the new list inherits the effective modes
                // instead of whatever the file stored.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio603779_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state onto the new list
                    // before it is shown.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // savePlaylist also makes this list the manager's last playlist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Resumes the blink when the service is already paused on this list.
                    if ((audioService != null) && isServicePlayingThisList()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: builds a fresh one through the expansion path.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Audio603779_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                hideProgress();
                return;
            }
            // Of the remaining actions only ERROR does any work, and only the ERROR_EXPANDING
            // status stops the spinner; PLAYLIST_SAVED changes nothing. valueOf throws if the
            // status extra is not a PlaylistStatus name.
            if (!"com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev528355.app506243.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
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

    /**
     * Applies the service's playback broadcasts to the controls, ignoring every one while the
     * service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisList()) {
                return;
            }
            if ("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: shows the new title, swaps to the pause button and zeroes
                    // progress before a duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already reads no_track, which is
                    // kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateControls reads duration and position and starts polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app506243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped case above.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is accepted but does nothing; only ERROR sets the title to its
            // message, when one is present.
            if (!"com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app506243.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Before the service adopts newList, carries over which track is current and the service's
     * player state. When the service's list is a different list from newList, nothing is carried
     * and the early return also skips handing newList to the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // An identical list skips the index search and only copies the player state.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Trace: if the service's list has index 4 and its item is the service's
                    // current item, 4 is kept; otherwise the current item is searched in newList
                    // by item and then by uri, so in a reordered list it may land at 2. A result
                    // of -1 is not valid and leaves newList's cursor alone.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds a list from an expander carrying the shared key, AUTOMATIC expand mode and the
     * effective modes, with no tracks added here, and leaves it in the manager's last-playlist
     * slot. It then sends EXPAND with the four resource arrays and the file name, asking for a
     * save afterwards, and starts the spinner that PLAYLIST_EXPANDED or ERROR stops.
     */
    private void expandPlaylist() {
        Intent intent
                = new Intent("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio603779_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio603779/playlist_55";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio603779_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603779_track_files);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603779_track_titles);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603779_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603779_track_types);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        toggleProgress();
    }

	private RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Puts the spinner into the refresh action when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu applies it once the menu is built.
	 */
	private void toggleProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any recorded request for it.
	 */
	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Keys have to match those read in onCreate. The dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the last stored offset is kept in the field
     * but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInBar, share is pinned to the action bar with its icon; otherwise the entry is
        // removed.
        if (shareInBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// The refresh item exists only for expandable lists, and a spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				toggleProgress();
			}
		}
		else {
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
        }
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Set false in onCreate and cleared after any auto-start.
	 */
	private boolean resumePending;

    /**
     * Track to play once the playlist and the service are ready, or -1.
     */
    private int autoPlayTrack = -1;
	
	@Override
	public void onStart() {
	    super.onStart();

        // Re-read on every start, so a change made on another screen takes effect when returning
        // here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once: serviceBinding guards against a second bind while the first answer
        // is pending.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent
                    = new Intent(
                    "com.mivorio.dev528355.app506243.audio.action.START",
                    null,
                    Audio603779.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound records whether bindService accepted the request; the service reference
        // itself arrives later in cacheConnection.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which after onStop always
        // holds, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app506243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev528355.app506243.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter
                    = new IntentFilter(
                    "com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Draws the controls from whatever is known now; onServiceConnected draws them again once
        // the service arrives.
        updateControls();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Scroll row, player state and current index are stored on every pause.
		saveScrollPosition();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * For expandable lists, re-reads the manager's status: EXPANDED reruns the expansion, SAVED
	 * reloads with a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio603779_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. It then drops the title view and seek
	 * bar so the next start looks them up again, and stops the blink and spinner.
	 */
	@Override
	public void onStop() {
        super.onStop();

        if (playlistExpandable
                && (!Audio603779_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
		hideProgress();
	}

	@Override
	public void onDestroy() {
        // Cancels a running track info task and drops the pending item before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the effective shuffle and
	 * repeat modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleItem != null) {
	        SubMenu shuffleMenu = shuffleItem.getSubMenu();
	        if (shuffleMenu != null) {
	            Playlist.ShuffleMode mode = currentShuffleMode();
	            int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	            MenuItem item = shuffleMenu.findItem(itemId);
	            if (item != null) {
	                item.setChecked(true);
	            }
	        }
	    }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Always shows the no_current_track message.
			Toast.makeText(Audio603779.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
		    {
                // Saves the scroll row first, because the expanded list replaces the adapter's
                // contents.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603779_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603779");
                handled = true;
            }
			break;
        // Shuffle choices leave handled false, so the base class also sees the item; repeat
        // choices need a playlist to count as handled.
        case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
		case R.id.stop:
            if (audioService != null) {
                Intent intent
                        = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio603779.this,
                                audioService.getClass());
                startService(intent);
			}
			handled = true;
			break;
        // Share text: with a prepared service, its now-playing text (unless no_track) plus a web
        // uri; otherwise the current row through formatNowPlaying; if still empty,
        // NowPlayingFormatter with playingIndex. Example: now-playing "Song" and uri "u" give
        // listening_to("Song") followed by " u".
        case R.id.share:
            {
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, NowPlayingFormatter.format(Audio603779.this, playingIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
            }
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the context menu for the playlist item at the given position.
	 *
	 * @param contextMenu The menu that should be filled out according to the item.
	 * @param index The index of the playlist item for which the menu is to be filled out.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
	    // Each entry's item id carries the row index and its group id the action, which
	    // onContextItemSelected decodes; an invalid index adds nothing, and the ringtone entry
	    // also needs a phone.
	    if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the row index and the group id the action; id -1 goes straight to the
	    // base class.
	    int index = item.getItemId();

	    AudioItem audioItem;
	    if (index == -1) {
	        return super.onContextItemSelected(item);
	    }

        if ((item.getGroupId() == CONTEXT_MENU_GROUP_PLAY)
                || (item.getGroupId() == CONTEXT_MENU_GROUP_PLAY_NOW)) {
            // Play and Play Now both start the row at once and log a Play event.
            playTrack(index);
            getEventName();
            getString(R.string.Audio603779_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603779");
            return true;
        }
        // Download goes through the bound cache service, or as a DOWNLOAD start command without
        // autoplay when it is not bound; items that are not downloadable and live streams are
        // skipped, but the item still counts as handled.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_DOWNLOAD) {
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if ((audioItem != null)
                        && (audioItem.isDownloadable())
                        && (!audioItem.type.isLiveStream()))
                {
                    Intent intent = null;
                    if (cacheService == null) {
                        intent
                                = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.AUTOPLAY",
                                false);
                    }
                    else {
                        cacheService.downloadWithDefaults(audioItem.uri);
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                }
            }
            return true;
        }
        // Play after download builds a PLAY command for this row and list id, with the manager's
        // action prefix, the title if any and a PendingIntent that reloads PLAYLIST_FILENAME,
        // wraps it in a PendingIntent, and passes it to the cache service's downloadItem or, when
        // unbound, to a DOWNLOAD command as its AUTOPLAY_INTENT.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_PLAY_AFTER_DOWNLOAD) {
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if ((audioItem != null)
                        && (audioItem.isDownloadable())
                        && (!audioItem.type.isLiveStream()))
                {
                    // Each PendingIntent takes a fresh request code from RequestCodes.next,
                    // because the system treats PendingIntents with the same code and an equal
                    // intent as one, ignoring extras.
                    int playRequest = RequestCodes.next();
                    Playlist currentList = this.playlist;
                    String title = audioItem.title;

                    Intent playCmd
                            = new Intent("com.mivorio.dev528355.app506243.audio.action.PLAY", null,
                            this, AudioService.class);
                    playCmd.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
                    playCmd.putExtra("com.mivorio.dev528355.app506243.extra.PLAYER_TYPE", 0);

                    if (currentList != null) {
                        playCmd.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_ID",
                                currentList.id);
                    }
                    playCmd.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio603779_PlaylistManager.getActionPrefix());

                    if ((title != null) && (!title.isEmpty())) {
                        playCmd.putExtra("com.mivorio.dev528355.app506243.extra.TITLE", title);
                    }
                    Intent reloadCmd
                            = Audio603779_PlaylistManager.createLoadIntent(
                            this, PLAYLIST_FILENAME);
                    playCmd.putExtra("com.mivorio.dev528355.app506243.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), reloadCmd, 0));

                    PendingIntent playPendingIntent
                            = PendingIntent.getService(this, playRequest, playCmd, 0);
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.downloadItem(
                                    audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Without a bound cache service, the service itself starts playback after downloading.
                            Intent intent
                                    = new Intent(
                                    "com.mivorio.dev528355.app506243.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev528355.app506243.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.mivorio.dev528355.app506243.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio603779_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603779");
                    }
                    else {
                        Toast.makeText(
                                Audio603779.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_STOP_DOWNLOAD) {
            // Stopping a download needs both a list and the bound cache service; otherwise it does
            // nothing.
            if ((playlist != null) && (cacheService != null)) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_DELETE_DOWNLOAD) {
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deleting uses the bound cache service directly, or a DELETE start command
                    // when it is not bound.
                    if (cacheService == null) {
                        Intent intent
                                = new Intent("com.mivorio.dev528355.app506243.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                    else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_PAUSE) {
            if (playlist != null) {
                if (audioService != null) {
                    // Pause, stop and reset act on the service only for the row it is playing in
                    // this list, with start position 0 and auto-play off.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent
                                = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio603779.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_STOP) {
            if (playlist != null) {
                if (audioService != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent
                                = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio603779.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
            return true;
        }
        // Reset seeks to 0 when the row is current in the service, and zeroes the row's stored
        // progress when the cache service is bound; rows redraw only if something changed, and all
        // of it needs the audio service to be known.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_RESET_POSITION) {
            boolean changed = false;
            if (playlist != null) {
                if (audioService != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
        }
	    if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(index);
                if (trackInfoItem != null) {
                    // Only stores the item and opens the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    pendingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                }
            }
            return true;
        }
        // Ringtone, notification and alarm share two permission stages, write settings first on
        // API 23 and up, then storage; the numbers 1, 2 and 3 select the sound type through both
        // stages.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_RINGTONE) {
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_NOTIFICATION) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;
        }
        if (item.getGroupId() == CONTEXT_MENU_GROUP_ALARM) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;
        }
		if (item.getGroupId() == CONTEXT_MENU_GROUP_SHARE) {
			if (shareEnabled) {
				Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem currItem = playlist.getItem(index);
                    if (currItem != null) {
                        // The shared text describes the chosen row, not the track playing now.
                        String message = formatNowPlaying(currItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, NowPlayingFormatter.format(Audio603779.this, playingIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(
                                Audio603779.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            Audio603779.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
    /**
     * True while the track info dialog is up; saved across recreation and cleared by its OK button
     * or by cancelling.
     */
    private boolean showingTrackInfo;

	/**
	 * Group ids for context menu entries; the row index travels as the item id.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Gives the current list to the manager through setLastPlaylist and asks it to save to
     * PLAYLIST_FILENAME; the list travels through that static slot, not inside the intent.
     */
    private void savePlaylist() {
        Intent saveIntent
                = new Intent(
                "com.mivorio.dev528355.app506243.Audio603779.PlaylistManager.action.SAVE", null,
                this, Audio603779_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev528355.app506243.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio603779_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Managed dialog ids: onCreateDialog builds each one once, onPrepareDialog refreshes it before
     * every show, and removeDialog discards it so the next show builds it again.
     */
    private static final int DIALOG_GETTING_SHOUTCAST_METADATA = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Contents of the track info dialog, set before showDialog and restored across recreation; an
     * empty or null value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; when non-null at recreation it is saved and brings the
     * fetch back.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch, cancelled from the progress dialog's cancel and from onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * TRACK_INFO inflates a fresh view each time the dialog is built and keeps it in trackInfoView
     * for onPrepareDialog and for reading the scroll offset; its OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GETTING_SHOUTCAST_METADATA:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                    // only when a task was running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO fills each section from the trackInfo fields, hiding heading, line and text
     * when a value is empty. For the progress dialog it starts the right fetch: stream metadata
     * for live streams, asset tags for bundled files and file tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only a shown description gets its scroll offset reapplied; description
                        // is the last section, so the early return skips nothing else.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_SHOUTCAST_METADATA) {
            // The progress dialog is prepared again after recreation too, so a restored pending
            // item restarts its fetch here.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream already known to have no metadata skips the network fetch and shows
                    // the empty info at once.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(
                                new MetadataFetchTask.LoadCallback() {
                                    @Override
                                    public void onLoaded(TrackMetadata metadata) {
                                        showStreamTrackInfo(item, metadata);
                                    }
                                });
                        trackInfoTask = metadataTask;
                        // The fetch result comes back through showStreamTrackInfo, which closes
                        // the progress dialog.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file without readable tags shows the item's title and no other tags.
                        String title = (info != null) ? info.title : null;
                        // With no info, album, artist and year are empty and the title falls back
                        // to the item's own title.
                        String album = (info != null) ? info.album : "";
                        String artist = (info != null) ? info.artist : "";
                        String year = (info != null) ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // The asset path is the playlist folder plus the uri, or the uri alone without a
                // folder; e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read by FileInfoTask from
                // its uri.
                FileInfoTask urlTask = new FileInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_SHOUTCAST_METADATA);
                    }
                });
            }
        }
    }
}
