/*
 * Checks how fault replies are decoded, how the fault list service chains its requests, and how a
 * log's faults are grouped in the fault file. Each test calls a decoder or writer directly with
 * hand-built bytes or JSON, or feeds replies to the service and watches which request it starts
 * next and which local broadcasts it sends. The frame helper wraps a payload in a reply header
 * with a CRC, and describe and rows flatten results into strings so whole lists can be compared at
 * once. The only state shared between tests is the static car type, which one test sets and then
 * restores.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the fault jobs rest on: decoding of fault lists, attributes and fault logs, the
 * service's chaining of the fault sets, and the grouping of a log's faults in the fault file.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultRulesTest {
    private AppHost host;

    /**
     * Runs before each test, so every test starts from a new host rather than one an earlier test
     * has changed.
     */
    @Before
    public void freshApp() {
        host = new AppHost();
    }

    @Test
    public void faultListSetsMapToTheirFaultsAndKeepTheirKindOfCount() {
        // Set 2 of 30: fault 40 (10th) active with 7 total / 2 since reset, fault 45 (15th) 1 / 0.
        byte[] payload = new byte[10 + 8 * 30];
        // Byte 0 is the set number and byte 1 the count of faults in it; with 30 per set, set 2
        // starts at code 31, so its 10th entry is 40 and its 15th is 45.
        payload[0] = 2;
        payload[1] = 30;
        // The active bits begin at byte 2; bit 1 of byte 3 is bit 9 overall, which marks the 10th
        // entry, fault 40.
        payload[2 + 1] = 0x02;
        // Entries begin at byte 10 and are eight bytes each: four for the total count, then four
        // for the count since reset, so entry 9 (fault 40) gets 7 at byte 82 and 2 at byte 86.
        payload[10 + 8 * 9] = 7;
        payload[14 + 8 * 9] = 2;
        payload[10 + 8 * 14] = 1;
        byte[] frame = frame(6, payload);

        // Under command 6 the all-zero entries are left out and both faults come back; under
        // command 7, fault 45 is also dropped because its count since reset is 0.
        List<FaultDataModel> all = CCDTReqAndResUtilities.updateListAllFaults(frame, 6);
        assertEquals(Arrays.asList("VCM 40 7 2 true", "VCM 45 1 0 false"), describe(all));
        List<FaultDataModel> sinceReset = CCDTReqAndResUtilities.updateListAllFaults(frame, 7);
        assertEquals(Arrays.asList("VCM 40 7 2 true"), describe(sinceReset));

        // Set 5 holds the last 16 faults, 121 to 136.
        byte[] last = new byte[10 + 8 * 16];
        // Set 5 follows four sets of 30, so its 16 entries start at 121 and the last one, entry
        // 15, is 136, which is reported under MCU rather than VCM.
        last[0] = 5;
        last[1] = 16;
        last[10 + 8 * 15] = 4;
        assertEquals(Arrays.asList("MCU 136 4 0 false"), describe(CCDTReqAndResUtilities.updateListAllFaults(frame(6, last), 6)));
    }

    @Test
    public void attributesShowOccurrenceTimesOnlyForLithiumCars() {
        // After the index come the total and the since-reset count as four little-endian bytes
        // each (7,0,0,0 is 7), then two six-byte times.
        byte[] payload = {40, 7, 0, 0, 0, 2, 0, 0, 0, (byte) 0xF4, 0x38, 0x40, 0x42, 0x0F, 0x00,
                0x12, 0x39, 0x20, 0x75, 0x38, 0x00};
        assertEquals(Arrays.asList("DTC Index=40", "Fault Count Total=7", "Fault Count Since Reset=2",
                        "First Occurrence Time=2023:12:02:00:16:40", "Last Occurrence Time=2024:01:01:01:01:40"),
                rows(CCDTReqAndResUtilities.showFaultListAttribute(payload)));
        // CARTYPE is static and shared, so it is saved here and put back in the finally block; a
        // failed assertion would otherwise leave "FLA" set for the tests that follow.
        String carType = AppConstant.CARTYPE;
        AppConstant.CARTYPE = "FLA";
        try {
            // With "FLA", the same payload yields only the index and the two counts, with no
            // occurrence times.
            assertEquals(Arrays.asList("DTC Index=40", "Fault Count Total=7", "Fault Count Since Reset=2"),
                    rows(CCDTReqAndResUtilities.showFaultListAttribute(payload)));
        } finally {
            AppConstant.CARTYPE = carType;
        }
    }

    @Test
    public void logNewFaultBitsSplitTheFaultsInTheFile() throws Exception {
        // Log 3: codes 5, 12 and 40, of which the third (bit 2) is new; slot 4 is empty.
        byte[] payload = {3, 0x04, 5, 12, 40, 0, 0x12, 0x39, 0x20, 0x75, 0x38, 0x00,
                0x08, 0x01, 0x03, 0x00, (byte) 0xE8, 0x03, 0x00, 0x02};
        // Byte 0 is the log index and byte 1 the new-fault bits; codes follow from byte 2, with 0
        // in an empty slot, and bit 2 of 0x04 marks the third code, 40, as new.
        ArrayList<FaultDataModel> log = CCDTReqAndResUtilities.showSnapshotList(payload);
        // Only the first three entries are compared here; whatever follows them is covered by the
        // file check below.
        assertEquals(Arrays.asList("VCM 5 0 0 false", "VCM 12 0 0 false", "VCM 40 0 0 true"),
                describe(log.subList(0, 3)));

        // The conversion nests everything under the given name, puts active faults under New
        // Faults and the others under Pre Existing Faults, each keyed by code, and adds log-wide
        // values such as the battery voltage.
        JsonObject file = FileWrite.convertArrayOfFaultsToJsonObj(log, "Log Index 3").getAsJsonObject("Log Index 3");
        assertEquals("VCM fault 40", file.getAsJsonObject("New Faults").getAsJsonObject("40").get("Fault description").getAsString());
        JsonObject old = file.getAsJsonObject("Pre Existing Faults");
        assertEquals("VCM fault 5", old.getAsJsonObject("5").get("Fault description").getAsString());
        assertEquals("VCM fault 12", old.getAsJsonObject("12").get("Fault description").getAsString());
        assertEquals("51.20 V", file.get("Battery Voltage").getAsString());
    }

    @Test
    public void serviceChainsTheSetsUpToTheFifthAndStopsAnEmptySinceResetList() {
        // Built and created through Robolectric, so the service's onCreate has run before any
        // reply is fed to it.
        CCDTReqAndRespManager service = Robolectric.buildService(CCDTReqAndRespManager.class).create().get();
        List<String> broadcasts = new ArrayList<>();
        // Each broadcast is recorded as its action plus its faultSet extra, which reads as 0 when
        // it is absent.
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getIntExtra("faultSet", 0));
            }
        }, filter("FAULTLIST_ALL_COMMAND_ID", "FAULTLIST_SINCE_RESET_COMMAND_ID", "FAULT_LIST_EMPTY"));

        // An all-faults reply for set 3 holding one fault; since 3 is below the last set, the
        // service starts the command 6 request for set 4.
        service.onDataReceived(frame(6, new byte[]{3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        // getNextStartedService removes the intent it returns, so each call sees only requests
        // started since the previous call.
        Intent next = shadowOf(host.app()).getNextStartedService();
        assertEquals(6, next.getIntExtra("commandID", 0));
        assertEquals(4, next.getIntExtra("id", 0));
        assertEquals(Arrays.asList(30), next.getSerializableExtra("registerValues"));

        // A since-reset reply for set 2 with one fault counted since reset leads to the command 7
        // request for set 3.
        service.onDataReceived(frame(7, new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0}));
        next = shadowOf(host.app()).getNextStartedService();
        assertEquals(7, next.getIntExtra("commandID", 0));
        assertEquals(3, next.getIntExtra("id", 0));

        // Set 5 is the last set, and a since-reset reply with a count of 0 ends its chain, so the
        // null below shows that neither reply starts another request.
        service.onDataReceived(frame(6, new byte[]{5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        service.onDataReceived(frame(7, new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertNull(shadowOf(host.app()).getNextStartedService());
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // looper is pumped before the recorded list is checked.
        host.pump();
        assertEquals(Arrays.asList("FAULTLIST_ALL_COMMAND_ID 3", "FAULTLIST_SINCE_RESET_COMMAND_ID 2",
                "FAULTLIST_ALL_COMMAND_ID 5", "FAULT_LIST_EMPTY 0"), broadcasts);
    }

    /** A reply frame (status 1) with this payload and its CRC. */
    private static byte[] frame(int command, byte[] payload) {
        // The header is ten bytes: command at 0, status 1 at 1, and payload length at 8 (low byte)
        // and 9 (high byte); for example, a 250-byte payload gives 0xFA and 0.
        byte[] f = new byte[10 + payload.length];
        f[0] = (byte) command;
        f[1] = 1;
        f[8] = (byte) payload.length;
        f[9] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 10, payload.length);
        // The array CalcCRC returns is the frame the tests use.
        return CRC.CalcCRC(f);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    /**
     * Joins ECU name, code, total, since-reset count and active flag with spaces, e.g. "VCM 40 7 2
     * true".
     */
    private static List<String> describe(List<FaultDataModel> faults) {
        List<String> out = new ArrayList<>();
        for (FaultDataModel f : faults) {
            out.add(f.getEcuName() + " " + f.getDtcCode() + " " + f.getFaultCountTotal() + " "
                    + f.getFaultCountSinceReset() + " " + f.isActiveFault());
        }
        return out;
    }

    /**
     * Attribute rows carry their label in the ECU name field and their value in the fault
     * description, and are joined as label=value.
     */
    private static List<String> rows(List<FaultDataModel> rows) {
        List<String> out = new ArrayList<>();
        for (FaultDataModel r : rows) {
            out.add(r.getEcuName() + "=" + r.getFaultDescription());
        }
        return out;
    }

    @Test
    public void fileKeepsCommasAndBracesInsideItsValues() throws Exception {
        File file = new File(host.app().getFilesDir(), "fault.json");
        // The file starts with an empty FDD object, and the array is expected to be added into it
        // under the key Fault Log.
        Files.write(file.toPath(), "{\"FDD\":{}}".getBytes());
        JsonObject log = new JsonObject();
        log.addProperty("Fault description", "Brake, {left} [rear]");
        JsonArray logs = new JsonArray();
        logs.add(log);
        assertTrue(FileWrite.addJsonArrToFaultDownload(file, "Fault Log", logs));
        // Parsing the whole file fails if the written text is not valid JSON, and the value must
        // come back with its comma, braces and brackets intact.
        JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
        assertEquals("Brake, {left} [rear]", saved.getAsJsonObject("FDD").getAsJsonArray("Fault Log").get(0)
                .getAsJsonObject().get("Fault description").getAsString());
    }
}
