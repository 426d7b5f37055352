/*
 * Round-trips a playlist through PlaylistLoader. An expander sets every playlist field and builds
 * from an asset entry and a stream entry, and a few per-track fields are set after the build. save
 * writes the playlist to a file in app storage. A second loader's load then reads the file, and
 * readPlaylist rebuilds the playlist for a field-by-field comparison. The second test hand-writes
 * a file whose timestamp line parses but whose body is cut off.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist file: what save writes, load and readPlaylist give back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistReadsBackWithEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio603655/playlist_9", "Tones");
        // A plain string, stored and compared exactly as given.
        expander.ownerClassName = "com.mivorio.dev528355.app506243.Audio603655";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.flags = 3;
        expander.description = "description";
        expander.author = "author";
        expander.artist = "artist";
        expander.album = "album";
        expander.genre = "genre";
        expander.category = "category";
        expander.artwork = "artwork";
        expander.image = "image";
        expander.imageUrl = "http://127.0.0.1/image.png";
        expander.link = "http://127.0.0.1/";
        expander.options = "options";
        expander.settings = "settings";
        expander.metadata = "metadata";
        Playlist saved = expander.expand(new String[] {"tones/a.ogg", "http://127.0.0.1:1/live"},
                new String[] {"A", "Live"}, new String[] {"first", "a stream"},
                new String[] {"asset", "stream"}).build();
        // These track fields have no expand parameter and are set on the built item, so save must
        // write items in their current state.
        saved.getItem(0).artist = "Artist A";
        saved.getItem(0).album = "Album A";
        saved.getItem(0).year = "2001";

        // Lower bound for the timestamp save records; the upper bound is the clock read after
        // load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load fills timestamp; the playlist body is only parsed by readPlaylist below.
        loader.load(context, "test_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);

        assertFalse(loader.hasFailed());
        assertEquals(saved.id, read.id);
        assertEquals("Tones", read.title);
        assertEquals("com.mivorio.dev528355.app506243.Audio603655", read.ownerClassName);
        // folder was never set on the expander and reads back as an empty string.
        assertEquals("", read.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // mode was not set either, and AUTOMATIC comes back.
        assertEquals(Playlist.ExpandMode.AUTOMATIC, read.mode);
        assertEquals(3, read.flags);
        // The thirteen string fields are checked in the order they were assigned above, joined by
        // single spaces.
        assertEquals("description author artist album genre category artwork image http://127.0.0.1/image.png"
                        + " http://127.0.0.1/ options settings metadata",
                String.join(" ", read.description, read.author, read.artist, read.album, read.genre,
                        read.category, read.artwork, read.image, read.imageUrl, read.link, read.options,
                        read.settings, read.metadata));
        assertEquals(2, read.size());
        AudioItem asset = read.getItem(0);
        assertEquals("tones/a.ogg A first Artist A Album A 2001",
                String.join(" ", asset.uri, asset.title, asset.description, asset.artist, asset.album, asset.year));
        assertTrue(asset.isAsset());
        AudioItem live = read.getItem(1);
        assertTrue(live.type.isLiveStream());
        assertEquals("http://127.0.0.1:1/live", live.uri);
        // Both hold, so the round trip keeps the same tracks in the same order.
        assertTrue(read.isSamePlaylist(saved));
        assertTrue(read.hasSameOrder(saved));
    }

    @Test
    public void aFileWithABrokenBodyFailsTheLoader() throws Exception {
        File file = new File(context.getFilesDir(), "broken_playlist.json");
        // The first line holds only the timestamp; the second opens a JSON object and stops after
        // its first key.
        Files.write(file.toPath(), ("{\"timestamp\":1}\n{\"id\":").getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken_playlist.json");
        // load still reads the timestamp line even though the body is broken.
        assertEquals(1L, loader.timestamp);
        // The broken body shows up only at readPlaylist, as null, and leaves hasFailed true.
        assertEquals(null, loader.readPlaylist(context));
        assertTrue(loader.hasFailed());
    }
}
