package com.cc.ccdtdiagapp.stubs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (its host here) with the dongle stand-in paired, as
 * Android would: MainActivity first with the permissions granted, then what the app asks for. It
 * picks the stand-in on the connect screen and prints what each screen shows, until the home
 * page's header shows the serial and versions of a live session.
 * Run it with: mvn -B -q test-compile exec:exec@start
 * (Not a test: surefire does not pick this name up.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.printScreens = true;
        DongleStandIn dongle = DongleStandIn.pair(host.app()).start();
        try {
            boolean live = host.startToHomePage();
            host.printScreen();
            assertTrue("the home page shows the header of a live session", live);
        } finally {
            dongle.stop();
        }
    }
}
