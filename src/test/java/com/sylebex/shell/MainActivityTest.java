package com.sylebex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void webViewPackage() {
        hostWebView();
    }

    /** The host's part: a device has a WebView package, Robolectric has none. */
    static void hostWebView() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launchLoadsStartUrlInBrandColours() {
        launch(launcher());
        assertEquals(BuildConfig.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ShellWebViewClient);
        assertEquals(activity.getColor(R.color.app_bg), shadowOf(webView).getBackgroundColor());
        int bar = activity.getColor(R.color.app_bar);
        assertEquals(bar, activity.getWindow().getStatusBarColor());
        assertEquals(bar, activity.getWindow().getNavigationBarColor());
    }

    /** A request as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean navigate(String url, boolean mainFrame) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, request(url, mainFrame));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpenedOutside(Intent started, String url) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void platformPagesAndInertNavigationsStayInside() {
        launch(launcher());
        assertFalse(navigate("https://catchapp.example/feed", true));
        assertFalse(navigate("https://live.catchapp.example/", true)); // through "*.catchapp.example"
        assertFalse(navigate("https://ads.other.example/frame", false));
        assertFalse(navigate("data:text/html,oi", true));
        assertFalse(navigate(activity.getBridge().getErrorUrl(), true));
        assertNull(nextStarted());
    }

    @Test
    public void otherDestinationsOpenOutside() {
        launch(launcher());
        for (String url : new String[] {"https://other.example/a", "https://xcatchapp.example/",
                "http://catchapp.example/", "tel:+5511999990000"}) {
            assertTrue(url, navigate(url, true));
            assertOpenedOutside(nextStarted(), url);
        }
    }

    @Test
    public void intentLinksReachOnlyBrowsableAppsThenFallbackThenToast() {
        launch(launcher());
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        assertTrue(navigate("intent://pay.example/x#Intent;scheme=https;component=com.bank/.Hidden;end", true));
        Intent started = nextStarted();
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(navigate("intent://scan#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fstore.example%2Fscan;end", true));
        assertOpenedOutside(nextStarted(), "https://store.example/scan");

        assertTrue(navigate("tel:+5511999990000", true));
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyServerErrorsShowTheErrorPage() {
        launch(launcher());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedHttpError(webView, request("https://catchapp.example/x", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(BuildConfig.START_URL, shadowOf(webView).getLastLoadedUrl());
        client.onReceivedHttpError(webView, request("https://catchapp.example/x", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(activity.getBridge().getErrorUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backSkipsErrorAndBlankEntriesThenFinishes() {
        launch(launcher());
        String errorUrl = activity.getBridge().getErrorUrl();
        for (String url : new String[] {BuildConfig.START_URL, "https://catchapp.example/a",
                errorUrl + "?from=b", "about:blank", "https://catchapp.example/b"}) {
            shadowOf(webView).pushEntryToHistory(url);
        }
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://catchapp.example/a", webView.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(BuildConfig.START_URL, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void platformLinksOpenInTheWebAreaOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://catchapp.example/promo"));
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(link, 0).activityInfo.name);
        launch(new Intent(link));
        assertEquals("https://catchapp.example/promo", shadowOf(webView).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.catchapp.example/p")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.catchapp.example/p", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://catchapp.example/q")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/q")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.catchapp.example/p", shadowOf(webView).getLastLoadedUrl());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WebView recreated = controller.get().getBridge().getWebView();
        assertEquals(BuildConfig.START_URL, shadowOf(recreated).getLastLoadedUrl());
    }
}
