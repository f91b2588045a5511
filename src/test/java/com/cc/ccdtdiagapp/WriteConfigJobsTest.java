package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.writeconfig.WriteConfig;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The Write page jobs (J21-J23) from the start, with the dongle stand-in answering: each test
 * starts the app with miles as the distance unit and opens the Write page of a live session. The
 * screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WriteConfigJobsTest {
    /**
     * Made anew for each test; a new AppHost closes the previous one and gives the app fresh
     * statics.
     */
    private AppHost host;
    private DongleStandIn dongle;

    @Before
    public void startToWritePage() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        // Saved before the app starts so rows show speeds in MPH; every expected string such as
        // 15.00 MPH depends on it.
        PrefManager.getPrefManager(host.app()).saveDistanceUnit("Miles");
        assertTrue(host.startToHomePage());
        host.click(R.id.btnVDU);
        // The forward speed row showing its value confirms that the page's first read has arrived.
        assertTrue(shows("Maximum Forward Speed", "15.00 MPH"));
    }

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    /** The list row with this title. */
    private View row(String title) {
        // Precondition: the title is shown inside a RecyclerView. The walk stops at the list's
        // direct child, which is the row's root view.
        View v = host.find(title);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private boolean shows(String title, String value) {
        // The get_write text must equal the value exactly, so 15.00 MPH does not match 15.0.
        return host.pumpUntil(() -> host.find(title) != null
                && value.contentEquals(((TextView) row(title).findViewById(R.id.get_write)).getText()), 5000);
    }

    private boolean toasted(int text) {
        String shown = host.app().getString(text);
        // Compares by prefix because some toasts add to the resource text, such as
        // valid_value_alert followed by the minimum. String.valueOf turns a missing toast into the
        // text null, so startsWith never throws.
        return host.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(shown), 5000);
    }

    @Test
    public void rowsShowTheVehicleValuesWithTheirInputs() {
        assertTrue(shows("Performance Profile", "Normal"));
        assertTrue(shows("Maximum Reverse Speed", "5.00 MPH"));
        assertTrue(shows("Wheel RPM to MPH", "11.80"));
        assertTrue(shows("OffPeak Charging Start Time", "22:00"));
        assertTrue(shows("OffPeak Charging End Time", "06:00"));
        Spinner wheel = row("Wheel RPM to MPH").findViewById(R.id.write_spinner);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertEquals("[13.10]Standard, 20 in tires", wheel.getItemAtPosition(2));
        // Each editable row has its own input: post_write for forward speed, post_write_mrs for
        // reverse speed, and post_write_text for the time opener.
        assertEquals(View.VISIBLE, row("Maximum Forward Speed").findViewById(R.id.post_write).getVisibility());
        assertEquals(View.VISIBLE, row("Maximum Reverse Speed").findViewById(R.id.post_write_mrs).getVisibility());
        assertEquals(View.VISIBLE, row("OffPeak Charging End Time").findViewById(R.id.post_write_text).getVisibility());
    }

    @Test
    public void changedRowsAreWrittenAndReadBack() {
        EditText forward = row("Maximum Forward Speed").findViewById(R.id.post_write);
        forward.setText("3");
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.valid_value_alert));
        assertEquals(150L, dongle.get("Maximum Forward Speed"));

        forward.setText("17");
        ((Spinner) row("Wheel RPM to MPH").findViewById(R.id.write_spinner)).setSelection(2);
        // Lets the spinner's selection listener record the choice before the next clicks.
        host.pump();
        row("OffPeak Charging Start Time").findViewById(R.id.post_write_text).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.car_config_update_success));
        assertTrue(shows("Maximum Forward Speed", "17.00 MPH"));
        assertTrue(shows("Wheel RPM to MPH", "13.10"));
        assertTrue(shows("OffPeak Charging Start Time", "23:30"));
        assertEquals(170L, dongle.get("Maximum Forward Speed"));
        assertEquals(1310L, dongle.get("Wheel RPM to MPH"));
        // 23:30 is sent as milliseconds: (23 × 60 + 30) × 60000 = 84,600,000.
        assertEquals((23 * 60 + 30) * 60000L, dongle.get("OffPeak Charging Start Time"));
        assertEquals(1L, dongle.get("VCM NV Memory Write"));

        // The written values have now been read back, so nothing differs and a second press writes
        // nothing.
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.no_parameters_to_write));
    }

    @Test
    public void savedProfileIsLoadedAndWritten() {
        // Saves the rows as first read (15.00 MPH, 22:00) as the profile.
        host.click(R.id.btnSaveCFG_write);
        assertTrue(toasted(R.string.car_config_saved_success));
        // Changes the vehicle so that the reread values differ from the saved profile.
        dongle.set("Maximum Forward Speed", 170);
        dongle.set("OffPeak Charging Start Time", 0);
        host.click(R.id.btnGet_write);
        assertTrue(shows("Maximum Forward Speed", "17.00 MPH"));
        assertTrue(shows("OffPeak Charging Start Time", "00:00"));

        host.click(R.id.btnLoadCFG_write);
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.car_config_update_success));
        assertTrue(shows("Maximum Forward Speed", "15.00 MPH"));
        assertTrue(shows("OffPeak Charging Start Time", "22:00"));
        assertEquals(150L, dongle.get("Maximum Forward Speed"));
        // 79,200,000 ms is 22 × 3,600,000, the 22:00 that was saved.
        assertEquals(79200000L, dongle.get("OffPeak Charging Start Time"));
    }

    @Test
    public void performanceProfileIsChosenFromItsListAndRestoredByLoad() {
        View profileRow = row("Performance Profile");
        Spinner profile = profileRow.findViewById(R.id.write_spinner);
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertEquals(View.GONE, profileRow.findViewById(R.id.post_write).getVisibility());
        // Position 0 holds a placeholder, so Sport at position 3 is stored on the vehicle as 2,
        // and register 0 reads back as Economy.
        assertEquals("Sport", profile.getItemAtPosition(3));
        profile.setSelection(3);
        host.pump();
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.car_config_update_success));
        assertTrue(shows("Performance Profile", "Sport"));
        assertEquals(2L, dongle.get("Performance Profile"));

        host.click(R.id.btnSaveCFG_write);
        assertTrue(toasted(R.string.car_config_saved_success));
        dongle.set("Performance Profile", 0);
        host.click(R.id.btnGet_write);
        assertTrue(shows("Performance Profile", "Economy"));
        host.click(R.id.btnLoadCFG_write);
        host.click(R.id.btnUpdateAll_write);
        assertTrue(toasted(R.string.car_config_update_success));
        assertTrue(shows("Performance Profile", "Sport"));
        assertEquals(2L, dongle.get("Performance Profile"));
    }

    @Test
    public void pickedTimeStaysShownWhenTheRowsAreReadAgain() {
        row("OffPeak Charging Start Time").findViewById(R.id.post_write_text).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dongle.set("Maximum Forward Speed", 170);
        host.click(R.id.btnGet_write);
        assertTrue(shows("Maximum Forward Speed", "17.00 MPH"));
        assertEquals("23:30", ((TextView) row("OffPeak Charging Start Time").findViewById(R.id.post_write_text)).getText().toString());
    }

    @Test
    public void anEmptyListFromThePresenterEmptiesTheShownRows() {
        // Looks up the fragment by its tag on the current activity and hands it rows as the
        // presenter would.
        WriteConfig page = (WriteConfig) ((AppCompatActivity) host.current()).getSupportFragmentManager().findFragmentByTag("WriteConfig");
        page.updateRecyclerView(new ArrayList<>());
        assertTrue(host.pumpUntil(() -> host.find("Maximum Forward Speed") == null, 5000));
    }
}
