/*
 * Drives the custom watch list page through its screens under Robolectric, with a DongleStandIn
 * paired to the app and answering. Before each test a new AppHost reaches the home page and opens
 * Config, and after it the dongle is stopped. drag imitates a long press on a list row followed by
 * a started, drop and ended drag sequence on a target view. rows reads the text a ListView shows.
 * The tests compare those rows and the register ids the dongle reports as subscribed.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job J20: the custom watch list (Config), run from the start with the dongle stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomConfigJobsTest {
    private AppHost host;
    private DongleStandIn dongle;

    @Before
    public void startAtCustomConfig() throws Exception {
        host = new AppHost();
        // The dongle runs before startToHomePage, so it is already answering while the app starts.
        dongle = DongleStandIn.pair(host.app()).start();
        // Asserting the start result makes a failed start stop the test here rather than at a
        // later, less clear check.
        assertTrue(host.startToHomePage());
        openConfig();
    }

    @After
    public void stopDongle() throws Exception {
        dongle.stop();
    }

    private void openConfig() {
        host.click(R.id.btnConfig);
        // The tree list being found shows the Config view is laid out, not only that SubHome is
        // the current activity.
        assertTrue(host.current() instanceof SubHome);
        assertNotNull(host.current().findViewById(R.id.lv_treeviewlist));
    }

    /**
     * Drags the row showing this text in one list onto a view, as a long press and a drop there.
     */
    private void drag(int fromList, String text, int onto) {
        ListView list = host.current().findViewById(fromList);
        // The text must match a row as rows gives it, with newlines turned into spaces; the assert
        // message names any text not found.
        int position = rows(fromList).indexOf(text);
        assertTrue(text, position >= 0);
        // setSelection and a pump scroll the row into view and let layout run, so getChildAt finds
        // it; the child index is relative to the first visible row, e.g. position 8 with first
        // visible 5 is child 3.
        list.setSelection(position);
        host.pump();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Calls the long-click listener directly, as a long press would, before any drag event
        // reaches the target.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        View target = host.current().findViewById(onto);
        ClipData clip = ClipData.newPlainText("", text);
        // Events are sent in Android's drag order at the target's centre; only the drop carries
        // the clip data, the others only its description.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(target.getWidth() / 2f).setY(target.getHeight() / 2f).setClipDescription(clip.getDescription())
                    .setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(true).build());
        }
        // Lets the work queued by the drop run before the caller reads rows.
        host.pump();
    }

    /** The rows a list shows, one line each. */
    private List<String> rows(int listId) {
        ListView list = host.current().findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Joining a two-line row with a space lets it be compared as one string.
            out.add(list.getItemAtPosition(i).toString().replace("\n", " "));
        }
        return out;
    }

    /** J20: dragged parameters are subscribed and shown as "Name: value" from the stand-in. */
    @Test
    public void watchListShowsTheValuesOfTheDraggedParameters() {
        assertEquals(Arrays.asList("Vehicle Time", "Vehicle Speed", "Odometer", "Key On Hours", "Performance Profile",
                "Motor RPM", "Battery Voltage", "Motor Temperature", "Battery Current", "Battery State of Charge"),
                rows(R.id.lv_treeviewlist));
        drag(R.id.lv_treeviewlist, "Vehicle Speed", R.id.targetlist);
        // A drop on targetlayout instead of the list still appends: the next assert expects Motor
        // RPM second.
        drag(R.id.lv_treeviewlist, "Motor RPM", R.id.targetlayout);
        drag(R.id.lv_treeviewlist, "Vehicle Time", R.id.targetlist);
        assertEquals(Arrays.asList("Vehicle Speed", "Motor RPM", "Vehicle Time"), rows(R.id.targetlist));

        host.click(R.id.imgbtnGet);
        assertTrue(host.pumpUntil(() -> rows(R.id.targetlist).contains("Vehicle Speed: 12.50 MPH"), 5000));
        // The subscription follows the watch list order, and Vehicle Time asks for two registers,
        // 21 and 22.
        assertArrayEquals(new int[]{30, 60, 21, 22}, dongle.subscription());
        assertEquals(Arrays.asList("Vehicle Speed: 12.50 MPH", "Motor RPM: 1000 RPM", "Vehicle Time: 2024:01:01:01:02:03 UTC"),
                rows(R.id.targetlist));

        // Changing the value in the dongle and waiting for the new text shows that the list keeps
        // refreshing after Get.
        dongle.set("Motor RPM", 1500);
        assertTrue(host.pumpUntil(() -> rows(R.id.targetlist).contains("Motor RPM: 1500 RPM"), 5000));

        // A parameter already shown with its value is not added twice; a drop unsubscribes, and Get
        // asks for the same registers again.
        drag(R.id.lv_treeviewlist, "Vehicle Speed", R.id.targetlist);
        // Still three rows: the repeated drag added nothing.
        assertEquals(3, rows(R.id.targetlist).size());
        assertTrue(host.pumpUntil(() -> dongle.subscription() == null, 5000));
        host.click(R.id.imgbtnGet);
        // Arrays.equals is used because the subscription is null until the second Get takes
        // effect.
        assertTrue(host.pumpUntil(() -> Arrays.equals(new int[]{30, 60, 21, 22}, dongle.subscription()), 5000));
    }

    /** J20: Clear then a drag back to the left removes one entry; Clear All empties the list. */
    @Test
    public void clearRemovesDraggedBackEntryAndClearAllEmptiesTheList() {
        drag(R.id.lv_treeviewlist, "Vehicle Speed", R.id.targetlist);
        drag(R.id.lv_treeviewlist, "Odometer", R.id.targetlist);
        drag(R.id.targetlist, "Vehicle Speed", R.id.layoutleft);
        // Dragging a target entry back to the left removes nothing until Clear has been confirmed.
        assertEquals("no removal before Clear", Arrays.asList("Vehicle Speed", "Odometer"), rows(R.id.targetlist));

        host.click(R.id.imgbtnClear);
        // Clear asks for confirmation; OK accepts it.
        host.click("OK");
        drag(R.id.targetlist, "Vehicle Speed", R.id.layoutleft);
        assertEquals(Arrays.asList("Odometer"), rows(R.id.targetlist));
        host.click(R.id.imgbtnGet);
        assertTrue(host.pumpUntil(() -> rows(R.id.targetlist).contains("Odometer: 1234.50 Miles"), 5000));
        // Only Odometer's register 31 is subscribed once Vehicle Speed is gone.
        assertArrayEquals(new int[]{31}, dongle.subscription());

        // Clear unsubscribes; once the last batch is in, Clear All empties the list and the stored names.
        host.click(R.id.imgbtnClear);
        host.click("OK");
        assertTrue(host.pumpUntil(() -> dongle.subscription() == null, 5000));
        // A condition that is never true just pumps for a full second, letting late batches arrive
        // before Clear All.
        host.pumpUntil(() -> false, 1000);
        // A long press on Clear, rather than a tap, opens the choice that offers Clear All.
        host.current().findViewById(R.id.imgbtnClear).performLongClick();
        host.pump();
        host.click("Clear All");
        assertTrue(rows(R.id.targetlist).isEmpty());
        host.pressBack();
        // Reopening shows the list stays empty, so the stored names were cleared as well.
        openConfig();
        assertTrue(rows(R.id.targetlist).isEmpty());
        assertNull(dongle.subscription());
    }

    /** J20: leaving the page unsubscribes; coming back restores the list and subscribes again. */
    @Test
    public void leavingUnsubscribesAndReturningResubscribes() {
        drag(R.id.lv_treeviewlist, "Battery Voltage", R.id.targetlist);
        host.click(R.id.imgbtnGet);
        assertTrue(host.pumpUntil(() -> rows(R.id.targetlist).contains("Battery Voltage: 51.20 V"), 5000));

        // Back leaves SubHome; the wait for a null subscription checks that leaving unsubscribes.
        host.pressBack();
        assertTrue(host.current() instanceof HomePage);
        assertTrue(host.pumpUntil(() -> dongle.subscription() == null, 5000));

        openConfig();
        assertTrue(host.pumpUntil(() -> rows(R.id.targetlist).contains("Battery Voltage: 51.20 V"), 5000));
        // After reopening, the restored entry is subscribed again without a tap on Get.
        assertArrayEquals(new int[]{61}, dongle.subscription());
    }

    /** J20: a target entry dropped on the target list adds nothing; a view made anew lists each name once. */
    @Test
    public void targetEntryDroppedOnTargetAddsNothingAndNewViewKeepsTheList() {
        drag(R.id.lv_treeviewlist, "Odometer", R.id.targetlist);
        // A tree row dropped back on the tree list adds nothing to the target.
        drag(R.id.lv_treeviewlist, "Motor RPM", R.id.lv_treeviewlist);
        drag(R.id.targetlist, "Odometer", R.id.targetlist);
        assertEquals(Arrays.asList("Odometer"), rows(R.id.targetlist));

        FragmentManager fm = ((SubHome) host.current()).getSupportFragmentManager();
        Fragment config = fm.findFragmentByTag("CustomConfig");
        // Detaching and attaching with commitNow builds the fragment's view anew at once, so the
        // list is read from the new view.
        fm.beginTransaction().detach(config).commitNow();
        fm.beginTransaction().attach(config).commitNow();
        assertEquals(Arrays.asList("Odometer"), rows(R.id.targetlist));
    }
}
