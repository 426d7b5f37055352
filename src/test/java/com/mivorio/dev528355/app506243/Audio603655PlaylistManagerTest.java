/*
 * Each test drives the playlist manager service on the test thread by calling onHandleIntent with
 * an action intent carrying prefixed extras. It then idles the main looper so that local
 * broadcasts are delivered, and checks the recorded replies, the static current playlist and the
 * manager's status. setUp clears the static playlist so that no test sees another's result.
 * Playlist files are written with PlaylistLoader.save, then redated by rewriting their header
 * line. The expand test serves a feed over HTTP on the port and path of the screen's own feed URL.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Audio603655's playlist manager: its LOAD, EXPAND and SAVE requests and what it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class Audio603655PlaylistManagerTest {
    /**
     * Actions and broadcasts are named PREFIX plus "action." or "broadcast." plus a name. Extras
     * use a separate key prefix that has no screen name in it.
     */
    private static final String PREFIX = "com.mivorio.dev528355.app506243.Audio603655.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev528355.app506243.PlaylistManager.extra.";
    private static final String FILE = "Audio603655_playlist.json";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list in delivery order, and the tests read its last entry as the
     * latest reply.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Audio603655_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio603655_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so this lets replies that carry
        // the DEFAULT category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is only created, never started, so requests reach it solely through handle.
        manager = Robolectric.buildService(Audio603655_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void handle(String action, Intent extras) {
        Intent intent = new Intent(PREFIX + "action." + action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // onHandleIntent runs synchronously on this thread. LocalBroadcastManager delivers through
        // the main looper, so the reply is in broadcasts only after idling it.
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast(String name) {
        // The action check makes an unexpected reply fail with a clear message. The method throws
        // when nothing was broadcast.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + name, last.getAction());
        return last;
    }

    /**
     * Requests LOAD with the given maximum age and returns the last broadcast, whether loaded or
     * not.
     */
    private Intent load(long maxAge) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "FILENAME", FILE);
        extras.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        handle("LOAD", extras);
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Two asset tracks under key Audio603655/playlist_9, used as a ready current playlist.
     */
    private static Playlist tones() {
        return new Playlist.PlaylistExpander("Audio603655/playlist_9", "Tones")
                .expand(new String[] {"tones/a.ogg", "tones/b.ogg"}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
    }

    /** Saves the playlist, then dates the file's header to the given time. */
    private void writeFile(long timestamp) throws Exception {
        new Playlist.PlaylistLoader(tones()).save(context, FILE);
        File file = new File(context.getFilesDir(), FILE);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Only the first line, the header, is replaced, so the saved tracks after it stay as
        // written.
        lines.set(0, "{\"timestamp\":" + timestamp + "}");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    @Test
    public void loadAcceptsAFreshFileAndRejectsAStaleOrMissingOne() throws Exception {
        // The file is half a day old against a one-day maximum age, so it is FRESH and loads with
        // its id and two tracks.
        writeFile(System.currentTimeMillis() - DAY / 2);
        Intent loaded = load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio603655/playlist_9", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, Audio603655_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio603655_PlaylistManager.getStatus(manager));

        // A two-day-old file is still broadcast as loaded, but with status STALE. With a maximum
        // age of 0 it is reported as loaded too.
        writeFile(System.currentTimeMillis() - 2 * DAY);
        assertEquals("STALE", load(DAY).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0).getAction());

        // A timestamp one day in the future is also reported STALE.
        writeFile(System.currentTimeMillis() + DAY);
        assertEquals("STALE", load(DAY).getStringExtra(EXTRA + "STATUS"));

        new File(context.getFilesDir(), FILE).delete();
        // With the file deleted, the reply turns into PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "FILENAME", FILE);
        // setUp left no current playlist, so SAVE replies with ERROR and status ERROR_SAVING.
        handle("SAVE", extras);
        assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        Audio603655_PlaylistManager.setCurrentPlaylist(tones());
        handle("SAVE", extras);
        assertEquals(FILE, lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A fresh loader reads the file back, which shows that both tracks were written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals(2, loader.readPlaylist(context).size());
    }

    @Test
    public void expandFetchesTheScreensFeedThenSavesTheResult() throws Exception {
        String[] files = context.getResources().getStringArray(R.array.Audio603655_track_files);
        String[] types = context.getResources().getStringArray(R.array.Audio603655_track_types);
        String feed = null;
        // Picks the entry whose type is feed. If there are several, the last one wins.
        for (int i = 0; i < types.length; i++) {
            if ("feed".equals(types[i])) {
                feed = files[i];
            }
        }
        URL feedUrl = new URL(feed);
        // Serves the feed on the feed URL's own port and path. The finally block stops the server,
        // so the port is freed even when handling throws.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", feedUrl.getPort()), 0);
        server.createContext(feedUrl.getPath(), exchange -> {
            byte[] body = PlaylistFeedTest.FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // This becomes the current playlist that EXPAND works on. It is built from the
            // context, with the key and the owner set by the test.
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
            template.key = "Audio603655/playlist_9";
            template.ownerClassName = Audio603655.class.getName();
            Audio603655_PlaylistManager.setCurrentPlaylist(template.build());
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio603655_track_files);
            extras.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio603655_track_titles);
            extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio603655_track_descriptions);
            extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio603655_track_types);
            extras.putExtra(EXTRA + "FILENAME", FILE);
            // With this flag the manager also writes FILENAME after expanding, which is why a
            // PLAYLIST_SAVED reply follows.
            extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle("EXPAND", extras);
        } finally {
            server.stop(0);
        }

        // Exactly two replies arrive, expanded first and saved second.
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio603655/playlist_9", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        lastBroadcast("PLAYLIST_SAVED");
        Playlist expanded = Audio603655_PlaylistManager.getCurrentPlaylist();
        // The single feed entry is replaced by the feed's items, so the served feed adds two
        // tracks in its place.
        assertEquals(types.length - 1 + 2, expanded.size());
        assertTrue(expanded.indexOfUri("http://127.0.0.1/e2.mp3") >= 0);
        // The playback notification opens the screen that owns the playlist.
        assertEquals(Audio603655.class.getName(), expanded.ownerClassName);
        assertEquals(PlaylistStatus.SAVED, Audio603655_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() {
        Audio603655_PlaylistManager.setCurrentPlaylist(tones());
        // CANCEL goes through onStartCommand, as a start request would, rather than through
        // onHandleIntent. The next EXPAND then reports the cancel.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle("EXPAND", null);
        // The cancel yields a single reply, which comes from EXPAND; CANCEL itself broadcasts
        // nothing.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio603655_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandWithoutAPlaylistReportsAnError() {
        // With no current playlist, EXPAND replies with ERROR_EXPANDING, and the playlist stays
        // null.
        handle("EXPAND", null);
        assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio603655_PlaylistManager.getCurrentPlaylist());
    }
}
