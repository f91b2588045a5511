package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * Jobs J1-J4, J38 and J39 from the app's start, with the dongle stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSessionTest {
    private AppHost host;
    private DongleStandIn dongle;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        dongle.stop();
    }

    /** Launch with permissions granted, pick the stand-in, wait for the header of the session. */
    private HomePage toHomePage() {
        host.grantPermissions();
        host.startMain();
        assertTrue("the connect screen lists the dongle",
                host.pumpUntil(() -> host.find(DongleStandIn.NAME) != null, 10000));
        host.click(DongleStandIn.NAME);
        assertTrue("the home page shows the session's header", host.pumpUntil(() -> serialShown(host.current()), 30000));
        return (HomePage) host.current();
    }

    private static boolean serialShown(Activity a) {
        TextView serial = a instanceof HomePage ? a.findViewById(R.id.serialno) : null;
        return serial != null && serial.getText().length() > 0;
    }

    private static boolean dotIs(Activity a, int drawable) {
        ImageView dot = a.findViewById(R.id.vcmConnectionLost);
        return dot.getBackground().getConstantState().equals(a.getResources().getDrawable(drawable).getConstantState());
    }

    /** J1: one permission refused gets the asking dialog; refused again, the settings dialog. */
    @Test
    public void refusedPermissionIsAskedForAgain() {
        host.startMain();
        host.answerPermissions(true, true, false);
        assertNotNull("a single refusal gets the dialog asking to allow it", host.find("permissions are needed"));
        host.click("OK");
        host.answerPermissions(false);
        assertNotNull("the second refusal sends the user to the settings", host.find("Open the app settings"));
        assertTrue(host.current() instanceof MainActivity);
    }

    /** J2: a connect that fails is shown on the connect screen, which stays. */
    @Test
    public void failedConnectIsShown() throws Exception {
        host.grantPermissions();
        host.startMain();
        assertTrue(host.pumpUntil(() -> host.find(DongleStandIn.NAME) != null, 10000));
        // The dongle out of range: Robolectric's one shared socket fails connect() once closed.
        host.app().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(DongleStandIn.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        host.click(DongleStandIn.NAME);
        assertTrue(host.pumpUntil(() -> host.find("Could not connect to " + DongleStandIn.NAME) != null, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Could not connect"));
        assertTrue(host.current() instanceof ConnectActivity);
        assertNotNull(host.find(DongleStandIn.ADDRESS));
    }

    /** J1-J3: start-up, connect, session: the header shows device, serial and version; car type. */
    @Test
    public void sessionShowsHeaderAndCarType() {
        HomePage home = toHomePage();
        assertNotNull(host.find(DongleStandIn.NAME));
        assertEquals("LG 1234-567890 3.1.8", home.<TextView>findViewById(R.id.serialno).getText().toString()
                .replaceAll("\\s+", " ").trim());
        assertEquals(AppConstant.LionGolf, AppConstant.CARTYPE);
        assertTrue(dotIs(home, android.R.drawable.presence_online));
        assertNull("versions as recommended: no popup", host.find("Software update recommended"));
    }

    /** J38: a component version that differs from the recommended one brings the popup. */
    @Test
    public void differingVersionBringsUpdatePopup() {
        dongle.set("MCU SW APP", 0x04000008);
        toHomePage();
        assertTrue(host.pumpUntil(() -> host.find("Software update recommended LG Gen1 Lithium") != null, 2000));
        assertNotNull(host.find("MCU should be updated to 4.0.9"));
        assertNull(host.find("VCM should be updated"));
    }

    /** J39: car status frames turn the VCM dot red with a toast, then green with the versions read again. */
    @Test
    public void carStatusTurnsVcmDot() {
        HomePage home = toHomePage();
        dongle.sendCarStatus(2);
        assertTrue(host.pumpUntil(() -> dotIs(home, android.R.drawable.presence_offline), 5000));
        assertEquals("VCM connection lost: no diagnostics available.", ShadowToast.getTextOfLatestToast().toString());
        dongle.sendCarStatus(0);
        assertTrue(host.pumpUntil(() -> host.current() != home && serialShown(host.current()), 10000));
        assertTrue(dotIs(host.current(), android.R.drawable.presence_online));
        assertTrue(AppConstant.VCM_STATUS_ON);
    }

    /** J4: Back on the home page ends the session and returns to the connect screen. */
    @Test
    public void backEndsSessionAndReturnsToConnect() {
        HomePage home = toHomePage();
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.current() instanceof ConnectActivity, 5000));
        assertTrue(home.isDestroyed());
        assertEquals("The dongle session was closed.", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(CCDTReqAndRespManager.isSessionCreate);
        assertFalse(CCDTBluetoothManager.getCCDTBluetoothManager(host.app()).isServiceAvailable());
        assertNotNull("the dongle can be picked again", host.find(DongleStandIn.NAME));
    }

    /** J3, J33: back from a sub screen, the home page handles the service's warnings and a finished MCU OS transfer. */
    @Test
    public void homePageHandlesBroadcastsAfterASubScreen() {
        HomePage home = toHomePage();
        host.click(R.id.btnCar);
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.current() == home, 5000));
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(host.app());
        lbm.sendBroadcast(new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID").putExtra("isInvalidESS", true));
        host.pump();
        assertFalse(home.findViewById(R.id.btnUpgrade).isEnabled());
        // A .c13 upgrade with no MCU file left ends here, its progress dialog gone with the pause.
        PrefManager.setStringDefaults("selectedUpgradeFile", "mcu.c13", host.app());
        AppConstant.MCUFilecount = 0;
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;
        lbm.sendBroadcast(new Intent("UPGRADE_COMPLETE_COMMAND_ID"));
        host.pump();
        assertEquals(AppConstant.UPGRADE_STATE.NONE, AppConstant.upgradeStatus);
    }
}
