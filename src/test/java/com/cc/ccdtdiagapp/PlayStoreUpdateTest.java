package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreUpdateTest {
    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        host.printScreens = true;
        DongleStandIn dongle = DongleStandIn.pair(host.app());
        dongle.set("Vehicle Group", 99);
        dongle.start();
        try {
            PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", true, host.app());
            PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", true, host.app());
            host.grantPermissions();
            host.startMain();
            assertTrue(host.pumpUntil(() -> host.find(DongleStandIn.NAME) != null, 10000));
            host.pumpUntil(() -> false, 2000);
            Object upd = field(host.current(), "inAppUpdate");
            Object task = field(upd, "appUpdateInfoTask");
            System.out.println("task " + task + " complete=" + ((com.google.android.gms.tasks.Task<?>) task).isComplete());
            System.out.println("bound " + shadowOf(host.app()).getBoundServiceConnections());
            System.out.println("unbound " + shadowOf(host.app()).getUnboundServiceConnections());
            System.out.println("services " + shadowOf(host.app()).peekNextStartedService());
            host.printScreen();
            host.click(DongleStandIn.NAME);
            host.pumpUntil(() -> false, 4000);
            host.printScreen();
            System.out.println("task complete=" + ((com.google.android.gms.tasks.Task<?>) task).isComplete() + " ok=" + ((com.google.android.gms.tasks.Task<?>) task).isSuccessful() + " ex=" + ((com.google.android.gms.tasks.Task<?>) task).getException());
        } finally {
            dongle.stop();
        }
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
