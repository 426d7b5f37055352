package com.mivorio.dev528355.app506243;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist that a screen hands over, with a MediaPlayer. Bound by the
 * screens and started with the actions PLAY, PAUSE, STOP, NEXT and PREVIOUS; tells the screens
 * each change by a local broadcast. At the end of a track the list moves on by its repeat mode
 * (Playlist.next): ONE_TRACK plays the track again, ALL_TRACKS wraps to the first track, OFF stops
 * after the last track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev528355.app506243.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the static hooks that the playlist managers call. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; used once, then 0 again. */
    int startPosition;
    /** Set while a "download and play" request waits for its playlist to load. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // "Download and play" for a list this service does not hold: the list is loaded
                // first, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread when it has loaded a list. A "download and
     * play" request that waits for this list plays its track now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.autoPlay
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a list. The track
     * index of a waiting "download and play" request counted in the list before expanding, so
     * that request is dropped.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && service.pendingPlaylistId.equals(expanded.id)) {
                    service.autoPlay = false;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the given instance: the screens change its index and modes in place. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its position and duration can be read. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Playing from the network, not from an asset or a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, or -1 with no track loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 with no track loaded or for a live stream. */
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared() && !currentItem.type.isLiveStream()) {
            player.seekTo(millis);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Resumes a paused track when it is the one asked for, else plays the track from the start. */
    private void play(int index) {
        if (index == -1 && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // Nothing is current yet: play starts the first track in play order.
            index = playlist.getCurrentIndex();
        }
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        nowPlayingText = currentItem.title;
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textBroadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textBroadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textBroadcast);
        try {
            setDataSource(currentItem);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** An asset lies in the playlist folder; a path is a local file; anything else is streamed. */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (isCachedCopy(item)) {
            player.setDataSource(AudioCacheService.findCache("audio_cache.dat").getPath(item.uri));
        } else if (item.uri.startsWith("/")) {
            player.setDataSource(item.uri);
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    /** A downloaded copy in the offline cache, while the cache is enabled. */
    private static boolean isCachedCopy(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        return cache != null && CacheSettings.isCacheEnabled() && cache.isCached(item.uri)
                && new java.io.File(cache.getPath(item.uri)).exists();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The list moves on by its repeat mode; after the last track, unless repeating all, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, nowPlayingText));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateNotification();
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Foreground with a notification while a track is playing or preparing; the notification stays
     * while paused and goes when stopped. Tapping it opens the screen that owns the playlist.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
