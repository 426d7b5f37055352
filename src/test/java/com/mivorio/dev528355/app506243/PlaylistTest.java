/*
 * Exercises Playlist navigation on lists of asset tracks named tones/tN.ogg and Track N. The tests
 * check index bounds and the unset current index, next and previous without repeat, and both
 * repeat modes. They also check shuffle, which changes the play order but leaves getItem by index
 * unchanged.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving through a playlist: next, previous, shuffle and repeat, and which indexes are valid. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size asset tracks through the expander, with the parallel arrays
     * indexed by track number.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] descs = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tones/t" + i + ".ogg";
            titles[i] = "Track " + i;
            descs[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(files, titles, descs, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheListAndStopAtItsEndsWithoutRepeat() {
        Playlist list = playlist(3);
        // A new playlist has no current track: index -1 and getCurrentItem null.
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isValidIndex(-1));
        assertTrue(list.isValidIndex(2));
        assertFalse(list.isValidIndex(3));
        assertNull(list.getCurrentItem());

        // From -1, next moves to 0 and reports success.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // At index 0 without repeat, previous returns false and stays put.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("Track 2", list.getCurrentItem().title);
        // At the last index without repeat a completed track has no successor, and the index stays
        // at 2.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAroundAndRepeatOneReplaysOnlyAtTrackEnd() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing index 2 wraps to 0, and previous from 0 wraps back to 2.
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK replays the same index when a track completes, but a MANUAL next still moves
        // on, from 1 to 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOneAndKeepsIndexes() {
        Playlist list = playlist(20);
        Playlist unshuffled = playlist(20);
        list.setCurrentIndex(7);
        list.shuffle();
        // Shuffling keeps the current track current, 7 here.
        assertEquals(7, list.getCurrentIndex());
        // getItem still addresses the original order; only the play order changed.
        assertEquals("Track 3", list.getItem(3).title);
        // hasSameOrder compares play order, which the shuffle has changed.
        assertFalse(list.hasSameOrder(unshuffled));

        List<Integer> played = new ArrayList<Integer>();
        played.add(list.getCurrentIndex());
        // Starting from 7, COMPLETED advances follow the shuffled order until next reports no
        // further track; 20 entries that contain every index 0 to 19 mean each track played
        // exactly once.
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(20, played.size());
        for (int i = 0; i < 20; i++) {
            assertTrue(played.contains(i));
        }
        // The tracks themselves are unchanged, so isSamePlaylist holds while hasSameOrder does
        // not.
        assertTrue(list.isSamePlaylist(unshuffled));
    }
}
