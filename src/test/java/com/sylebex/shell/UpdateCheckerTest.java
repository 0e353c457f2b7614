package com.sylebex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import shellvendor.UpdateServer;

/** The update job against the stand-in update server of stubs/, reached as shellvendor.example. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String APK = "https://shellvendor.example/downloads/catchapp-android-1.1.0.apk";

    private HttpsServer server;

    @Before
    public void webViewPackage() {
        MainActivityTest.hostWebView();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void serve(Path releases) throws Exception {
        server = UpdateServer.start(releases, 443);
    }

    private void serve(String version, boolean mandatory) throws Exception {
        Path releases = Files.createTempFile("releases", ".properties");
        Files.writeString(releases, "catchapp-android.stable.version=" + version
                + "\ncatchapp-android.stable.url=" + APK + "\ncatchapp-android.stable.mandatory=" + mandatory + "\n");
        serve(releases);
    }

    /** Waits for the check that onStart began, then runs what it posted to the main thread. */
    private static AlertDialog awaitCheck() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("update-check")) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's buttons act through a message to the main thread. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcher()).setup();
    }

    @Test
    public void newerReleaseOffersDownloadOutsideTheApp() throws Exception {
        serve(UpdateServer.RELEASES);
        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = awaitCheck();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(title.getText().toString().contains("1.1.0"));
        assertTrue(message.contains("15.0 MB"));
        assertTrue(message.endsWith("Links da plataforma abrem direto no aplicativo."));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        MainActivityTest.assertOpenedOutside(shadowOf(controller.get()).getNextStartedActivity(), APK);

        controller.pause().stop().restart().start(); // within six hours: no second check
        assertSame(dialog, awaitCheck());
    }

    @Test
    public void laterPutsThatVersionOff() throws Exception {
        serve("1.1.0", false);
        launch();
        AlertDialog dialog = awaitCheck();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        launch();
        assertSame(dialog, awaitCheck());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mandatoryReleaseCannotBePutOffAndIsAskedAgain() throws Exception {
        serve("2.0.0", true);
        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = awaitCheck();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        controller.pause().stop().restart().start();
        AlertDialog again = awaitCheck();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void upToDateShowsNothing() throws Exception {
        serve(BuildConfig.VERSION_NAME, false);
        launch();
        assertNull(awaitCheck());
    }

    @Test
    public void cmpVerOrdersVersionsPartByPart() {
        assertEquals(0, UpdateChecker.cmpVer("1.2", "1.2.0"));
        assertEquals(1, UpdateChecker.cmpVer("1.10", "1.9"));
        assertEquals(-1, UpdateChecker.cmpVer("1.0.0", "1.0.1"));
        assertEquals(0, UpdateChecker.cmpVer("1.0.0-beta", "1.0.0"));
        assertEquals(0, UpdateChecker.cmpVer("2rc", "2"));
    }
}
