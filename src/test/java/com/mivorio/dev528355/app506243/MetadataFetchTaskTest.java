/*
 * Runs MetadataFetchTask against a local HTTP server that serves one fixed page, recording each
 * requested path and each callback. The fetch helper starts the task and waits on its result. It
 * then idles the main looper so callbacks posted there run before the assertions read calls and
 * loaded. The server answers 200 only for /7.html and 404 for any other path, but always sends the
 * same body.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** MetadataFetchTask against a status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    private String page;
    /**
     * Paths the server was asked for, in order, so a test can check which status page the task
     * derives from the stream URL.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Callback trace, one string per call, so the order and count of onLoaded and onError can be
     * asserted together.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackMetadata loaded;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUrl reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                calls.add("loaded");
                loaded = metadata;
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add("error " + code + " " + failedUrl);
            }
        });
        task.execute(url);
        // Waits at most ten seconds for the background work; the callbacks only run once the
        // looper is idled on the next line.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        // Six comma-separated numbers, then the title; the title itself holds a comma, so the
        // expected parse keeps everything after the sixth comma as the song title.
        page = "<html><body>12,1,40,500,9,128,Artist - Song, Part 2</body></html>";

        fetch(streamUrl());

        // The task was given /live but asked only for /7.html on the same host and port.
        assertEquals(List.of("/7.html"), requests);
        assertEquals(List.of("loaded"), calls);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(500, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Song, Part 2", loaded.getSongTitle());
        // The metadata keeps the stream URL it was asked for, not the status page URL.
        assertEquals(streamUrl(), loaded.urlString);
    }

    @Test
    public void reportsAnUnreadableOrUnparsablePageWithTheStreamUrl() throws Exception {
        page = "<html><body>Server is busy</body></html>";
        fetch(streamUrl());
        // The page has no comma-separated fields, so the task reports code -3 with the original
        // stream URL, and onLoaded still follows, with null metadata.
        assertEquals(List.of("error -3 " + streamUrl(), "loaded"), calls);
        assertNull(loaded);

        calls.clear();
        String url = streamUrl();
        // With the server stopped the connection itself fails, which the task reports as -1 rather
        // than -3.
        server.stop(0);
        fetch(url);
        assertEquals(List.of("error -1 " + url, "loaded"), calls);
        assertNull(loaded);
    }
}
