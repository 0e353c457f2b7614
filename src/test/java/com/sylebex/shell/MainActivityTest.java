package com.sylebex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** The host's part: a device has a WebView package, Robolectric has none. */
    @Before
    public void webViewPackage() {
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

    private static Intent launcher() {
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
}
