/*
 * Checks the write and settings rules without a dongle. WritePagePresenter builds writes from
 * WriteUtility's static maps, and the tests read those writes from the service intent it starts.
 * WriteUtility validation and TimeUtility conversions are called directly. CCDTReqAndRespManager
 * is fed hand-built reply frames, with the reply it awaits named in the ResponseFor preference,
 * and its answers are collected from local broadcasts. Each test gets a fresh AppHost, so the
 * statics and broadcast manager are those of a new process, and the three WriteUtility maps start
 * empty.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.DecimalDigitsFilter;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.cc.ccdtdiagapp.utilities.presenter.WritePagePresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The rules the write and settings jobs rest on: speed units and limits, the vehicle clock and
 * off-peak time conversions, and how the service reads the write replies of the finalize and
 * high-speed unlock writes.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteRulesTest {
    private Application app;

    @Before
    public void setUp() {
        // The app's statics are those of a new process, whichever test ran before.
        app = new AppHost().app();
        // The tests fill these maps directly and the presenter reads them, so leftovers would join
        // the next write.
        WriteUtility.editTextItems.clear();
        WriteUtility.spinnerValues.clear();
        WriteUtility.timerItems.clear();
    }

    /** The names and values of the write the app asked the service for. */
    private Map<Object, Object> startedWrite() {
        // Taking the intent removes it from the recorded queue, so a later assertNull sees only
        // new starts. A missing commandID reads as 0 and fails the check for 10.
        Intent write = shadowOf(app).getNextStartedService();
        assertEquals(10, write.getIntExtra("commandID", 0));
        List<?> names = (List<?>) write.getSerializableExtra("registers");
        List<?> values = (List<?>) write.getSerializableExtra("registerValues");
        Map<Object, Object> written = new HashMap<>();
        // Names and values are paired by index.
        for (int i = 0; i < names.size(); i++) {
            written.put(names.get(i), values.get(i));
        }
        return written;
    }

    @Test
    public void speedsInKmAreWrittenInTenthsOfMphAndNotBelowTheMinimum() {
        PrefManager.getPrefManager(app).saveDistanceUnit("Km");
        // The minimum as the Write page stores it, in the display unit.
        PrefManager.getCarSpecificSharedPreManager().edit().putString("CAR_MIN_SPEED", "8").apply();
        WritePagePresenter presenter = new WritePagePresenter(null, null);

        WriteUtility.editTextItems.put("Maximum Forward Speed", "7");
        presenter.writeSelectedValues(app);
        // 7 is under the minimum of 8, so no write starts, and the toast adds the minimum and a
        // closing parenthesis to the alert.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.valid_value_alert) + "8)", ShadowToast.getTextOfLatestToast());

        WriteUtility.editTextItems.put("Maximum Forward Speed", "24.1");
        WriteUtility.editTextItems.put("Maximum Reverse Speed", "8");
        presenter.writeSelectedValues(app);
        Map<Object, Object> written = startedWrite();
        // 24.1 km/h = 14.97 mph, sent as 15.0 x 10; 8 km/h = 4.97 mph, sent as 5.0 x 10.
        assertEquals(150, written.get("Maximum Forward Speed"));
        assertEquals(50, written.get("Maximum Reverse Speed"));
        // A write that is started also carries VCM NV Memory Write set to 1.
        assertEquals(1, written.get("VCM NV Memory Write"));
    }

    @Test
    public void speedFieldsWarnOutsideTheirLimits() {
        PrefManager.getPrefManager(app).saveDistanceUnit("Km");
        PrefManager.getCarSpecificSharedPreManager().edit().putString("CAR_MIN_SPEED", "8")
                .putString("CAR_MAX_SPEED", "30.6").apply();
        EditText field = new EditText(app);

        // 30 lies within 8 to 30.6, so there is no toast; 30.7 is above the maximum and the toast
        // names both limits.
        WriteUtility.maxSpeedValidation("30", field);
        assertNull(ShadowToast.getTextOfLatestToast());
        WriteUtility.maxSpeedValidation("30.7", field);
        assertEquals(app.getString(R.string.maxForwardSpeedAlertMsg1) + "8" + app.getString(R.string.maxForwardSpeedAlertMsg2)
                + "30.6 )", ShadowToast.getTextOfLatestToast());

        // The reverse limits, 0.1 to 7.6 mph, in km/h.
        field.setText("12.2");
        // 12.2 km/h is about 7.58 mph, which is within limits, so the only toast counted is the
        // earlier forward speed one. 12.3 km/h is about 7.64 mph, which is over. The limits shown
        // are 0.1 mph ≈ 0.16 km/h, rounded to 0.2, and 7.6 mph ≈ 12.23 km/h, shown as 12.2.
        WriteUtility.maxRevSpeedValidation(field);
        assertEquals(1, ShadowToast.shownToastCount());
        field.setText("12.3");
        WriteUtility.maxRevSpeedValidation(field);
        assertEquals(app.getString(R.string.maxReverseSpeedAlertMsg1) + "0.2" + app.getString(R.string.maxReverseSpeedAlertMsg2)
                + "12.2 )", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vehicleClockConvertsBetweenDaysAndMillisecondsAndDates() throws Exception {
        // Read: days since 1984-01-01 and milliseconds into the UTC day, as decoded.
        assertEquals("2024:01:01:01:02:03", TimeUtility.setDateandTimeSH("14610.0", "3723000.00"));
        assertEquals("2024:01:01", TimeUtility.timeInDaysSH("14610"));
        assertEquals("01:02:03", TimeUtility.timeinMsSH("3723000"));
        // Write: the picked time in the app zone to UTC, then whole days on the device's clock,
        // across a daylight saving change.
        assertEquals("2025:03:04:19:07:00.000",
                TimeUtility.SelectedZoneDateandTimeToUTCTime("2025:3:4:14:07:00", "America/New_York", "UTC"));
        TimeZone device = TimeZone.getDefault();
        // The default zone is set to one with clock changes, so whole days must be counted despite
        // the shorter and longer days. It is restored in finally so later tests see the device
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SimpleDateFormat day = new SimpleDateFormat("ddMMyyyy");
            assertEquals(ChronoUnit.DAYS.between(LocalDate.of(1984, 1, 1), LocalDate.of(2024, 7, 1)),
                    TimeUtility.daysBetween(day.parse("01011984"), day.parse("01072024")));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void offPeakTimesShownInTheAppZoneGoBackToTheSameUtcTime() {
        // 79,200,000 ms is 22 hours, which is 22:00 in UTC.
        assertEquals("22:00", TimeUtility.timeFromZone(79200000, "UTC"));
        // For a zone west and a zone east of UTC, the shown time converted back to UTC and then to
        // milliseconds must give 79,200,000 again.
        for (String zone : new String[]{"America/New_York", "Europe/Berlin"}) {
            String shown = TimeUtility.timeFromZone(79200000, zone);
            assertEquals(zone, 79200000, TimeUtility.TimeToLong(TimeUtility.SelectedZoneTimeToUTCTime(shown, zone, "UTC")));
        }
    }

    /** A reply frame as the dongle sends it: header, payload, CRC. */
    private static byte[] reply(int command, int status, int... payload) {
        // The header is 10 bytes: command at 0, status at 1 and payload length at 8, with the
        // other header bytes left zero. The payload starts at offset 10.
        byte[] f = new byte[10 + payload.length];
        f[0] = (byte) command;
        f[1] = (byte) status;
        // The length is cast to a single byte, so only payloads of up to 255 bytes are described
        // correctly.
        f[8] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[10 + i] = (byte) payload[i];
        }
        return CRC.CalcCRC(f);
    }

    /** Collects the extra of each broadcast with this action. */
    private List<Object> broadcasts(String action) {
        List<Object> got = new ArrayList<>();
        // The receiver is registered with the fresh LocalBroadcastManager. Delivery goes through
        // the main looper, so tests idle it before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getExtras().get("responseBytes"));
            }
        }, new IntentFilter(action));
        return got;
    }

    @Test
    public void highSpeedAnswerIsTheUnlockEntrysStatusOrTheReplyStatus() {
        // Built directly, so its start path through AppHost is not involved.
        CCDTReqAndRespManager service = Robolectric.buildService(CCDTReqAndRespManager.class).create().get();
        List<Object> answers = broadcasts("CODE_VALIDATION");
        for (byte[] frame : new byte[][]{reply(10, 1, 2, 0, 44, 0, 3, 100, 0, 1), reply(10, 4)}) {
            // Set again before every frame, because handling a reply can change it; the finalize
            // test ends with VersionsID.
            PrefManager.setStringDefaults("ResponseFor", "HighSpeedEnable", app);
            service.onDataReceived(frame);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The frame with entries answers 3, its unlock entry's status. The frame with no payload
        // answers its reply status, 4.
        assertEquals(List.of(3, 4), answers);
    }

    @Test
    public void finalizeReplyWithAFailedEntryIsAMismatch() {
        CCDTReqAndRespManager service = Robolectric.buildService(CCDTReqAndRespManager.class).create().get();
        List<Object> mismatches = broadcasts("FINALIZE_VALIDATION");
        PrefManager.setStringDefaults("ResponseFor", "FinalizeSettings", app);
        // This frame has a failed entry, so the mismatch broadcast is true and no request follows.
        // The next frame has every entry written, so it gives false and the versions are read
        // again.
        service.onDataReceived(reply(10, 1, 4, 0, 4, 0, 1, 16, 0, 1, 17, 0, 3, 9, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        PrefManager.setStringDefaults("ResponseFor", "FinalizeSettings", app);
        service.onDataReceived(reply(10, 1, 4, 0, 4, 0, 1, 16, 0, 1, 17, 0, 1, 9, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), mismatches);
        // All written: the versions are read again, which carry the finalize state.
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("commandID", 0));
        // ResponseFor now awaits the VersionsID reply.
        assertEquals("VersionsID", PrefManager.getStringDefault("ResponseFor", app));
    }

    @Test
    public void forwardSpeedShownAsNaIsLeftOutOfTheWrite() {
        // A forward speed shown as NA is skipped, while other changes such as the profile are
        // still written.
        WriteUtility.editTextItems.put("Maximum Forward Speed", "NA");
        WriteUtility.spinnerValues.put("Performance Profile", 2);
        new WritePagePresenter(null, null).writeSelectedValues(app);
        Map<Object, Object> written = startedWrite();
        assertEquals(2, written.get("Performance Profile"));
        assertNull(written.get("Maximum Forward Speed"));
    }

    @Test
    public void speedFieldTakesEditsThatKeepItsDigits() {
        EditText field = new EditText(app);
        // Allows at most 3 digits before the point and 1 after it. 12.34 has two decimals and is
        // refused as a whole, which leaves the field empty. Then 123 and .5 are each accepted,
        // giving 123.5.
        field.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
        field.append("12.34");
        field.append("123");
        field.append(".5");
        assertEquals("123.5", field.getText().toString());
    }

    @Test
    public void loadedSpinnerValuesAreStoredAsPickedOnes() {
        // The list is stored as the spinner shows it, with a placeholder at position 0.
        AppUtility.setDefaultsArrList("Performance Profile", new ArrayList<>(List.of("  --  ", "Economy", "Normal", "Sport")), app);
        DST.getAllZone();
        HashMap<String, Integer> values = new HashMap<>();
        // With the flag true, the value text decides what is stored, not position 1. Sport becomes
        // 2, Enable becomes 1, and the zone name becomes Zone ID 4 and IsDST 0.
        WriteUtility.onItemSelectedFromSpinner(null, 1, null, values, true, "Performance Profile", "Sport");
        WriteUtility.onItemSelectedFromSpinner(null, 1, null, values, true, "Head lights", "Enable");
        WriteUtility.onItemSelectedFromSpinner(null, 1, null, values, true, "Car Time Zone", "(UTC-07:00) Arizona");
        assertEquals(Map.of("Performance Profile", 2, "Head lights", 1, "Zone ID", 4, "IsDST", 0), values);
    }
}
