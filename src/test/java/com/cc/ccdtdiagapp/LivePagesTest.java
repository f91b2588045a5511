package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live controller pages (J5) and the EPS calibration (J6), run from the app's start with the
 * dongle stand-in answering: each page's tabs subscribe to their registers and list the decoded
 * rows, which follow the stand-in's periodic frames.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePagesTest {
    private AppHost host;
    private DongleStandIn dongle;

    /** Starts the app with the vehicle of this group (1 LTFF gives LiG, 3 gives CRU-LA) up to the home page. */
    private void startHome(int vehicleGroup) throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        dongle.set("Vehicle Group", vehicleGroup);
        assertTrue(host.startToHomePage());
    }

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    /** Every row of the shown ECU list (also those scrolled out of view), as "title | value". */
    private List<String> rows() {
        // Binding every position into a newly created holder reads all rows, not only those laid
        // out on screen. View type 0 is used for each position. A missing list or adapter yields
        // an empty list.
        List<String> rows = new ArrayList<>();
        RecyclerView list = host.current().findViewById(R.id.ecuRecycler);
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    /** Waits for the list to show these rows, then checks it does. */
    private void assertRows(String rows) {
        // The wait's result is not checked. On timeout, the assertEquals below fails and shows
        // both the expected and the shown text.
        host.pumpUntil(() -> String.join("; ", rows()).equals(rows), 5000);
        assertEquals(rows, String.join("; ", rows()));
    }

    @Test
    public void bmsDetailsShowTheStandInValuesAndFollowThem() throws Exception {
        startHome(1);
        host.click(R.id.btnBMS);
        assertRows("Battery Voltage | 51.20 V; Battery Current | -12.30 A; Battery State of Charge | 85 %; "
                + "Battery Temperature | 25 °C");
        dongle.set("Battery Voltage", 480);
        dongle.set("Battery Current", 57);
        assertRows("Battery Voltage | 48.00 V; Battery Current | 5.70 A; Battery State of Charge | 85 %; "
                + "Battery Temperature | 25 °C");
    }

    @Test
    public void everyTabOfTheCarVcmMcuAndBmsPagesListsItsRows() throws Exception {
        startHome(1);
        host.click(R.id.btnCar);
        assertRows("Vehicle Speed | 12.50 MPH; Battery State of Charge | 85 %; Battery Voltage | 51.20 V; "
                + "Motor RPM | 1000 RPM; Key Switch | On");
        // Tabs are picked by their label text. Each tab switch must replace the whole list with
        // that tab's rows.
        host.click("About");
        assertRows("Vehicle Serial Number | LG 1234-567890; Vehicle Software Version | 3.1.8; BMS Software Version | 306; "
                + "MCU SW APP | 4.0.9; Vehicle Energy storage | LG-Gen1 Lithium; Vehicle Time | 2024:01:01:01:02:03 UTC");
        host.click("Active Config");
        assertRows("Performance Profile | Normal; Maximum Forward Speed | 15.00 MPH; "
                + "Car Time Zone | (UTC) Coordinated Universal Time; OffPeak Charging Start Time | 22:00; "
                + "Maximum Reverse Speed | 5.00 MPH; OffPeak Charging End Time | 06:00; Wheel RPM to MPH | 11.80");
        host.click("Usage");
        assertRows("Odometer | 1234.50 Miles; Key On Hours | 100.00 Hrs; Charge Cycles | 150");
        host.click("Factory Config");
        assertRows("Factory Performance Profile | Normal; Factory Charging Start Time | 22:00; "
                + "Factory OffPeak Charging End Time | 06:00; Minimum Speed Allowed | 5 MPH; Maximum Speed Allowed | 19 MPH");

        // Each page's rows are checked right after its button is pressed, before any tab is
        // picked.
        host.click(R.id.btn_subhomevcm);
        assertRows("Key Switch | On; Vehicle Speed | 12.50 MPH; Battery Voltage | 51.20 V; Battery State of Charge | 85 %");
        host.click("About");
        assertRows("Vehicle Software Version | 3.1.8; VCM Serial Number | 123456; VCM Part Number | 12345678900042");
        host.click("SignalsInput");
        assertRows("Key Switch | On; Forward Switch | On; Reverse Switch | Off; Brake Pedal Switch | Off");
        host.click("SignalsOutput");
        assertRows("Main Contactor | Closed; Reverse Buzzer | Off; Head Lights | On");

        host.click(R.id.btn_subhomemcu);
        assertRows("Motor RPM | 1000 RPM; Motor Temperature | 35 °C; MCU Throttle | 0 %");
        host.click("About");
        assertRows("MCU SW APP | 4.0.9; MCU SW OS | 1.2.3.4; MCU Device Name | 1234-5678; "
                + "MCU Serial Number | 000042A.001234");

        // On the battery page only the About and Usage tabs are checked.
        host.click(R.id.btnBattery);
        host.click("About");
        assertRows("BMS Software Version | 306; Vehicle Energy storage | LG-Gen1 Lithium");
        host.click("Usage");
        assertRows("Charge Cycles | 150; Battery Energy Used | 1234.50 kWh");
    }

    @Test
    public void leavingThePageUnsubscribes() throws Exception {
        startHome(1);
        // Counts every local broadcast with action ECU. While the MCU page is open, its periodic
        // frames keep these coming.
        AtomicInteger ecu = new AtomicInteger();
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ecu.incrementAndGet();
            }
        };
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(counter, new IntentFilter("ECU"));
        host.click(R.id.btnMCU);
        // At least three refreshes show the subscription is live before the page is left.
        assertTrue("the periodic frames refresh the page", host.pumpUntil(() -> ecu.get() >= 3, 5000));
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomePage, 5000));
        // The 300 ms pump lets frames already on their way arrive before the counter is reset. The
        // next 1500 ms must then bring none.
        host.pumpUntil(() -> false, 300);
        ecu.set(0);
        host.pumpUntil(() -> false, 1500);
        assertEquals("no page data after leaving", 0, ecu.get());
    }

    @Test
    public void aClosedPageRelaysNoCarStatus() throws Exception {
        startHome(1);
        host.click(R.id.btnCar);
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomePage, 5000));
        AtomicInteger relayed = new AtomicInteger();
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.incrementAndGet();
            }
        }, new IntentFilter("CAR_STATUS_UI_UPDATE"));
        // Car status 2 makes the app show the VCM-lost toast, which shows the status reached it.
        // The receiver registered after leaving the Car page must still count 0.
        dongle.sendCarStatus(2);
        assertTrue(host.pumpUntil(() -> "VCM connection lost: no diagnostics available.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.pumpUntil(() -> false, 300);
        assertEquals(0, relayed.get());
    }

    @Test
    public void epsCalibrationWritesTheZeroAndRereadsTheEpsPage() throws Exception {
        // Vehicle group 3 gives CRU-LA, whose Car page offers the EPS tab used below.
        startHome(3);
        host.click(R.id.btnCar);
        host.click("EPS");
        assertRows("EPS Angle | -2.50 Deg; EPS Command Zero | 0");

        // No: nothing is written and the EPS page is subscribed again.
        host.click(R.id.fab_eps_write);
        assertTrue(host.find("Are Front Tires Centered") != null);
        host.click(R.id.ccdtAlertNegativeBtn);
        // A raw angle of 31 shows as 3.10 Deg. The row changing shows the page subscribed again
        // once the dialog was declined, and the zero command is still 0.
        dongle.set("EPS Angle", 31);
        assertRows("EPS Angle | 3.10 Deg; EPS Command Zero | 0");

        // Yes: "EPS Command Zero" and "VCM NV Memory Write" are written, then the page is read again.
        host.click(R.id.fab_eps_write);
        host.click(R.id.ccdtAlertPositiveBtn);
        assertRows("EPS Angle | 3.10 Deg; EPS Command Zero | 1");
        assertEquals(1L, dongle.get("VCM NV Memory Write"));
        dongle.set("EPS Angle", 0);
        // The angle following to 0.00 Deg shows the page is read live again after the write, and
        // the app stays on SubHome.
        assertRows("EPS Angle | 0.00 Deg; EPS Command Zero | 1");
        assertTrue(host.current() instanceof SubHome);
    }
}
