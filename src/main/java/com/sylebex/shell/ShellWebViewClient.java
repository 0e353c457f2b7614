package com.sylebex.shell;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Decide onde cada navegação acontece.
 *
 * Navegam por dentro do aplicativo: subquadros http(s), esquemas inertes,
 * o host da tela de erro local e as páginas https da plataforma. Qualquer
 * outro destino do quadro principal abre fora do aplicativo.
 */
class ShellWebViewClient extends BridgeWebViewClient {

    private final Activity activity;
    private final Bridge bridge;

    ShellWebViewClient(Activity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
        this.bridge = bridge;
    }

    /**
     * Returning false lets the WebView load the URL itself; true cancels it. Subframes and inert
     * schemes are settled before any host check.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url == null) return false;
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();

        // subquadros http(s) carregam normalmente
        if (!request.isForMainFrame()
                && (scheme.equals("https") || scheme.equals("http"))) {
            // Subframes on any http(s) host stay inside, even hosts not in the list; only
            // main-frame navigations can go external.
            return false;
        }

        // esquemas inertes: deixa o WebView tratar
        if (scheme.equals("data") || scheme.equals("blob")
                || scheme.equals("about") || scheme.equals("javascript")) {
            return false;
        }

        // This is checked before the host list, so the local error page loads inside even if its
        // host is not listed.
        if (isLocal(url)) {
            return false; // o WebView carrega por dentro
        }

        if (Links.isInternal(url)) {
            // páginas da plataforma: comportamento padrão da ponte
            return super.shouldOverrideUrlLoading(view, request);
        }

        // This includes main-frame http on a listed host, hosts not in the list, and schemes such
        // as intent: or tel:.
        Links.openExternal(activity, url); // abre fora do aplicativo
        return true; // cancela o carregamento por dentro
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // só erros 5xx seguem para o tratamento padrão da ponte; os demais são ignorados
        if (errorResponse != null && errorResponse.getStatusCode() >= 500) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /** URL https no mesmo host da tela de erro local? */
    private boolean isLocal(Uri url) {
        // If there is no error URL, this check is off; a URL without a host never matches.
        String errorUrl = bridge.getErrorUrl();
        if (errorUrl == null) return false;
        Uri error = Uri.parse(errorUrl);
        return error.getHost() != null
                && error.getHost().equalsIgnoreCase(url.getHost())
                && "https".equalsIgnoreCase(url.getScheme());
    }
}
