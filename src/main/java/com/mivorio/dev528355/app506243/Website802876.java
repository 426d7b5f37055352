/*
 * Runs a single in-app browser screen around one WebView. onCreate picks the first page from one
 * of three sources, in this order: a bundled asset page named in the launch intent, a saved
 * instance state, or the configured content URL. Every navigation passes through
 * PageWebViewClient.handleUrl, which lets the WebView load web pages and hands tel, sms, mailto,
 * geo, market, YouTube and app links to other apps. The activity and both client classes share
 * pageUrl, loading, resumed and refreshItem. A geolocation prompt is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev528355.app506243;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mivorio.dev528355.app506243.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;

public class Website802876 extends MivorioActivity {
    WebView webView;
    /**
     * The value -1 means no theme has been resolved yet; onCreate fills it in only while it is
     * still -1.
     */
    int themeId = -1;
    /**
     * Holds the last URL whose load started, never about:blank. The refresh item reloads it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String pageUrl;
    private int lastIndex = -1;
    /**
     * True between onResume and onPause, and false before the first onResume; the retry dialog is
     * only shown while it is true.
     */
    private boolean resumed;
    /**
     * Both location permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances; shouldShowAds asks it about the key "none".
     */
    private static AccessChecker helper = new AccessChecker();
    /**
     * When false, sms and smsto links go to openExternalUri. When true, handleUrl keeps only web
     * URIs in the view and sends other unmatched schemes to a browser.
     */
    private boolean nativeOpenEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
     * spinner when the menu is built while a page is still loading.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and whether page prompts are answered at all;
     * when false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Holds a pending page prompt between PageChromeClient and onRequestPermissionsResult; the
     * result is only delivered while both it and geoOrigin are non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // getMethod finds public methods only. Errors thrown inside the invoked method are
            // also dropped, and with a null webView nothing is called.
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Website802876_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show only when the helper reports the "none" key as enabled for this activity.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Shows the ad in contentAdLayout after the base class has done its own ad work; onCreate
        // shows the same ad slot once at startup.
        AdManager.showAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // Replaces the refresh icon with a progress layout; onPageFinished sets the action
            // view back to null to restore the icon.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = NowPlayingFormatter.resolveThemeId(this);
        }

        this.setActivityTitle(R.string.Website802876_activity_title);
        // The sync manager must exist before onResume and onPause call getInstance to start and
        // stop syncing.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Website802876.PageChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new Website802876.PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // For a package name p this gives /data/data/p/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop on, so they are set
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every
        // case.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download opens with any app that views its URL and mime type; if no app matches, the
        // URL goes to a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Website802876.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });
        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String navPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev528355.app506243.NAVIGATION_PAGE");
        }

        String url;
        if (navPage != null && !navPage.equals("")) {
            url = "file:///android_asset/Website802876" + navPage;

            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // History saved by onSaveInstanceState is restored only when no page is named in the
            // intent.
            this.webView.restoreState(savedInstanceState);
        } else {
            url = this.getString(R.string.Website802876_webview_content);
            this.webView.loadUrl(url);
        }
        AdManager.showAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page callbacks can swap its action view; a load already in progress
        // gets the spinner straight away.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and only leaves the activity when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // pageUrl is used rather than reload() because after a failure the view shows
                // about:blank, and reload() would just reload that blank page.
                if (this.pageUrl != null) {
                    this.webView.loadUrl(this.pageUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requests made in PageChromeClient. Location is granted only
        // if every result is granted. An empty result array, from an interrupted
        // request, counts as denied. The saved callback and origin are cleared so each prompt is
        // answered once.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An example with grantResults {GRANTED, DENIED} breaks at the second entry and
            // answers false.
            boolean grantGeo = false;
            if (grantResults.length > 0) {
                grantGeo = true;
                for (int index = 0; index < grantResults.length; ++index) {
                    int result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantGeo = false;
                        break;
                    }
                }
            }

            // The final false asks the WebView not to remember the decision, so the page will
            // prompt again next time.
            this.geoCallback.invoke(geoOrigin, grantGeo, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the page history into the bundle that onCreate later passes to restoreState.
            this.webView.saveState(outState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Decides for each navigation whether the WebView loads it (return false) or the app consumes
     * it (return true). It also records lastUrl so a later about:blank can replay it.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Holds the last URL this client handled or let through; the about:blank branch of
         * handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Any exception from building or starting the intent, including having no matching app,
         * shows a toast and returns false. Callers still report the URL as handled.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createViewIntent(uri, scheme);
                Website802876.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Website802876.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Passing 0 as errorMsgId makes a failure silent.
         */
        private boolean openIntent(String action, Uri uri, int errorMsgId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Website802876.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMsgId != 0) {
                    Toast.makeText(Website802876.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private void showRetryDialog(WebView view, String url) {
            // Only a failure of the main page reacts here, so failing images or scripts leave the
            // page alone. The view is blanked and onPageFinished then clears history.
            // onPageStarted skips about:blank, so pageUrl still names the failed page when Retry
            // is pressed.
            if (Website802876.this.pageUrl != null && Website802876.this.pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing.
                if (Website802876.this.resumed && !Website802876.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website802876.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (Website802876.this.pageUrl != null) {
                                view.loadUrl(Website802876.this.pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        }

        /**
         * The order of checks matters: app URIs come first, then tel, sms, mailto, geo, market and
         * YouTube. Only after those does nativeOpenEnabled decide the rest, so those schemes never
         * reach the browser branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.handleAppUri(Website802876.this, uri)) {
                    Toast.makeText(Website802876.this.getApplicationContext(),
                            Website802876.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayName(uri)}),
                            Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone URI is normalized and rewritten before ACTION_DIAL, which opens the
                // dialer without placing the call.
                this.openIntent(Intent.ACTION_DIAL, IntentFactory.rewriteUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website802876.this.nativeOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(IntentFactory.rewriteUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.openIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.openIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.openIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.openIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website802876.this.nativeOpenEnabled) {
                // Web pages stay in the WebView; everything else is handed to an external app.
                Uri httpUri = null;
                // A web URI returns false and loads in place. Anything else goes through
                // IntentFactory.toWebUri and opens in an external browser, and a missing browser
                // only costs a toast.
                String httpUrl = null;

                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    httpUri = IntentFactory.toWebUri(uri);
                    httpUrl = httpUri.toString();

                    try {
                        IntentUtils.openInBrowser(view.getContext(), httpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website802876.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = httpUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Website802876.this.getApplicationContext(),
                                Website802876.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.shorten(UriUtils.getDisplayName(uri))}),
                                Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        Toast.makeText(Website802876.this.getApplicationContext(),
                                Website802876.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayName(httpUri)}),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = httpUrl;
                        return true;
                    } else {
                        Toast.makeText(Website802876.this.getApplicationContext(),
                                Website802876.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayName(uri)}),
                                Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                Uri lastUri;
                // A navigation to about:blank is replaced by replaying lastUrl. For example, if
                // lastUrl was a tel link, handleUrl dispatches it to the dialer again; any other
                // lastUrl is loaded in the view.
                if ("about:blank".equalsIgnoreCase(url)) {
                    lastUri = Uri.parse(this.lastUrl);
                    boolean isMivorioScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if (UriUtils.APP_SCHEME.equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isMivorioScheme = true;
                        }
                    }

                    if (isMivorioScheme) {
                        this.handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                    return true;
                } else {
                    // Any other URL loads normally and becomes the new lastUrl.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and puts the refresh icon back, then pushes cookies to
            // storage.
            Website802876.this.loading = false;
            if (Website802876.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website802876.this.refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
            // After a failed main page has been blanked, history is cleared, so canGoBack in
            // onKeyDown turns false and Back leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Excluding about:blank keeps pageUrl on the real page across the blanking done by
            // showRetryDialog.
            if (!url.equals("about:blank")) {
                Website802876.this.pageUrl = url;
            }

            Website802876.this.loading = true;
            Website802876.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks go to showRetryDialog, which ignores any URL other than
            // pageUrl.
            this.showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer platforms report the failing request, whose URL is compared in the same way.
            this.showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies, the view is destroyed and webView is nulled. Returning true
            // tells the system the app handled the crash. Later uses of webView check for null.
            if (Website802876.this.webView != null) {
                Website802876.this.webView.destroy();
                Website802876.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Newer platforms use this overload; the String overload below serves older ones. Both
            // go through the same handleUrl.
            return this.handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and is stored as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }

    /**
     * Grants storage quota requests and handles page geolocation prompts, asking for runtime
     * permissions when needed.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String requestUrl, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                             Callback callback) {
            if (Website802876.this.geolocationEnabled) {
                // When both permissions are already held, the page is allowed immediately.
                // Otherwise the prompt is parked and the system is asked, with a rationale dialog
                // first if the system says one is due.
                if (ContextCompat.checkSelfPermission(Website802876.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website802876.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // These are stored before asking so onRequestPermissionsResult can answer the
                    // page.
                    Website802876.this.geoCallback = callback;
                    Website802876.this.geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website802876.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website802876.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Website802876.this.getString(R.string.location_permission_request);
                        OnClickListener onClickListener = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Of the dialog's buttons, positive
                                // asks the system for both permissions, negative denies the page.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website802876.this.geoCallback.invoke(Website802876.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website802876.this, Website802876.locationPermissions, 1);
                                }

                            }
                        };
                        // Dismissing the dialog with Back or a tap outside denies the page, just
                        // as Cancel does.
                        OnCancelListener onCancelListener = new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Website802876.this.geoCallback.invoke(Website802876.this.geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = (new AlertDialog.Builder(Website802876.this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
                        builder.create().show();
                    } else {
                        // No rationale is due, so the system dialog is shown directly and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website802876.this, Website802876.locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }
}
