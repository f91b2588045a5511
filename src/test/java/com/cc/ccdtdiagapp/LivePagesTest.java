package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePagesTest {
    AppHost host;
    DongleStandIn dongle;
    void start(int group) throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        dongle.set("Vehicle Group", group);
            host.grantPermissions();
            host.startMain();
            assertTrue(host.pumpUntil(() -> host.find(DongleStandIn.NAME) != null, 10000));
            host.click(DongleStandIn.NAME);
            assertTrue(host.pumpUntil(() -> {
                Activity a = host.current();
                if (!(a instanceof HomePage)) return false;
                TextView s = a.findViewById(R.id.serialno);
                return s != null && s.isShown() && s.getText().length() > 0;
            }, 30000));
    }
    void tabs(int btn, String... tabs) {
        System.out.println("=== page " + host.click(btn));
        host.pumpUntil(() -> false, 1200);
        host.printScreen();
        for (String t : tabs) {
            System.out.println("=== tab " + t + " " + host.click(t));
            host.pumpUntil(() -> false, 1200);
            host.printScreen();
        }
    }
    @Test
    public void explore() throws Exception {
        start(1);
        try {
            tabs(R.id.btnCar, "About", "Active Config", "Usage", "Factory Config");
            tabs(R.id.btn_subhomevcm, "About", "SignalsInput", "SignalsOutput");
            tabs(R.id.btn_subhomemcu, "About");
            tabs(R.id.btnBattery, "About", "Usage");
            dongle.trace = true;
            host.pressBack();
            host.pumpUntil(() -> false, 1500);
            host.printScreen();
        } finally {
            dongle.stop();
        }
    }
    @Test
    public void eps() throws Exception {
        start(3);
        try {
            tabs(R.id.btnCar, "EPS");
            dongle.trace = true;
            System.out.println("fab " + host.click(R.id.fab_eps_write));
            host.printScreen();
            System.out.println("yes " + host.click("Yes"));
            host.pumpUntil(() -> false, 1500);
            host.printScreen();
            System.out.println(dongle.get("EPS Command Zero") + " " + dongle.get("VCM NV Memory Write"));
            tabs(R.id.btnBattery);
        } finally {
            dongle.stop();
        }
    }
}
