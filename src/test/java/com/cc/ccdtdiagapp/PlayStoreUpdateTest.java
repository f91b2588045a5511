package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * J40, keeping the app up to date: the connect screen's in-app update check with the real
 * library (no store here), and the store buttons of the invalid-ESS and stale-version dialogs.
 * The store preferences stand for what an earlier online version check left.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreUpdateTest {
    private static final String STORE_PAGE = "market://details?id=" + BuildConfig.APPLICATION_ID;
    private AppHost host;
    private DongleStandIn dongle;

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    /** Starts the app with a newer store version known or not, to the connect screen. */
    private void startToConnect(boolean newerInStore) throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app());
        // A vehicle group no car type belongs to: the ESS is invalid.
        dongle.set("Vehicle Group", 99);
        dongle.start();
        PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", newerInStore, host.app());
        PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", true, host.app());
        host.grantPermissions();
        host.startMain();
        assertTrue(host.pumpUntil(() -> host.find(DongleStandIn.NAME) != null, 10000));
    }

    private void connectToInvalidEssWarning() {
        host.click(DongleStandIn.NAME);
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomePage && host.find("not valid") != null, 30000));
    }

    /** Presses the positive button of the app's alert dialog that shows this text. */
    private void pressPositive(String text) {
        TextView shown = host.find(text);
        shown.getRootView().findViewById(R.id.ccdtAlertPositiveBtn).performClick();
        host.pump();
    }

    @Test
    public void storeIsAskedAndTheUpdateButtonsOpenIt() throws Exception {
        startToConnect(true);
        Task<?> check = (Task<?>) field(field(host.current(), ConnectActivity.class, "inAppUpdate"), InAppUpdate.class, "appUpdateInfoTask");
        assertTrue(host.pumpUntil(check::isComplete, 5000));
        // No store on this device: the library answers so, which the app leaves unshown.
        assertEquals(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND, ((InstallException) check.getException()).getErrorCode());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(host.external.isEmpty());

        connectToInvalidEssWarning();
        pressPositive("not valid");
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals(STORE_PAGE, host.external.get(0).getDataString());

        // The VCM comes back with a valid ESS: the stale-version warning follows.
        dongle.set("Vehicle Group", 1);
        dongle.sendCarStatus(2);
        assertTrue(host.pumpUntil(() -> host.find("not valid") == null, 5000));
        dongle.sendCarStatus(0);
        assertTrue(host.pumpUntil(() -> host.find("not been online") != null, 10000));
        pressPositive("not been online");
        assertEquals(2, host.external.size());
        assertEquals(STORE_PAGE, host.external.get(1).getDataString());
    }

    @Test
    public void updateWithNoNewerStoreVersionOnlySaysSo() throws Exception {
        startToConnect(false);
        connectToInvalidEssWarning();
        pressPositive("not valid");
        assertTrue(host.external.isEmpty());
        assertEquals(host.app().getString(R.string.alreadyUpdatedVersion), ShadowToast.getTextOfLatestToast());
        assertFalse(host.current().findViewById(R.id.btnUpgrade).isEnabled());
    }

    private static Object field(Object o, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
