package com.sylebex.shell;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Activity principal: hospeda a plataforma web na ponte (Capacitor),
 * com as cores da marca.
 */
public class MainActivity extends BridgeActivity {

    /** Teto de tempo da tela de abertura, caso a página trave. */
    private static final long SPLASH_MAX_MS = 6000;

    private final UpdateChecker updates = new UpdateChecker();
    private volatile boolean pageLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long inicio = SystemClock.uptimeMillis();
        // The splash screen must be installed before super.onCreate.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // segue na tela de abertura até a página carregar (ou o teto de 6 s)
        splash.setKeepOnScreenCondition(
                () -> !pageLoaded && SystemClock.uptimeMillis() - inicio < SPLASH_MAX_MS);

        // sem ponte, libera a tela de abertura e não configura o resto
        if (getBridge() == null) {
            // Without this, the keep-on-screen condition would hold the splash for the full 6 s.
            pageLoaded = true;
            return;
        }

        // antes da página carregar, cobre a área clicável com a cor da marca
        int bg = ContextCompat.getColor(this, R.color.app_bg);
        getBridge().getWebView().setBackgroundColor(bg);

        getBridge().setWebViewClient(new ShellWebViewClient(this, getBridge()));
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                pageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView webView) {
                pageLoaded = true; // libera a tela também em caso de erro
            }
        });

        applySystemBars();

        // botão voltar: volta um passo na área clicável; sem histórico, encerra
        // o aplicativo
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!goBackInWeb()) finish();
            }
        });

        openDeepLink(getIntent()); // abertura fria por link https que casa
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start; the checker itself limits how often it goes to the network.
        updates.maybeCheck(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openDeepLink(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applySystemBars();
    }

    /** Abre no aplicativo links https da própria plataforma. */
    private void openDeepLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri link = intent.getData();
        // Only https links on a listed host are loaded; other view intents are ignored here.
        if (!Links.isInternal(link) || getBridge() == null) return;

        String url = link.toString();
        intent.setData(null); // consome — recriação não repete a navegação
        WebView webView = getBridge().getWebView();
        // Posted, so the load runs after the current onCreate or onNewIntent work has returned.
        webView.post(() -> webView.loadUrl(url));
    }

    /**
     * Volta para a página anterior da área clicável, pulando entradas sem
     * URL, da tela de erro e about:blank.
     *
     * @return true se houve página para voltar
     */
    private boolean goBackInWeb() {
        // With no bridge this returns false, so back finishes the activity.
        if (getBridge() == null) return false;
        WebView webView = getBridge().getWebView();
        String errorUrl = getBridge().getErrorUrl();
        WebBackForwardList history = webView.copyBackForwardList();
        int atual = history.getCurrentIndex();
        // Walks from the entry before the current one down to the oldest, skipping entries with no
        // URL, error-page entries and about:blank.
        for (int i = atual - 1; i >= 0; i--) {
            String url = history.getItemAtIndex(i).getUrl();
            if (url == null || isErrorPage(url, errorUrl) || "about:blank".equals(url)) continue;
            // The step is negative: with current index 4 and target index 2 it moves back 2
            // entries.
            webView.goBackOrForward(i - atual);
            return true;
        }
        return false;
    }

    /** A URL é a tela de erro local do aplicativo? */
    private static boolean isErrorPage(String url, String errorUrl) {
        // Prefix match, so the error URL with an added query or fragment still counts.
        return errorUrl != null && url.startsWith(errorUrl);
    }

    /**
     * Barras do sistema com a cor da marca; ícones claros quando a cor é
     * escura.
     */
    private void applySystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        int color = ContextCompat.getColor(this, R.color.app_bar);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        // Example: app_bar 0x204080 gives (0.299·32 + 0.587·64 + 0.114·128)/255 ≈ 0.24, which is
        // dark, so the icons are light; white gives 1.0 and dark icons.
        boolean escuro = luminance(color) <= 0.6;
        controller.setAppearanceLightStatusBars(!escuro);
        controller.setAppearanceLightNavigationBars(!escuro);
    }

    /** Luminância percebida (0 = preto, 1 = branco). */
    private static double luminance(int color) {
        // The weights sum to 1, so any 0–255 channels give a result in 0..1.
        return (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255.0;
    }
}
