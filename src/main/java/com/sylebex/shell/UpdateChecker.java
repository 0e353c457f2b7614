package com.sylebex.shell;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Atualizador de casca. Pergunta ao servidor de atualizações se saiu versão
 * nova e oferece o download fora do aplicativo.
 *
 * A verificação roda no máximo a cada seis horas, salvo quando há uma
 * atualização obrigatória pendente. "Depois" adia a mesma versão por 24 horas;
 * uma atualização obrigatória não pode ser adiada nem dispensada.
 */
final class UpdateChecker {

    private static final String PREFS = "bp_updates";
    /**
     * Both products fit in an int: 21,600,000 and 86,400,000 ms.
     */
    private static final long RECHECK_MS = 6 * 60 * 60 * 1000;
    private static final long SNOOZE_MS = 24 * 60 * 60 * 1000;
    private static final Pattern SAFE_URL =
            Pattern.compile("^https://([a-z0-9-]+\\.)*shellvendor\\.example/.*", Pattern.CASE_INSENSITIVE);

    /**
     * -1 means never checked, so the first call always goes to the network.
     */
    private long lastCheck = -1;
    private boolean mandatoryPending = false;
    private AlertDialog dialog;

    /** Verifica respeitando o intervalo, salvo atualização obrigatória pendente. */
    void maybeCheck(Activity activity) {
        // A monotonic clock for the in-memory interval, unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        if (!mandatoryPending && lastCheck >= 0 && now - lastCheck < RECHECK_MS) return;
        if (dialog != null && dialog.isShowing()) return;

        // Set before the thread starts, so repeated onStart calls within the interval do not start
        // a second request.
        lastCheck = now;
        new Thread(() -> {
            try {
                String current = URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8");
                JSONObject resp = fetch(BuildConfig.UPDATES_URL + "?current=" + current + "&channel=stable");
                // A null response (non-200 or over 64 KB) or upToDate clears the mandatory flag.
                if (resp == null || resp.optBoolean("upToDate", false)) { mandatoryPending = false; return; }

                String version = resp.optString("version", "");
                String apk = resp.optString("url", "");
                // só oferece versão maior que a atual, com link https do domínio do fornecedor
                if (version.isEmpty() || !SAFE_URL.matcher(apk).matches()
                        || cmpVer(version, BuildConfig.VERSION_NAME) <= 0) return;

                boolean mandatory = resp.optBoolean("mandatory", false);
                long size = resp.optLong("size", 0);
                String notes = resp.optString("notes", "");

                // atualização obrigatória ignora o adiamento
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
                // The snooze is persisted, so it uses wall-clock time; elapsedRealtime restarts at
                // boot.
                if (!mandatory && version.equals(prefs.getString("skipVer", null))
                        && System.currentTimeMillis() - prefs.getLong("skipAt", 0) < SNOOZE_MS) return;
                mandatoryPending = mandatory;

                activity.runOnUiThread(() -> show(activity, version, apk, size, notes, mandatory));
            } catch (Exception e) {
                // sem rede ou resposta inválida: ignora em silêncio
            }
        }, "update-check").start();
    }

    private void show(Activity activity, String version, String apk, long size, String notes, boolean mandatory) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A result that arrives while a dialog is open is dropped.
        if (dialog != null && dialog.isShowing()) return;

        StringBuilder message = new StringBuilder(activity.getString(R.string.update_message));
        if (size > 0) {
            // Example: 15,728,640 bytes shows "15.0"; Locale.ROOT keeps the dot as the decimal
            // separator.
            message.append("\n\n").append(activity.getString(R.string.update_size,
                    String.format(Locale.ROOT, "%.1f", size / 1048576.0)));
        }
        if (!notes.trim().isEmpty()) {
            message.append("\n\n").append(notes.length() > 600 ? notes.substring(0, 600) + "…" : notes.trim());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title, version))
                .setMessage(message.toString())
                .setCancelable(!mandatory)
                .setPositiveButton(R.string.update_download,
                        (d, w) -> Links.openExternal(activity, Uri.parse(apk)));
        // A mandatory update gets no Later button and cannot be dismissed by back or an outside
        // touch. mandatoryPending skips the interval, so the next start checks again.
        if (!mandatory) {
            builder.setNegativeButton(R.string.update_later, (d, w) -> activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                    .putString("skipVer", version)
                    .putLong("skipAt", System.currentTimeMillis())
                    .apply());
        }
        dialog = builder.show();
    }

    /** GET com limite de tempo e de tamanho; null se o status não for 200 ou a resposta passar de 64 KB. */
    private static JSONObject fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "ShellVendorApp/" + BuildConfig.VERSION_NAME
                    + " (" + BuildConfig.FLAVOR + ")");
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int total = 0, n;
                while ((n = in.read(buf)) > 0) {
                    // 64 KB is 65536 bytes. The total is checked before writing, so nothing past
                    // the limit is buffered.
                    if ((total += n) > 65536) return null; // respostas maiores que 64 KB são descartadas
                    out.write(buf, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }

    /** -1/0/1 – compara numerações "X.Y.Z…"; partes ausentes ou sem dígitos valem 0. */
    static int cmpVer(String a, String b) {
        // Splits on dots and hyphens. The shorter list is padded with 0, so "1.2" equals "1.2.0"
        // and "1.10" is greater than "1.9".
        String[] pa = a.split("[.-]"), pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? num(pa[i]) : 0;
            int nb = i < pb.length ? num(pb[i]) : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    private static int num(String s) {
        // Non-digits are stripped, so "2rc" is 2. "beta" and numbers too large for an int give 0,
        // so "1.0.0-beta" equals "1.0.0".
        try { return Integer.parseInt(s.replaceAll("\\D", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
