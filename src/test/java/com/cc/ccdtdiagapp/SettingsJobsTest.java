package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.stubs.StandInDocuments;
import com.cc.ccdtdiagapp.stubs.StandInSettings;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The Settings jobs (J24-J31) from the start, with the dongle stand-in answering: each test
 * starts the app to the Settings page of a live session.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private AppHost host;
    private DongleStandIn dongle;

    @Before
    public void startToSettings() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        assertTrue(host.startToHomePage());
        // The dashboard button leads to Settings, whose Apply units text marks the page as ready.
        host.click(R.id.btnDashboard);
        assertTrue(host.pumpUntil(() -> host.find("Apply units") != null, 5000));
    }

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    /**
     * Polls for up to 5 s and returns whether the text appeared, so callers assert on the result.
     */
    private boolean shows(String text) {
        return host.pumpUntil(() -> host.find(text) != null, 5000);
    }

    private void type(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
    }

    @Test
    public void timeZoneIsSavedAndShowsTheVehicleClockInIt() {
        Spinner zones = host.current().findViewById(R.id.spinnerTimeZone);
        // The loop does not break, so the last zone whose label contains Eastern ends up selected.
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).toString().contains("Eastern")) {
                zones.setSelection(i);
            }
        }
        host.click(R.id.btnSaveChargeTime);
        assertTrue(shows("Time Zone Updated Successfully."));
        // The zone is stored as its ID in the car-specific preferences.
        assertEquals("America/New_York", PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", ""));
        // The vehicle's 2024-01-01 01:02:03 UTC, in New York.
        host.click("Car Time");
        // New York is UTC-5 in January, so the vehicle's 2024-01-01 01:02:03 UTC shows as
        // 2023-12-31 20:02:03.
        assertTrue(shows("2023:12:31:20:02:03"));
    }

    @Test
    public void unitsAreSavedAndUsedByTheValuePages() {
        // After Apply, the value pages convert their readings. For example, 15 × 1.609344 = 24.14,
        // shown to one decimal as 24.1 KMPH.
        host.click("km/h");
        host.click("°F");
        host.click(R.id.btnApply);
        assertTrue(shows("settings applied"));
        host.click(R.id.btnWrite);
        // 15 mph from the vehicle in km/h.
        assertTrue(shows("24.1 KMPH"));
        // 25 × 9/5 + 32 = 77.0, the battery temperature shown once °F is applied.
        host.click(R.id.btnBattery);
        // The battery's 25 °C in °F.
        assertTrue(shows("77.0 °F"));
    }

    @Test
    public void engineeringFolderPickedIsStoredAndShown() {
        host.click(R.id.select_folder_btn);
        host.click(host.app().getString(R.string.browse_engg_folder));
        Intent picked = new Intent().setData(StandInDocuments.treeUri("Download/Engg"));
        // receiveResult hands the activity the folder picker's result, as if Download/Engg had
        // been chosen.
        shadowOf(host.current()).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, picked);
        host.pump();
        // The tree URI is stored as a string under enggParentRoot in the default preferences.
        assertEquals(picked.getData().toString(),
                PreferenceManager.getDefaultSharedPreferences(host.app()).getString("enggParentRoot", null));
        assertTrue(shows("Download/Engg"));
    }

    @Test
    public void engineeringFilesAreListedAndDeleted() throws Exception {
        // With install(), StandInDocuments serves the storage folder, so this path sits under the
        // tree URI Download/Engg.
        File folder = new File(host.app().getFilesDir(), "storage/Download/Engg");
        assertTrue(folder.mkdirs());
        for (String name : new String[]{"vcm_eng1.zip", "notes.txt", "other.zip"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        StandInDocuments.install(new File(host.app().getFilesDir(), "storage"));
        // Setting the preference directly skips the picker. apply() updates the in-memory
        // preferences at once, so the click below sees the folder.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putString("enggParentRoot", StandInDocuments.treeUri("Download/Engg").toString()).apply();
        host.click(R.id.manage_folder_btn);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the zip valid for the car type is offered.
        assertEquals(1, list.getListView().getCount());
        // Listed names carry an ENG- prefix before the file name.
        assertEquals("ENG-vcm_eng1.zip", list.getListView().getItemAtPosition(0));
        // The positive button deletes the listed zip. notes.txt was never offered and must remain.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows("ENG-vcm_eng1.zip deleted successfully"));
        assertFalse(new File(folder, "vcm_eng1.zip").exists());
        assertTrue(new File(folder, "notes.txt").exists());
    }

    @Test
    public void highSpeedCodeIsValidatedRejectedAndLocked() {
        // With two attempts left, one rejected code brings the retry count to 1, and the next
        // wrong code locks high speed.
        dongle.set("VehicleConfig_Active_HighSpeedCodeAttemptsRemaining", 2);
        host.click("High Speed Enable");
        assertTrue(statusShows("Disabled"));
        type(R.id.unlockHighSpeed, "" + StandInSettings.UNLOCK_CODE);
        host.click(R.id.btnSaveSpeedConfigurations);
        assertTrue(shows("High speed code validated."));
        assertTrue(statusShows("Enabled"));
        type(R.id.unlockHighSpeed, "1111");
        host.click(R.id.btnSaveSpeedConfigurations);
        assertTrue(shows("High speed code rejected."));
        // The retry count is read from its text view until it shows 1.
        assertTrue(host.pumpUntil(() -> "1".contentEquals(retries()), 5000));
        type(R.id.unlockHighSpeed, "2222");
        host.click(R.id.btnSaveSpeedConfigurations);
        assertTrue(shows("High speed is locked."));
    }

    private CharSequence retries() {
        return ((TextView) host.current().findViewById(R.id.txtHighSpeedRetry)).getText();
    }

    @Test
    public void highSpeedIsDisabled() {
        // High speed starts enabled here, so the page must show Enabled before it is switched off.
        dongle.set("High Speed Status", 1);
        host.click("High Speed Enable");
        assertTrue(statusShows("Enabled"));
        host.click(R.id.unlockHighSpeedSpin);
        host.click("Disable");
        host.click("Ok");
        assertTrue(statusShows("Disabled"));
        assertEquals(0L, dongle.get("High Speed Status"));
    }

    /**
     * Polls the status text for up to 5 s and returns whether it matched.
     */
    private boolean statusShows(String status) {
        return host.pumpUntil(() -> status.contentEquals(
                ((TextView) host.current().findViewById(R.id.txtHighSpeedEnabled)).getText()), 5000);
    }

    @Test
    public void vehicleClockIsReadAndSet() {
        host.click("Car Time");
        assertTrue(shows("2024:01:01:01:02:03"));
        host.click(R.id.VehicleTime);
        // DatePicker months are 0-based, so updateDate(2025, 2, 4) means 2025-03-04.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2025, 2, 4);
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setHour(14);
        time.setMinute(7);
        picker.findViewById(R.id.date_time_set).performClick();
        host.click(R.id.btnSaveCarTime);
        assertTrue(shows("2025:03:04:14:07:00"));
        // The clock is written as days since 1984-01-01 and milliseconds since midnight. For 14:07
        // that is (14 × 60 + 7) × 60000 = 50,820,000 ms.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(1984, 1, 1), LocalDate.of(2025, 3, 4)), dongle.get("Vehicle Time Days"));
        assertEquals((14 * 60 + 7) * 60000L, dongle.get("Vehicle Time ms"));
    }

    @Test
    public void finalizeWritesTheSerialAndRemovesTheTab() {
        host.click("Finalize Settings");
        // The entries combine into the serial shown below, with the type upper-cased: LG
        // 2401-654321.
        type(R.id.Vehicletype, "lg");
        type(R.id.datecode, "2401");
        type(R.id.serialcode, "654321");
        host.click(R.id.btnFinalize);
        host.click("CONFIRM");
        assertTrue(shows("Write Successful"));
        assertTrue(host.pumpUntil(() -> host.find("Finalize Settings") == null, 5000));
        assertTrue(shows("LG 2401-654321"));
        assertEquals(3L, dongle.get("Finalize"));
        assertTrue(PrefManager.isFinalized());
    }

    @Test
    public void pickedFolderKeepsWriteAccessAndDeleteAllRemovesOnlyTheListedFiles() throws Exception {
        File folder = new File(host.app().getFilesDir(), "storage/Download/Engg");
        assertTrue(folder.mkdirs());
        for (String name : new String[]{"vcm_eng1.zip", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        StandInDocuments.install(new File(host.app().getFilesDir(), "storage"));
        // This time the folder comes through the picker, so the app itself takes the persisted
        // permission checked below.
        host.click(R.id.select_folder_btn);
        host.click(host.app().getString(R.string.browse_engg_folder));
        Intent picked = new Intent().setData(StandInDocuments.treeUri("Download/Engg"));
        shadowOf(host.current()).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, picked);
        host.pump();
        // Deleting in a later session needs the write access kept.
        assertTrue(host.app().getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
        // The negative button deletes every listed file. notes.txt is not listed and must survive.
        host.click(R.id.manage_folder_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shows("All Files Got Deleted"));
        assertFalse(new File(folder, "vcm_eng1.zip").exists());
        assertTrue(new File(folder, "notes.txt").exists());
    }
}
