package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    void menu(AppHost host, int item) {
        host.click(R.id.buttonthreedot);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        System.out.println("menu visible " + p.getMenu().findItem(R.id.action_share).isVisible());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        host.pump();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        host.printScreen();
    }
    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        DongleStandIn dongle = DongleStandIn.pair(host.app()).start();
        try {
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
            host.printScreens = true;
            host.click(R.id.btnCharger);
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            menu(host, R.id.action_dongle);
            menu(host, R.id.action_settings);
            menu(host, R.id.action_loggin);
            System.out.println(host.find("Enable"));
            host.current().getWindow();
            ((TextView) host.find("")).toString();
            android.widget.EditText e = null;
            host.printScreen();
        } finally {
            dongle.stop();
        }
    }
}
