package com.mivorio.dev528355.app506243;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.view.ContextMenu;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of Android that Robolectric leaves to the test: it runs the services that the app
 * starts, connects the ones it binds, lets MediaPlayer play any source, shows context menus and
 * follows a WebView's links.
 * Used by the tests and by the start command (StartApp).
 */
public final class AppHost {
    public static final int TRACK_MILLIS = 3000;
    /** The podcast feed of the screens' data: one episode, the remote tone. */
    public static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
            + "<item><title>Episode 1</title><description>The first episode.</description>"
            + "<enclosure url=\"http://127.0.0.1:8655/tone_e.wav\" length=\"12148\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private final List<Intent> boundIntents = new ArrayList<>();

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Connects the app's bindService calls that name only this service's class to its binder; the
     * first service bound also takes every other bindService of the app.
     */
    public void bind(Class<? extends Service> type) {
        Service service = service(type);
        Intent intent = new Intent(app, type);
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service.onBind(intent);
        if (boundIntents.isEmpty()) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
        boundIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /** Delivers the intents that the app has started services with, then lets everything settle. */
    public void settle() {
        for (int round = 0; round < 40; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (boundIntents.stream().anyMatch(intent::filterEquals)) {
                    continue; // Robolectric lists a bindService among the started services too
                }
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type);
                    services.get(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    busy |= idle(serviceLooper((IntentService) controller.get()));
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            if (!busy) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (shadowOf(Looper.getMainLooper()).isIdle()
                        && shadowOf(app).peekNextStartedService() == null && round > 2) {
                    return;
                }
            }
        }
    }

    /**
     * Lets the given time pass as on a device while the user waits: the clock and the main looper
     * move on in steps of 100 ms, and what each step starts (a track's end, the next track) settles.
     */
    public void pass(int millis) {
        for (int left = millis; left > 0; left -= 100) {
            ShadowLooper.idleMainLooper(Math.min(100, left), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /**
     * The remote side of the screens' data, on 127.0.0.1:8655 as the data names it: the podcast
     * feed, the live stream's status page, and the tone file for any other path.
     */
    public static HttpServer serveScreenData() throws IOException {
        byte[] tone;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/tone_e.wav")) {
            tone = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8655), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean feed = path.equals("/feed.xml");
            boolean page = path.equals("/7.html");
            byte[] body = feed ? FEED.getBytes(StandardCharsets.UTF_8)
                    : page ? "<html><body>3,1,5,100,2,64,Tone Song</body></html>".getBytes(StandardCharsets.UTF_8) : tone;
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : page ? "text/html" : "audio/wav");
            // No kept-alive connections, which would hold the port after the server stops.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Builds the context menu that a screen's row shows, as Android does on a long press. */
    public static ContextMenu contextMenu(RoboMenu menu) {
        return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("setHeader")) {
                        return proxy;
                    }
                    if (method.getName().equals("clearHeader")) {
                        return null;
                    }
                    return method.invoke(menu, args);
                });
    }

    /** The item of a menu whose title is the given string resource, or null. */
    public static MenuItem itemTitled(RoboMenu menu, int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The system's "modify system settings" switch for the app, as the user leaves it: an AppOpsManager mode. */
    public static void setWriteSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * A tap on a link of the page that a WebView shows, as the WebView handles it: its client may take
     * the link; else the WebView loads it, keeps it in its history and calls the client's page
     * callbacks, which Robolectric's WebView leaves out. A link without a scheme is resolved against the page.
     */
    public static void followLink(WebView web, String link) {
        // java.net.URI writes file:///path as file:/path.
        String url = Uri.parse(link).getScheme() != null ? link
                : URI.create(web.getUrl()).resolve(link).toString().replaceFirst("^file:/(?!/)", "file:///");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) {
            // Robolectric's loadUrl keeps no history: the page shown (loaded by the app) goes in first.
            WebBackForwardList history = web.copyBackForwardList();
            if (history.getCurrentItem() == null || !history.getCurrentItem().getUrl().equals(web.getUrl())) {
                shadowOf(web).pushEntryToHistory(web.getUrl());
            }
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(url);
            pageLoaded(web);
        }
    }

    /** The client's callbacks for the page that a WebView has just loaded or gone back to. */
    public static void pageLoaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean idle(Looper looper) {
        if (looper == null || shadowOf(looper).isIdle()) {
            return false;
        }
        shadowOf(looper).idle();
        return true;
    }
}
