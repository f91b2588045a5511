/*
 * Turns a diagnostic JSON response into display rows of title and value for an ECU screen.
 * extractEcuData reads the "Parameters" object into a keyed map and walks it in order, rewriting
 * each entry's value by key. Some entries are not shown; they only store parts in locals that
 * later entries join into one combined row, so the order of keys in the response decides what
 * those rows contain. A few rows also depend on the shared AppConstant.CARTYPE, and charging times
 * depend on the car-specific "AppTimeZone" preference. Battery and extractTimeAsPerTimeZone are
 * helpers for single fields.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import com.cc.ccdtdiagapp.CCDTDiagAppException;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.cc.ccdtdiagapp.utilities.parser.Property;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EcuDataManager {

    /**
     * Builds one row per shown parameter. The type argument is not read. A failing entry still
     * adds a row, with an empty value, and does not stop the loop.
     */
    public static ArrayList<EcuDataModel> extractEcuData(String type, String response) {
        ArrayList<EcuDataModel> serviceModels = new ArrayList<>();
        // If Gson yields null or JSON null for the response, both checks fail and an empty list is
        // returned.
        JsonElement jsonElement = new Gson().fromJson(response, JsonElement.class);
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (jsonObject != null && !jsonObject.isJsonNull()) {
                JsonElement parameters = jsonObject.get("Parameters");
                // "Parameters" is written back to JSON text so it can be parsed again as a typed
                // map of Property objects.
                String parametersResponse = parameters.toString();

                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                Type propertyType = new TypeToken<Map<String, Property>>() {
                }.getType();
                Map<String, Property> propertyList = gson.fromJson(parametersResponse, propertyType);
                // Parts collected from earlier parameters and combined into later entries
                String mcuSerialprefix = "";
                String mcuSerialpostfix = "";
                String vcmPNprefix = "";
                String vcmPNpostfix = "";
                String serialNumberDateCode = "";
                String serialNumberValue = "";
                String vehicleTimeDays = "";
                // Iteration follows the map's own order. That order matters: a combining entry
                // reads only the parts that came before it, and any part not yet seen is still the
                // empty string.
                Map<String, Property> newMap = new LinkedHashMap<String, Property>(propertyList);
                for (Map.Entry<String, Property> entry : newMap.entrySet()) {
                    EcuDataModel serviceModel = new EcuDataModel();
                    // An empty title at the end of the switch means the entry only feeds a later
                    // row and is left out of the list.
                    String title = "";
                    try {
                        String value = entry.getValue().Display;
                        title = entry.getKey();
                        switch (title) {
                            case "MCU PN Low":
                                title = "";
                                // Short numbers are zero-padded to six digits, so "42" becomes
                                // "000042". Longer values are kept as they are. A non-numeric
                                // short value makes parseInt throw, and the catch handles it.
                                if (value.length() < 6) {
                                    mcuSerialprefix = String.format("%06d", Integer.parseInt(value));
                                } else {
                                    mcuSerialprefix = value;
                                }
                                break;
                            case "MCU PN High":
                                title = "";
                                // The number is a character code
                                mcuSerialpostfix = "" + (char) Integer.parseInt(value);
                                break;
                            case "Vehicle Serial Number DateCode":
                                serialNumberDateCode = value;
                                title = "";
                                break;
                            case "Vehicle Serial Number Serialized":
                                serialNumberValue = value;
                                title = "";
                                break;
                            case "VCM PN Low":
                                title = "";
                                vcmPNpostfix = Version.VcmPartNo(value, true);
                                break;
                            case "VCM PN High":
                                title = "";
                                vcmPNprefix = Version.VcmPartNo(value, false);
                                break;
                            // Uses the VCM high and low parts stored earlier and puts this middle
                            // part between them.
                            case "VCM Part Numer Middle":
                                title = "";
                                String vcmPartNo = Version.VcmPartNo(value, true);
                                title = "VCM Part Number";
                                serviceModel.setValue(vcmPNprefix + vcmPartNo + vcmPNpostfix);
                                break;

                            case "MCU Device Name":
                                title = "";
                                String mcuDevice = Version.McuDeviceName(value);
                                title = "MCU Device Name";
                                serviceModel.setValue(mcuDevice);
                                break;
                            case "Vehicle Version Software":
                                title = "";
                                String vcmVersion = Version.extractVcmVersion(value);
                                title = "Vehicle Software Version";
                                serviceModel.setValue(vcmVersion);
                                break;
                            // The serial is padded to six digits the same way as the MCU low part,
                            // then combined with the prefix and postfix stored from the two MCU PN
                            // entries.
                            case "MCU_Serial Number":
                                title = "MCU Serial Number";
                                if (value.length() < 6) {
                                    String formattedS = String.format("%06d", Integer.parseInt(value));
                                    serviceModel.setValue(Version.McuSerial(mcuSerialprefix, mcuSerialpostfix, formattedS));
                                } else {
                                    serviceModel.setValue(Version.McuSerial(mcuSerialprefix, mcuSerialpostfix, value));
                                }
                                break;
                            case "MCU SW OS":
                                serviceModel.setValue(Version.McuVersionOs(value));
                                break;
                            case "BMS Software Version":
                                // Only the three listed car types get the extracted BMS version.
                                // For other types the raw value is shown.
                                if (AppConstant.CARTYPE.equals(AppConstant.Tabasco) || AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh) || AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                                    serviceModel.setValue(Version.extractBmsVersion(value));
                                } else {
                                    serviceModel.setValue(value);
                                }
                                break;
                            case "MCU SW APP":
                                serviceModel.setValue(Version.extractMcuVersion(value));
                                break;
                            case "ApplicationProfile":
                                if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                                    serviceModel.setValue("CRU AGM");
                                } else {
                                    serviceModel.setValue(value);
                                }
                                break;
                            case "Performance Profile":
                            case "Factory Performance Profile":
                                serviceModel.setValue(WriteUtility.getPPFValue(value));
                                break;
                            case "Timeout: Key In Run":
                            case "Timeout: Key in Accessory":
                            case "Timeout: Key off lighting":
                                // The raw number is scaled by 0.001 and shown in seconds, so 2000
                                // becomes "2.0 Sec". It must fit in an int, or parseInt throws
                                // into the catch.
                                long time = Integer.parseInt(TimeUtility.removeSecUnit(value));
                                serviceModel.setValue(time * 0.001 + " Sec");
                                break;
                            case "VehicleConfig_Active_HighSpeedCodeAttemptsRemaining":
                                title = "High Speed Enable Retry Count";
                                serviceModel.setValue(value);
                                break;
                            case "Vehicle Type":
                                title = "Vehicle Serial Number";
                                // Joins this value with the date code and serialized number stored
                                // from earlier entries, giving "value datecode-serial". Missing
                                // parts are empty, leaving a bare space and dash.
                                serviceModel.setValue(value + " " + serialNumberDateCode + "-" + serialNumberValue);
                                break;
                            case "Vehicle Energy storage":
                                if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                                    serviceModel.setValue("CRU AGM");
                                } else {
                                    serviceModel.setValue(Battery(value));
                                }
                                break;
                            case "MCU Throttle":
                                serviceModel.setValue(value);
                                break;
                            case "Max User SOC":
                                title = "SOC charge Limit";
                                serviceModel.setValue(value);
                                break;
                            case "Car Time Zone":
                                String zoneName = DST.getZoneName(value);
                                // When DST finds no zone name, a fixed UTC label is shown instead
                                // of a blank value.
                                if (zoneName.isEmpty()) {
                                    serviceModel.setValue("(UTC) Coordinated Universal Time");
                                } else {
                                    serviceModel.setValue(zoneName);
                                }
                                break;
                            case "DRL":
                                // "NA" is shown as "Enable". Every other value passes through
                                // unchanged.
                                if (value.equals("NA")) {
                                    serviceModel.setValue("Enable");
                                } else {
                                    serviceModel.setValue(value);
                                }
                                break;
                            case "Vehicle Time Days":
                                title = "";
                                // Keeps the digits before the first dot. A value without a dot
                                // makes substring throw. Unlike other hidden entries, a failure
                                // here adds a row with an empty title.
                                vehicleTimeDays = value.substring(0, value.indexOf("."));
                                // The value counts days from 1984-01-01
                                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd");
                                Date refDate = format.parse("1984:01:01");
                                Calendar calender = Calendar.getInstance();
                                calender.setTime(refDate);
                                calender.add(Calendar.DATE, Integer.valueOf(vehicleTimeDays));
                                // The result is stored for the later time row, not shown itself.
                                // For example, "3.0" adds three days and gives "1984:01:04".
                                // Parsing and adding both use the default time zone, so the date
                                // stays consistent.
                                vehicleTimeDays = format.format(calender.getTime());
                                break;
                            case "Vehicle Time ms":
                                title = "Vehicle Time";
                                // Needs a dot in the value just like the days entry. The part
                                // after the dot is dropped.
                                long millsec = Long.parseLong(value.substring(0, value.indexOf(".")));
                                // Minutes and seconds are what remains after whole hours and whole
                                // minutes are taken out. For example, 3723000 ms gives 01:02:03,
                                // appended to the stored date as "1984:01:04:01:02:03 UTC". Hours
                                // are not reduced modulo 24, so a value of a day or more shows 24
                                // or above.
                                serviceModel.setValue((vehicleTimeDays + ":" + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millsec),
                                        TimeUnit.MILLISECONDS.toMinutes(millsec) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millsec)),
                                        TimeUnit.MILLISECONDS.toSeconds(millsec) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millsec)))) + " UTC");
                                break;
                            case "OffPeak Charging Start Time":
                            case "OffPeak Charging End Time":
                            case "Factory OffPeak Charging End Time":
                            case "Factory Charging Start Time":
                                // Each of these four keys is converted with the zone from
                                // preferences, not the car's reported zone.
                                serviceModel.setValue(extractTimeAsPerTimeZone(value));
                                break;
                            default:
                                serviceModel.setValue(value);
                                break;

                        }
                        // Only rows with a title are kept. The title is set here, not in each
                        // case, so cases that clear it drop the row.
                        if (!title.isEmpty()) {
                            serviceModel.setTitle(title);
                            serviceModels.add(serviceModel);

                        }
                    } catch (Exception ex) {
                        // Keeps whatever title was current when the failure happened and logs it
                        // under that name, so the screen still lists the entry.
                        serviceModel.setTitle(title);
                        serviceModel.setValue("");
                        serviceModels.add(serviceModel);
                        CCDTDiagAppException.getCCDTDiagAppExceptionManager("EcuData : " + title, ex).appendLog();
                    }
                }
            }
        }
        return serviceModels;
    }

    /**
     * Maps battery codes to display names. The first three codes always map to fixed names. The
     * six listed pack codes become one lithium label only for the three listed car types. Any
     * other code is shown as received.
     */
    private static String Battery(String value) {
        String batteryName;
        switch (value) {
            case "FLA":
                batteryName = "AC FLA";
                break;
            case "LG-E54-LI":
                batteryName = "LG-Gen1 Lithium";
                break;
            case "LG-N2-LI":
                batteryName = "LG-Gen2 Lithium";
                break;
            case "Vanguard":
            case "BAS Lisen 29p":
            case "LG MH1 32p":
            case "BAS 7000Wh":
            case "3800Wh M50L":
            case "4100Wh M50L":
                if (AppConstant.CARTYPE.equals(AppConstant.Tabasco) || AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                    batteryName = "B&S Lithium";
                } else {
                    batteryName = value;
                }
                break;
            default:
                batteryName = value;
                break;
        }
        return batteryName;
    }

    /**
     * Reads the number before the first space of the raw text, for example the leading digits of
     * "480 min". Text with no space makes substring throw, which the caller turns into an empty
     * row.
     */
    private static String extractTimeAsPerTimeZone(String rawTime) {
        long value = Long.parseLong(rawTime.substring(0,
                rawTime.indexOf(" ")));
        // Falls back to "UTC" when the preference has never been stored.
        String timeZone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
        return TimeUtility.timeFromZone(value, timeZone);
    }
}
