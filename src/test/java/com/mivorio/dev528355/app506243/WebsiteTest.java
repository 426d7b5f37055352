/*
 * Tests Website802876, a WebView screen, by calling the WebViewClient it installs directly.
 * openScreen() builds a fresh activity before each test and keeps its WebView and client. The
 * tests cover the start page and the page chosen by the NAVIGATION_PAGE extra, which URL schemes
 * stay in the view and which become intents, links that open app screens by name, and a failed
 * load with its retry dialog and refresh spinner. A last test checks that back leaves the screen
 * once the renderer is gone. Results are read from Robolectric's records of loaded URLs, started
 * activities, dialogs and toasts.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String START_PAGE = "file:///android_asset/Website802876/index.html";

    private Website802876 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Website802876.class).setup().get();
        // Runs posted main-looper work, so the first page load and the menu are in place before
        // the tests read them.
        ShadowLooper.idleMainLooper();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // The client the activity installed. The tests call its callbacks themselves instead of
        // loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsItsStartPageOrTheNavigationPage() throws IOException {
        // The start URL comes from a string resource, and it is also the URL the view loaded
        // first.
        assertEquals(START_PAGE, activity.getString(R.string.Website802876_webview_content));
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.Website802876_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        // The start page ships with the app and links to its second page and out.
        String start = read("Website802876/index.html");
        assertTrue(start.contains("href=\"about.html\""));
        assertTrue(start.contains("href=\"http://127.0.0.1"));
        // The second page links back to the start page, so the two asset pages reach each other.
        assertTrue(read("Website802876/about.html").contains("href=\"index.html\""));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website802876.class)
                .putExtra("com.mivorio.dev528355.app506243.NAVIGATION_PAGE", "/about.html");
        Website802876 second = Robolectric.buildActivity(Website802876.class, intent).setup().get();
        WebView secondView = (WebView) second.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website802876/about.html", shadowOf(secondView).getLastLoadedUrl());
    }

    private String read(String asset) throws IOException {
        try (InputStream in = activity.getAssets().open(asset)) {
            // Reads the whole asset as UTF-8, and the stream is closed when the try block ends.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void webLinksStayInTheViewAndOtherSchemesGoToApps() {
        // false means the WebView loads the URL itself. http, https and file URLs all stay in the
        // view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/page.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website802876/about.html"));
        // None of the three started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the client handled the URL, here by sending ACTION_VIEW with the mailto URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@127.0.0.1"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:someone@127.0.0.1", mail.getDataString());

        // The dialer gets the number without its separators.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // "tel:+1 555-0100" becomes "+15550100": the space and the hyphen are removed before
        // ACTION_DIAL.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example", market.getDataString());
    }

    @Test
    public void appLinksOpenTheScreenTheyNameOrShowFailedToOpenUrl() {
        // The scheme-specific part names a screen class in the app package, so
        // "mivorio:SettingsActivity" starts SettingsActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:SettingsActivity"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), screen.getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:NoSuchScreen"));
        // For an unknown name no screen starts. After the looper runs, a toast shows
        // failed_to_open_url formatted with the name.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageOffersARetryAndTheRefreshItemSpinsWhileLoading() {
        String page = "http://127.0.0.1:9/missing.html";
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        client.onPageStarted(webView, page, null);
        // While a page loads, the refresh item carries an action view, and it is removed once
        // loading ends.
        assertNotNull(refresh.getActionView());

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        // After the error the view finishes on about:blank instead of the failed page, and the
        // blank page is the last one loaded.
        client.onPageFinished(webView, "about:blank");
        ShadowLooper.idleMainLooper();
        assertNull(refresh.getActionView());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Refresh also returns to the failed page, not to the blank placeholder.
        webView.loadUrl("about:blank");
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererHasGoneLeavesTheScreen() {
        // Returning true reports the lost renderer as handled. The back key then finishes the
        // activity instead of going back in the WebView's history.
        assertTrue(client.onRenderProcessGone(webView, null));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
