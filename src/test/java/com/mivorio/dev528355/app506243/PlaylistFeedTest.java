/*
 * Checks PlaylistExpander on entries of type "feed", which it downloads as RSS and turns into
 * tracks. A local server provides two paths. /feed.xml returns a fixed three-item feed in which
 * one item has no enclosure. /slow.xml signals the test once its request arrives and then holds
 * the connection until the release latch opens or ten seconds pass. Other paths get the server's
 * default 404. The tests cover a good feed, a feed that cannot be fetched, and cancelling while
 * the download hangs.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expanding a feed entry, against a podcast feed served on 127.0.0.1 by the test. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFeedTest {
    /**
     * Only the first and third items carry an enclosure, so this feed should yield two tracks; the
     * notes-only middle item is dropped.
     */
    static final String FEED = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>\n";

    private HttpServer server;
    /**
     * Opened by the slow handler once its request arrives, so the test knows the fetch is in
     * flight before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow response open; only stopServer opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.xml", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
            // The exchange is closed without any response having been sent.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opens the latch so a handler still blocked on /slow.xml returns instead of waiting out
        // its ten seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aFeedEntryBecomesOneRemoteTrackPerItemWithAnEnclosure() {
        // The four arrays are parallel by index: uri, title, description and type. The asset entry
        // gives one track and the feed entry gives two, three in all.
        Playlist list = new Playlist.PlaylistExpander("Test/feed", "Feed")
                .expand(new String[] {"tones/a.ogg", url("/feed.xml")}, new String[] {"A", "Podcast"},
                        new String[] {"", ""}, new String[] {"asset", "feed"})
                .build();

        assertEquals(3, list.size());
        assertTrue(list.getItem(0).isAsset());
        AudioItem first = list.getItem(1);
        assertEquals("Episode 1", first.title);
        assertEquals("The first", first.description);
        assertEquals("http://127.0.0.1/e1.mp3", first.uri);
        assertTrue(first.isDownloadable());
        assertFalse(first.type.isLiveStream());
        // Index 2 is Episode 2, the second feed item with audio; the notes-only item took no slot.
        assertEquals("http://127.0.0.1/e2.mp3", list.getUri(2));
        assertEquals("Test/feed", list.id);
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/feed", "Feed")
                .expand(new String[] {url("/missing.xml")}, new String[] {"Podcast"}, new String[] {""},
                        new String[] {"feed"});
        // expand returns after the failed fetch, so the expander is no longer running and build
        // gives null instead of a partial playlist.
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }

    @Test
    public void cancellingStopsAFetchInProgress() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/feed", "Feed");
        // A fresh expander is pending until expand is called.
        assertTrue(expander.isPending());
        Thread worker = new Thread(() -> expander.expand(new String[] {url("/slow.xml")},
                new String[] {"Podcast"}, new String[] {""}, new String[] {"feed"}));
        worker.start();
        // Waits until the server holds the request, so the cancel below hits a fetch blocked on
        // the network rather than one not yet started.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        expander.cancel();
        // The worker must end within five seconds, well before the server would let the request go
        // after ten, so its ending shows that cancel broke off the fetch.
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }
}
