package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataManager;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataModel;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The rules the live controller pages (J5) rest on: how a reply's data block is decoded through
 * CCDT_SubscribeData.json (little-endian, signed, scaled, enumerated, reversed strings) and turned
 * into EcuFragment's rows, and which registers a Config page asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class EcuDecodingTest {

    @Before
    public void newProcess() {
        // The app's statics as a new process has them (car type LiG), whatever ran before.
        new AppHost();
    }

    /** The rows EcuFragment would list for this data block of these registers. */
    private static List<String> rows(String hex, int... registers) {
        String decoded = Mapper.CCDTValueDecoder_New("CCDT_SubscribeData.json", "CCDT", "DataID", "subscribedata", hex, registers);
        List<String> rows = new ArrayList<>();
        for (EcuDataModel m : EcuDataManager.extractEcuData("", decoded)) {
            rows.add(m.getTitle() + " | " + m.getValue());
        }
        return rows;
    }

    @Test
    public void numbersAreLittleEndianSignedScaledAndNamed() {
        // Odometer uint32 12345, Battery Current sint16 -123, Motor Temperature sint8 -5,
        // Key Switch enum 1, Performance Profile enum 2, Wheel RPM to MPH uint16 1180 (x0.01).
        assertEquals(Arrays.asList("Odometer | 1234.50 Miles", "Battery Current | -12.30 A",
                        "Motor Temperature | -5 °C", "Key Switch | On", "Performance Profile | Sport",
                        "Wheel RPM to MPH | 11.80"),
                rows("39300000" + "85FF" + "FB" + "01" + "02" + "9C04", 31, 70, 63, 80, 50, 56));
    }

    @Test
    public void partsAreJoinedIntoTheirRows() {
        // Car About: date code, serial, type "LG" (sent reversed), VCM/BMS/MCU versions, energy
        // storage, vehicle days and ms.
        assertEquals(Arrays.asList("Vehicle Serial Number | LG 1234-567890", "Vehicle Software Version | 3.1.8",
                        "BMS Software Version | 306", "MCU SW APP | 4.0.9", "Vehicle Energy storage | LG-Gen1 Lithium",
                        "Vehicle Time | 2024:01:01:01:02:03 UTC"),
                rows("D204" + "52AA0800" + "474C" + "08010300" + "32010000" + "09000004" + "01" + "1239" + "F8CE3800",
                        16, 17, 4, 2, 1, 3, 5, 21, 22));
        // MCU About: OS version, device name, and the serial joined from PN low, PN high and serial.
        assertEquals(Arrays.asList("MCU SW OS | 1.2.3.4", "MCU Device Name | 1234-5678",
                        "MCU Serial Number | 000042A.001234"),
                rows("04030201" + "4E61BC00" + "2A000000" + "41" + "D2040000", 65, 66, 67, 68, 69));
    }

    @Test
    public void offPeakTimesShowInTheAppTimeZone() {
        String hex = "007FB804" + "00366E01"; // 79200000 ms (22:00 UTC), 24000000 ms (06:40 UTC)
        assertEquals(Arrays.asList("OffPeak Charging Start Time | 22:00", "OffPeak Charging End Time | 06:40"),
                rows(hex, 54, 55));
        PrefManager.getCarSpecificSharedPreManager().edit().putString("AppTimeZone", "America/Phoenix").commit();
        assertEquals(Arrays.asList("OffPeak Charging Start Time | 15:00", "OffPeak Charging End Time | 23:40"),
                rows(hex, 54, 55));
    }

    @Test
    public void olderVcmLeavesOutMaximumReverseSpeedOnEveryVisit() {
        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
        PrefManager.setStringDefaults("VCMVersion", "3.0.5", CCDTDiagApp.getAppContext());
        for (int visit = 1; visit <= 2; visit++) {
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(3, "CarConfigurationid", AppConstant.PERIODICITY);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
            assertEquals("visit " + visit, Arrays.<Object>asList(50, 51, 53, 54, 55, 56), CCDTReqAndRespManager.currentReqParams);
        }
        assertEquals(Arrays.asList("Performance Profile | Normal", "OffPeak Charging End Time | 06:00"),
                rows("01" + "00974901", 50, 55));
    }

    @Test
    public void chargeLimitRowShowsItsValueAndEachFailedRowLogsItsOwnTitle() {
        // A days value without '.' fails with no title yet, then the ms value fails as "Vehicle Time".
        List<String> rows = new ArrayList<>();
        for (EcuDataModel m : EcuDataManager.extractEcuData("", "{\"Parameters\":{\"Vehicle Time Days\":{\"Display\":\"12\"},"
                + "\"Max User SOC\":{\"Display\":\"90\"},\"Vehicle Time ms\":{\"Display\":\"5\"}}}")) {
            rows.add(m.getTitle() + " | " + m.getValue());
        }
        assertEquals(Arrays.asList(" | ", "SOC charge Limit | 90", "Vehicle Time | "), rows);
        assertEquals(1, ShadowLog.getLogsForTag("EcuData : Vehicle Time").size());
    }

    @Test
    public void roundedValuesKeepTheirDecimalPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(Arrays.asList("Odometer | 1234.50 Miles"), rows("39300000", 31));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
