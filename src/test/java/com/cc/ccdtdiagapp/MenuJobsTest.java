/*
 * Starts the app to a live home page before each test and drives the header menu through menu(),
 * which clicks an item or closes the popup when the item is absent. The logging tests read
 * DiagAppLog.txt under the files directory. logAPage turns logging on with the password resource.
 * It then opens and leaves the BMS page so that subscribe, data and unsubscribe frames get
 * written, and ends back on the home page. Whether Share logs is offered is taken as the sign that
 * logging is on. Launched intents are read from host.external.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The header's ⋮ menu (J34-J37) and the charger button (J41), run from the app's start with the
 * dongle stand-in answering; each test begins on the home page of a live session.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private AppHost host;
    private DongleStandIn dongle;
    private File diagLog;

    @Before
    public void startHome() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        assertTrue(host.startToHomePage());
        // Only the path is set here; log() reads the file as empty until it exists.
        diagLog = new File(host.app().getFilesDir(), "subscribe/DiagAppLog.txt");
    }

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    /** Opens the ⋮ menu and picks this item; false (the menu closed again) when it does not show it. */
    private boolean menu(String item) {
        host.click(R.id.buttonthreedot);
        if (host.click(item)) {
            return true;
        }
        // When the item is not shown, the popup stays open. It is dismissed and the looper pumped
        // so the next menu() call starts with no menu showing.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        host.pump();
        return false;
    }

    /** Types into the logging dialog's password field and presses Enable. */
    private void enableWith(String password) {
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.userInputPassword);
        field.setText(password);
        host.click("Enable");
    }

    /** Logs on with the password of res/values and has a page's frames logged. */
    private void logAPage() {
        assertTrue(menu("Logging"));
        enableWith(host.app().getString(R.string.log_password));
        host.click(R.id.btnBMS);
        // Waits for a logged response beginning 69 01 00, which shows the page's frames are being
        // written.
        assertTrue(host.pumpUntil(() -> log().contains("CCDT Response\t69 01 00"), 5000));
        // Leaving the page brings the unsubscribe exchange the callers then look for in the log.
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomePage, 5000));
    }

    private String log() {
        try {
            // A missing file reads as an empty string, so callers can poll before the first line
            // is written.
            return diagLog.exists() ? new String(Files.readAllBytes(diagLog.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void menuShowsTheDongleAndAppVersions() {
        assertTrue(menu("Dongle version"));
        assertEquals("Dongle version: 1.8.2", ShadowToast.getTextOfLatestToast());
        assertTrue(menu("App version"));
        assertEquals("App version: 2.5.2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingNeedsThePasswordAndLogsTheFramesWhileOn() throws Exception {
        assertTrue(menu("Logging"));
        enableWith("wrong");
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.userInputPassword);
        // A wrong password leaves the dialog open with the error on the field, and Cancel then
        // closes it.
        assertEquals("password mismatch", String.valueOf(field.getError()));
        host.click("Cancel");
        // Share logs being absent means logging stayed off.
        assertFalse("logging stays off", menu("Share logs"));

        logAPage();
        // The unsubscribe reply may be written just after logAPage returns, so the test waits for
        // it before reading the log once.
        host.pumpUntil(() -> log().contains("CCDT Response\t04 01 00"), 5000);
        String log = log();
        // Logging starts after the session is set up, so no session request may appear in the log.
        assertFalse("the session came before logging on", log.contains("Session Request"));
        assertTrue(log, log.contains("Subscribe Request BMSGeneralId\t03 00 00"));
        assertTrue(log, log.contains("CCDT Response\t03 01 00"));
        assertTrue(log, log.contains("CCDT Response\t69 01 00"));
        assertTrue(log, log.contains("Unsubscribe Request\t04 00 00"));
        assertTrue(log, log.contains("CCDT Response\t04 01 00"));

        assertTrue(menu("Logging"));
        host.click("Disable");
        assertFalse(menu("Share logs"));
        // The MCU page is opened after logging is switched off. Waiting for 1000 RPM shows that
        // frames flowed, yet the file length must not change.
        long size = diagLog.length();
        host.click(R.id.btnMCU);
        assertTrue(host.pumpUntil(() -> host.find("1000 RPM") != null, 5000));
        assertEquals("nothing logged once off again", size, diagLog.length());
    }

    @Test
    public void shareLogsHandsTheLogFileToTheShareSheet() throws Exception {
        assertFalse("no Share logs while logging is off", menu("Share logs"));
        logAPage();
        assertTrue(menu("Share logs"));
        host.click("Share");
        // Without an active network the share stops at this toast, and nothing is launched.
        assertEquals("Sharing needs an internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.external.isEmpty());

        ConnectivityManager connectivity = host.app().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo is enough to pass the app's network check.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(menu("Share logs"));
        host.click("Share");
        assertEquals(1, host.external.size());
        // The only launched intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser
        // does.
        Intent send = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.cc.ccdtdiagapp.provider/subscribe/DiagAppLog.txt", uri.toString());
        // Querying the shared URI through the provider must report the file's current length as
        // SIZE.
        try (Cursor c = host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(diagLog.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void clearLogsEmptiesTheLogFolders() throws Exception {
        logAPage();
        File upgradeLog = new File(host.app().getFilesDir(), "upgrade/UpgradeLog.txt");
        // A file in the upgrade folder checks that clearing covers that folder as well.
        Files.write(upgradeLog.toPath(), "upgrade\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(menu("Clear logs"));
        // The negative button must leave both files in place.
        host.click(R.id.ccdtAlertNegativeBtn);
        assertTrue(diagLog.exists() && upgradeLog.exists());
        assertTrue(menu("Clear logs"));
        host.click(R.id.ccdtAlertPositiveBtn);
        // The folders must still exist but list as empty arrays, since a null from list() would
        // fail these checks.
        assertArrayEquals(new String[0], new File(host.app().getFilesDir(), "subscribe").list());
        assertArrayEquals(new String[0], new File(host.app().getFilesDir(), "upgrade").list());
    }

    @Test
    public void chargerButtonShowsItsMessage() {
        // No toast has shown yet, so the toast read next comes from the charger button.
        assertNull(ShadowToast.getTextOfLatestToast());
        host.click(R.id.btnCharger);
        assertEquals("This feature is still in development.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof HomePage);
    }
}
