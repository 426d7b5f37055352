/*
 * Tests the offline audio cache against a local HTTP server on a free port, driving each download
 * by a start intent to AudioCacheService and AppHost.settle. Outcomes are read from item states,
 * files on disk and the local broadcasts that record collects. The /slow.wav handler and its two
 * latches hold a download halfway, so a test can cancel it mid-stream and then let it finish.
 * Other tests check that FileDownloader answers bare or extra-less intents, and that a map written
 * by AudioCacheSaver reads back through AudioCacheLoader as an equal but separate map.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline cache: downloads into the cache with their error and cancel paths, and its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name here is this prefix plus a suffix, so helpers such as
     * record and download take only the suffix.
     */
    private static final String PREFIX = "com.mivorio.dev528355.app506243.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh in setUp, so no bound service or queued work carries over from one test to the
     * next.
     */
    private AppHost host;
    private HttpServer server;
    /** Holds the second half of /slow.wav until the test lets it go. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the first 4000 bytes of /slow.wav are flushed, so a test knows the
     * download is running before it cancels it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheSettings.init(app);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        // Port 0 lets the system choose a free port; url reads it back. Only two contexts are
        // registered, so any other path, such as /missing.wav, gets the server's own 404 answer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with an HTML body, which the cache must refuse by its content type rather
        // than by status.
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>".getBytes("UTF-8")));
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 8000 bytes but sends only half before waiting. The client sees a stalled
            // stream until release is counted down or 10 seconds pass, after which the rest is
            // sent anyway.
            exchange.sendResponseHeaders(200, 8000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4000]);
                out.flush();
                slowStarted.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4000]);
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on release before stopping, so the handler thread is not
        // left waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intents of the local broadcasts with this action, from now on. */
    private List<Intent> record(String action) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + action);
        // Intent filter matching requires each category of a broadcast to be in the filter, so the
        // filter also carries CATEGORY_DEFAULT to match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    private void download(String url) {
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
        // Waits until the started services have finished their work, so the download's outcome can
        // be asserted right after the call.
        host.settle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aRefusedMimeTypeAndAFailingAddressEndInTheErrorBroadcast() {
        // Recorded before either download starts, so no error broadcast is missed; messages are
        // compared as a set because their order is not fixed.
        List<Intent> errors = record("AudioCache.broadcast.ERROR");
        download(url("/page.html"));
        download(url("/missing.wav"));

        List<String> messages = new ArrayList<>();
        for (Intent error : errors) {
            messages.add(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
        assertTrue(messages.toString(), messages.contains("Unacceptable content type: text/html"));
        assertTrue(messages.toString(), messages.contains("HTTP 404 Not Found"));
        for (String url : new String[] {url("/page.html"), url("/missing.wav")}) {
            // For both addresses: state ERROR, not cached, and no file at the path that the map
            // would create for the address, so a failure leaves no partial file.
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
            assertFalse(cache().isItemCached(url));
            assertFalse(new File(AudioCacheService.findCache("audio_cache.dat").createPath(url)).exists());
        }
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndALaterOneCompletes() throws Exception {
        List<Intent> states = record("AudioCache.broadcast.STATUS_CHANGE");
        String slow = url("/slow.wav");
        // Only queued here; no settle, since settle would block on the held download.
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", slow));
        // Delivers the start commands by hand: settle would wait for the download, which waits for the test.
        Intent intent;
        // Pops each queued start intent, including any queued while earlier ones run, and calls
        // onStartCommand on that class's service directly with startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            host.service(type.asSubclass(android.app.Service.class)).onStartCommand(intent, 0, 1);
        }
        // Cancel, then release: the cancel arrives while the stream is still stalled, and the
        // release only unblocks the server thread.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        cache().cancelDownload(slow);
        release.countDown();
        host.settle();

        // The stream cut short by the cancel must end as CANCELLED with no file and no ERROR
        // status broadcast.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(slow).state);
        assertFalse(cache().isItemCached(slow));
        assertFalse(new File(AudioCacheService.findCache("audio_cache.dat").createPath(slow)).exists());
        List<String> seen = new ArrayList<>();
        for (Intent state : states) {
            seen.add(state.getStringExtra(PREFIX + "extra.STATUS"));
        }
        assertTrue(seen.toString(), seen.contains("CANCELLED"));
        assertFalse(seen.toString(), seen.contains("ERROR"));

        // release is already open, so this second download of the same address gets all 8000 bytes
        // and must replace the cancelled entry with a DOWNLOADED one.
        download(slow);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(slow).state);
        assertEquals(8000, new File(cache().getItemPath(slow)).length());
    }

    @Test
    public void aDownloadThatFailsAfterACacheSwitchEndsTheForegroundState() {
        // The 404 download is started and the current cache switched to other.dat before settle,
        // so the failure lands after the switch; the foreground state must still end.
        cache().downloadWithDefaults(url("/missing.wav"));
        cache().switchCurrentCache("other.dat");
        host.settle();

        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theDownloaderAnswersACancelOfAllAndAJobWithNoExtras() {
        List<Intent> cancelled = record("FileDownloader.broadcast.CANCELLED");
        List<Intent> errors = record("FileDownloader.broadcast.ERROR");
        // Both intents are queued before one settle: a CANCEL naming no address and a start with
        // no action or extras. One CANCELLED broadcast and an invalid-parameters error must
        // follow.
        app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        app.startService(new Intent(app, FileDownloader.class));
        host.settle();

        assertEquals(1, cancelled.size());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theCacheFileRoundTripsThroughSaverAndLoader() {
        List<Intent> saved = record("AudioCacheSaver.broadcast.SAVED");
        List<Intent> loaded = record("AudioCacheLoader.broadcast.LOADED");
        List<Intent> notFound = record("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Track a is fully downloaded with a path; track b has only progress 1500 and QUEUED, with
        // no path or cached flag, so both kinds of entry cross the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String a = url("/a.wav");
        String b = url("/b.wav");
        map.setPath(a, map.createPath(a));
        map.setCached(a, true);
        map.setStatus(a, CacheItem.CacheState.DOWNLOADED);
        map.setProgressAndStatus(b, 1500, CacheItem.CacheState.QUEUED);
        AudioCacheService.registerCache("round_trip.dat", map);

        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "round_trip.dat"));
        host.settle();
        assertEquals(1, saved.size());
        // Clears the registration so that findCache afterwards returns the map the loader read,
        // which assertNotSame checks is a new object.
        AudioCacheService.registerCache("round_trip.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "round_trip.dat"));
        // Loaded in the same settle: the missing file gives FILE_NOT_FOUND naming it, and the
        // LOADED count stays at one.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "missing.dat"));
        host.settle();

        assertEquals(1, loaded.size());
        assertEquals("missing.dat", notFound.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheMap read = AudioCacheService.findCache("round_trip.dat");
        assertNotSame(map, read);
        assertTrue(read.isCached(a));
        assertEquals(map.getPath(a), read.getPath(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.getStatus(a));
        assertFalse(read.isCached(b));
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus(b));
    }

    @Test
    public void aCacheFileThatIsNotCurrentCanBeLoadedAgain() {
        AudioCacheService.registerCache("other.dat", new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null));
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "other.dat"));
        host.settle();
        // Recording starts after the save, so only the two LOAD_CACHE requests count; each must
        // load other.dat again, the second as well as the first.
        List<Intent> loaded = record("AudioCacheLoader.broadcast.LOADED");
        for (int i = 0; i < 2; i++) {
            app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(PREFIX + "extra.FILENAME", "other.dat"));
            host.settle();
        }

        assertEquals(2, loaded.size());
    }
}
