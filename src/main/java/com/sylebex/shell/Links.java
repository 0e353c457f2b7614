package com.sylebex.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Decide o destino de cada URL: páginas da plataforma ficam na área
 * clicável; qualquer link externo abre no navegador real do celular.
 */
final class Links {

    private Links() {}

    /** Host está na lista da plataforma? Aceita curingas do tipo "*.dominio". */
    static boolean isInternalHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String entry : BuildConfig.INTERNAL_HOSTS.split(",")) {
            entry = entry.trim().toLowerCase(Locale.ROOT);
            if (entry.isEmpty()) continue;
            // "*.catchapp.example" keeps the leading dot, so it matches "a.catchapp.example" but
            // not "catchapp.example" itself, which needs its own entry.
            if (entry.startsWith("*.")) {
                // *.foo.com casa qualquer subdomínio de foo.com
                if (host.endsWith(entry.substring(1))) return true;
            } else if (host.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    static boolean isInternal(Uri uri) {
        if (uri == null) return false;
        // Plain http is never internal, even on a listed host.
        return "https".equalsIgnoreCase(uri.getScheme()) && isInternalHost(uri.getHost());
    }

    /**
     * Abre uma URL no aplicativo externo mais adequado (navegador, app do
     * provedor...) dentro de uma tarefa própria.
     */
    static void openExternal(Activity activity, Uri uri) {
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector and adding BROWSABLE means an intent: link
                // from a page can only reach activities that accept browser links, not a specific
                // named one.
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException semApp) {
                    // sem app registrado para o esquema: usa a URL alternativa, se houver
                    String alternativa = intent.getStringExtra("browser_fallback_url");
                    // Only an http or https fallback is followed; anything else ends in the toast.
                    if (alternativa == null
                            || !(alternativa.startsWith("https://") || alternativa.startsWith("http://"))) {
                        throw semApp;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alternativa));
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK keeps the external app out of this app's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException | SecurityException e) {
            Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }
}
