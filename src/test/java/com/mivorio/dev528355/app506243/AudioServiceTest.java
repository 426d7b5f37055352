/*
 * Drives AudioService directly, with no screen: each track lasts TRACK_MILLIS through
 * ShadowMediaPlayer's media info, a two-track asset playlist is handed over with a repeat mode,
 * and play sends the play action with a track index. Idling the main looper by TRACK_MILLIS plays
 * the current track to its end. The STATE extras of STATE_CHANGED broadcasts collect in states,
 * which playToTheEnd clears first, so each assertion sees only the changes caused by one track
 * ending.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What AudioService does when a track comes to its end, for each repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Each track of the test lists lasts this long. */
    private static final int TRACK_MILLIS = 2000;

    private AudioService service;
    /** The STATE extras of the STATE_CHANGED broadcasts, as the screens read them. */
    private final List<String> states = new ArrayList<String>();

    @Before
    public void startService() {
        // Every source reports a duration of TRACK_MILLIS and a preparation delay of 0, and the
        // provider is set before the service creates its player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Created but not started; commands reach it only through onStartCommand in play.
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.mivorio.dev528355.app506243.extra.STATE"));
            }
        }, filter);
    }

    /** Two tone assets, as a screen hands them over. */
    private void handOver(Playlist.RepeatMode repeatMode) {
        // The parallel arrays describe track i at index i: file, title, an empty string for both,
        // and the asset kind.
        Playlist list = new Playlist.PlaylistExpander("Test/playlist", "Test").expand(
                new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"A", "C"}, new String[] {"", ""},
                new String[] {"asset", "asset"}).build();
        list.folder = "audio";
        service.setPlaylist(list);
        service.setRepeatMode(repeatMode);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.mivorio.dev528355.app506243.extra.TRACK_INDEX", index);
        // Called directly with startId 1; the idle then runs the posted preparation, so Preparing
        // and Playing are both recorded when play returns.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void playToTheEnd() {
        states.clear();
        // Advancing by exactly one track's length makes one track end, and with it one repeat-mode
        // decision.
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void withoutRepeatTheNextTrackFollowsAndPlaybackStopsAfterTheLast() {
        handOver(Playlist.RepeatMode.OFF);
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("A", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());

        playToTheEnd();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("C", service.getCurrentItem().title);

        // End of C, the last track, with repeat off: only Stopped follows, the index stays at 1
        // and the position reads -1.
        playToTheEnd();
        assertEquals(Arrays.asList("Stopped"), states);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWrapsToTheFirst() {
        handOver(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // ONE_TRACK from index 1: the end of C prepares and plays C again.
        playToTheEnd();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("C", service.getCurrentItem().title);

        // Switched during play: the next end of C, the last track, wraps to index 0 and keeps
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
