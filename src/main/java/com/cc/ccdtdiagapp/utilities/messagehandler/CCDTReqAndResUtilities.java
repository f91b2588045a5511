/*
 * Turns diagnostic responses from the vehicle controller into display rows, and stores version
 * details in shared preferences. A version response is split into positional parameters. While no
 * car type is set, the same response resolves AppConstant.CARTYPE and broadcasts whether it is
 * valid. Snapshot and fault-attribute payloads are hex-encoded, mapped through asset JSON
 * definitions, and flattened into FaultDataModel rows. Fault-list byte frames are decoded into
 * per-fault counts, active flags and details from ActiveFault.json. Most parsers read
 * AppConstant.CARTYPE, so the version response must be loaded first or car-type-specific rows are
 * chosen against the earlier type.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Holds only static helpers and no fields; all state it touches lives in AppConstant globals,
 * PrefManager preferences and asset JSON files.
 */
public class CCDTReqAndResUtilities {

    /**
     * formats and stores the version strings in shared preferences
     *
     * @param versionResponse
     */
    public static String loadVersionResponse(String versionResponse, Context context) {
        // Every output starts empty, so fields not reached because of a short list, an empty
        // response or an exception are still written below as empty strings.
        String mcuVersion = "", carSerialNo = "", vehicleTimems = "", vehicleTimeDays = "", vcmVersion = "", vehicleType = "",
                finalVersionString = "", bmsSwVersion = "", vcmSerialNumber = "";
        String vcmPartNumber1 = "", vcmPartNumber2 = "", vcmPartNumber3 = "";
        Vector parameterList = null;
        // For a null or empty response nothing is parsed, and VehicleTime is stored as ": UTC"
        // because both time parts stay empty.
        if (versionResponse != null && !versionResponse.isEmpty()) {
            try {
                // Fields are read by position: 0 BMS, 1 VCM, 2 MCU, 3 and 4 serial parts, 5
                // vehicle type, 6 model, 7 group, 8 days, 9 ms, 10 VCM serial, 11 finalize flag,
                // 12 to 14 part numbers; each read is guarded by a size check.
                parameterList = AppUtility.getParametersValues(versionResponse);
                // vcm version
                if (parameterList != null && parameterList.size() > 1) {
                    String vcmVersionTemp = parameterList.get(1).toString();
                    vcmVersion = Version.extractVcmVersion(vcmVersionTemp);
                } else {
                    vcmVersion = "";
                }
                // mcu version
                if (parameterList != null && parameterList.size() > 2) {
                    String mcuVersionTemp = parameterList.get(2).toString().trim();
                    mcuVersion = Version.extractMcuVersion(mcuVersionTemp);
                } else {
                    mcuVersion = "";
                }

                // car serial no
                String carSerialNoTemp1 = "";
                if (parameterList != null && parameterList.size() > 3) {
                    carSerialNoTemp1 = parameterList.get(3).toString().trim();
                }
                // car serial no part 2
                String carSerialNoTemp2 = "";
                if (parameterList != null && parameterList.size() > 4) {
                    carSerialNoTemp2 = parameterList.get(4).toString().trim();
                }
                // vehicle type
                if (parameterList != null && parameterList.size() > 5) {
                    vehicleType = parameterList.get(5).toString().trim();
                } else {
                    vehicleType = "";
                }

                // Joins the parts without separators, so type "EL" with parts "123" and "456"
                // gives "EL123456", while finalVersionString below shows "EL 123-456".
                carSerialNo = vehicleType + carSerialNoTemp1 + carSerialNoTemp2;
				// resolving the car type from the car model and car group
				if (!AppConstant.isCartypeEnabled) {
					// Car type is resolved only while AppConstant.isCartypeEnabled is false; a
					// valid result sets that flag, so later version responses keep the first
					// resolved type and skip this block.
					String carmodel = "";
					if (parameterList != null && parameterList.size() > 6) {
						carmodel = parameterList.get(6).toString().trim();
					}
					String carGroup = "";
					if (parameterList != null && parameterList.size() > 7) {
						carGroup = parameterList.get(7).toString().trim();
					}
					// Switches on group first, then model; a missing group or model stays an empty
					// string and falls to a default that yields "Invalid".
					switch (carGroup) {
						case "LTFF":
							switch (carmodel) {
								case "LG-E54-LI":
									AppConstant.CARTYPE = "LiG";
									break;
								case "FLA":
									AppConstant.CARTYPE = "FLA";
									break;
								case "LG-N2-LI":
									AppConstant.CARTYPE = AppConstant.LionGolfN2;
									break;
								case "Vanguard":
								case "BAS Lisen 29p":
								case "LG MH1 32p":
								case "BAS 7000Wh":
								case "3800Wh M50L":
								case "4100Wh M50L":
									// For these models the vehicle type decides between the two
									// lists; the consumer list is checked first, so a type in both
									// gives Consumer_Briggs, and a type in neither gives Invalid.
									if (Arrays.asList(AppConstant.vanguardConsumerVT).contains(vehicleType)) {
										AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
									} else if (Arrays.asList(AppConstant.vanguardGolfVT).contains(vehicleType)) {
										AppConstant.CARTYPE = AppConstant.Tabasco;
									} else {
										AppConstant.CARTYPE = "Invalid";
									}
									break;
								default:
									AppConstant.CARTYPE = "Invalid";
							}
							break;
						case "Utility":
							switch (carmodel) {
								case "Vanguard":
								case "BAS Lisen 29p":
								case "LG MH1 32p":
								case "BAS 7000Wh":
								case "3800Wh M50L":
								case "4100Wh M50L":
									// Under the Utility group every listed model maps to one type,
									// and the vehicle type is not checked.
									AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
									break;
								default:
									AppConstant.CARTYPE = "Invalid";
							}
							break;
						case "CRU -Lead Acid":
						{
							AppConstant.CARTYPE = AppConstant.CRU_LA;
							break;
						}
						default:
							AppConstant.CARTYPE = "Invalid";
							break;
					}
					// Both outcomes broadcast the same local action, differing only in the
					// isInvalidESS extra; an Invalid result leaves isCartypeEnabled false, so the
					// next version response tries again.
					if (AppConstant.CARTYPE.equals("Invalid")) {
						AppConstant.isInvalidEssPopUpShowed = false;
						Intent intent = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
						intent.putExtra("isInvalidESS", true);
						LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
					} else {
						// The car details are loaded from the data-ID map asset before the flag is
						// set, so the flag is raised only after that load returns.
						InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
						AppConstant.isCartypeEnabled = true;
						Intent intent = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
						intent.putExtra("isInvalidESS", false);
						LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
					}
				}
                // BMS software version
                if (parameterList != null && parameterList.size() > 0) {
                    // Reads CARTYPE after the block above, so on the first call it sees the newly
                    // resolved type; the two golf types keep the raw string, others go through
                    // extractBmsVersion.
                    if (AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                        bmsSwVersion = parameterList.get(0).toString();
                    } else {
                        bmsSwVersion = Version.extractBmsVersion(parameterList.get(0).toString());
                    }
                } else {
                    bmsSwVersion = "";
                }
                // vehicle time days
                if (parameterList != null && parameterList.size() > 8) {
                    String vehicleTimeMillis = parameterList.get(8).toString().trim();
                    // Days come from index 8 and milliseconds from index 9; they are joined later
                    // as days + ":" + ms + " UTC".
                    vehicleTimeDays = TimeUtility.timeInDaysSH(vehicleTimeMillis);
                } else {
                    vehicleTimeDays = "";
                }
                // vehicle time miliseconds
                if (parameterList != null && parameterList.size() > 9) {
                    String vehicleTime = parameterList.get(9).toString().trim();
                    vehicleTimems = TimeUtility.timeinMsSH(vehicleTime);
                } else {
                    vehicleTimems = "";
                }

                //getting VCM serial number from response
                if (parameterList != null && parameterList.size() > 10) {
                    vcmSerialNumber = parameterList.get(10).toString().trim();
                } else {
                    vcmSerialNumber = "";
                }

                //getting finalise setting value from response
                if (parameterList != null && parameterList.size() > 11) {
                    String finalizeSettingString = parameterList.get(11).toString().trim();
                    // Only these two exact strings set finalize to false; any other value at index
                    // 11, even empty, sets true, and a list without index 11 leaves the stored
                    // setting unchanged.
                    if (finalizeSettingString.equals("Not ConfiguredVal1") || finalizeSettingString.equals("Not ConfiguredVal2")) {
                        PrefManager.setFinalizeSetting(false);
                    } else {
                        PrefManager.setFinalizeSetting(true);
                    }
                }

                // Built even when fields are missing; with all parameters empty it becomes "\t
                // -\t\t\t".
                finalVersionString = "\t" + vehicleType + " " + carSerialNoTemp1 + "-" + carSerialNoTemp2 + "\t\t\t" + vcmVersion;

                //setting the VCM part number to the shared preference
                if (parameterList != null && parameterList.size() > 12) {
                    // The first part is formatted with false and the other two with true, then
                    // concatenated without separators.
                    vcmPartNumber1 = Version.VcmPartNo(parameterList.get(12).toString().trim(), false);
                }
                if (parameterList != null && parameterList.size() > 13) {
                    vcmPartNumber2 = Version.VcmPartNo(parameterList.get(13).toString().trim(), true);
                }
                if (parameterList != null && parameterList.size() > 14) {
                    vcmPartNumber3 = Version.VcmPartNo(parameterList.get(14).toString().trim(), true);
                }
                String vcmPartNumber = vcmPartNumber1 + vcmPartNumber2 + vcmPartNumber3;
                // Written only inside the try, so an empty response or an earlier exception leaves
                // the previous VcmPartNumber in place, unlike the keys stored below.
                PrefManager.setStringDefaults("VcmPartNumber", vcmPartNumber, context);
            } catch (Exception e) {
                // The exception is swallowed; the values stored below are whatever had been set
                // before the failure.
                e.printStackTrace();
            }
        }
        // These keys are written on every call, whether parsing ran, failed or was skipped.
        PrefManager.setStringDefaults("MCUVersion", mcuVersion, context);
        PrefManager.setStringDefaults("CarSerialNo", carSerialNo, context);
        PrefManager.setStringDefaults("VehicleTime", vehicleTimeDays + ":" + vehicleTimems + " UTC", context);
        PrefManager.setStringDefaults("VcmSerialNumber", vcmSerialNumber, context);
        PrefManager.setStringDefaults("finalVersionString", finalVersionString, context);
        PrefManager.setStringDefaults("BMSVersion", bmsSwVersion, context);
        PrefManager.setStringDefaults("VCMVersion", vcmVersion, context);
        PrefManager.setStringDefaults("VehicleType", vehicleType, context);
        return finalVersionString;
    }

    /**
     * Exact, case-sensitive match against four codes; null or any other string returns false.
     */
    public static boolean isUtilityVehicle(String vehicleType) {
        String[] utilityTypes = new String[]{"EL","EM","ET","EX"};
        ArrayList<String> utilityList = new ArrayList<>(Arrays.asList(utilityTypes));
        return utilityList.contains(vehicleType);
    }

    /**
     * converting the response String to faultDataModel list
     *
     * @param payload
     * @return mDataModelList
     */
    public static ArrayList<FaultDataModel> showSnapshotList(byte[] payload) {
        // Strips spaces from the hex form and maps it with Snapshot.json under CCDT, LI,
        // FAULTSNAPSHOT; any failure returns null rather than an empty list.
        try {
            String res = "";
            res = AppUtility.ByteArraytoHexString(payload).trim().replace(" ", "");
            String para = "";
            para = FileWrite.loadJSONFromAssetCommon("Snapshot.json");
            Mapper mapper = new Mapper();
            res = mapper.Parser(para, "CCDT", "LI", "FAULTSNAPSHOT", res);
            return loadSnapshotTable(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads parsed response data into a fault list
     *
     * @param Response parsed response string
     * @return return Parts data model list
     */
    private static ArrayList<FaultDataModel> loadSnapshotTable(String Response) {
        // Rows follow the key order of "Parameters". Gson keeps insertion order, so each Days
        // entry must come before its ms partner for the combined row to hold the day text.
        ArrayList<FaultDataModel> mDataModelList = new ArrayList<>();
        String snapshotTimeDays = "";
        String vehicleTimeDays = "";
        String lastOccurDays = "";
        String sinceResetDays = "";
        // Counts only the entries processed without error; it aligns entries 1 to 16 with the
        // new-fault bits.
        int j = 0;
        FaultDataModel mDataModel;
        try {
            Gson gson = new Gson();

            JsonElement element = gson.fromJson(Response, JsonElement.class);
            JsonObject json = element.getAsJsonObject();
            JsonObject jobj = json.get("Parameters").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = jobj.entrySet();
            Vector faultsCode = new Vector<Integer>();

            // Fault details are loaded once here and reused for every fault code entry in the
            // second loop.
            JSONObject activeFaultsData = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json");
            JSONObject faultDetailsJson = activeFaultsData.getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");

            // A first pass finds only FaultLog_X_NewFaults, so faultsCode is filled before the
            // second pass whatever position that key has.
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                JsonObject jchild = jobj.get(entry.getKey()).getAsJsonObject();

                if (entry.getKey().equals("FaultLog_X_NewFaults") && jchild.get("Value") != null) {
                    String faultsCodes = jchild.get("Value").toString().replaceAll("\"", "");

                    // faultsCode is read below by position, one element per fault code entry, with
                    // 1 meaning active.
                    AppUtility.intTo16bit(faultsCodes, faultsCode);
                }
            }
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                try {
                    mDataModel = new FaultDataModel();

                    JsonObject jchild = jobj.get(entry.getKey()).getAsJsonObject();
                    // entries at positions 1 to 16 take their active flag from the new faults bits
                    if (j >= 1 && j < 17) {
                        // Position j reads element j - 1, so j = 1 reads element 0 and j = 16
                        // reads element 15. If faultsCode is too short, get throws and the catch
                        // drops this entry.
                        int code = Integer.parseInt(faultsCode.get(j - 1).toString());
                        if (code == 1) {
                            mDataModel.setActiveFault(true);
                        } else {
                            mDataModel.setActiveFault(false);
                        }
                    }

                    // Entries with a Unit go through Converter; entries without one use the raw
                    // value with quotes removed.
                    if (jchild.has("Unit")) {

                        // Adding formatting off "
                        String unit = jchild.get("Unit").toString();
                        String value =
                                jchild.get("Value").toString().replaceAll("\"", "");
                        unit = unit.replaceAll("\"", "");
                        String UnitConverter = Converter.UnitConverter(unit, value);

                        // The Days entry adds no row; its text waits in snapshotTimeDays and is
                        // joined as days + ":" + ms when FaultLog_X_Time_ms arrives.
                        if (entry.getKey().equals("FaultLog_X_Time_Days")) {

                            snapshotTimeDays = UnitConverter;


                        } else if (entry.getKey().equals("FaultLog_X_Time_ms")) {
                            // The snapshot time row is kept only for LiG, LiC and LiGN2, compared
                            // case-insensitively; for other types the combined value is dropped.
                            if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") ||
                                    (AppConstant.CARTYPE.equalsIgnoreCase("LiC") ||
                                            AppConstant.CARTYPE.equalsIgnoreCase("LiGN2"))) {
                                mDataModel.setEcuName("Snap Shot Time");
                                mDataModel.setFaultDescription(snapshotTimeDays + ":" + UnitConverter);
                                mDataModel.setDtcCode(-1);
                                mDataModelList.add(mDataModel);
                            }


                        } else if (entry.getKey().equals("LastOccur_Days")) {

                            lastOccurDays = UnitConverter;

                        } else if (entry.getKey().equals("LastOccur_ms")) {
                            // Last occurrence rows are added for every car type here, unlike in
                            // loadFaultAttributeTable, which limits them to the three Li types.
                            mDataModel.setEcuName("Last Occurrence Time");
                            mDataModel.setFaultDescription(lastOccurDays + ":" + UnitConverter);
                            mDataModel.setDtcCode(-1);
                            mDataModelList.add(mDataModel);

                        } else if (entry.getKey().equals("LastOccur_SinceDays")) {

                            sinceResetDays = UnitConverter;

                        } else if (entry.getKey().equals("LastOccur_Sincems")) {
                            mDataModel.setEcuName("Last Occurrence Time - since Reset");
                            mDataModel.setFaultDescription(sinceResetDays + ":" + UnitConverter);
                            mDataModel.setDtcCode(-1);
                            mDataModelList.add(mDataModel);

                        } else if (entry.getKey().equals("Vehicle_Time_Days")) {
                            // For LiG and LiGN2 the Days entry adds its own "Vehicle Time" row
                            // with days only. The ms entry then adds a second "Vehicle Time" row
                            // joined with " : ".
                            vehicleTimeDays = UnitConverter;
                            if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                                mDataModel.setEcuName("Vehicle Time");
                                mDataModel.setFaultDescription(UnitConverter);
                                mDataModel.setDtcCode(-1);
                                mDataModelList.add(mDataModel);
                            }
                        } else if (entry.getKey().equals("Vehicle_Time_ms")) {
                            if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                                mDataModel.setEcuName("Vehicle Time");
                                mDataModel.setFaultDescription(vehicleTimeDays + " : " + UnitConverter);
                                mDataModel.setDtcCode(-1);
                                mDataModelList.add(mDataModel);
                            }

                        } else if (entry.getKey().equals("Motor RPM")) {
                            mDataModel.setEcuName(entry.getKey());
                            mDataModel.setFaultDescription(UnitConverter);
                            mDataModel.setDtcCode(-1);
                            mDataModelList.add(mDataModel);
                        } else {
                            mDataModel.setEcuName(entry.getKey());
                            mDataModel.setFaultDescription(UnitConverter);
                            mDataModel.setDtcCode(-1);
                            mDataModelList.add(mDataModel);
                        }

                    } else {
                        // The sixteen code keys hold a fault id looked up in FaultDetails; an id
                        // not present adds no row and still advances j.
                        if (entry.getKey().equals("FaultLog_X_Code_1") || entry.getKey().equals("FaultLog_X_Code_2") ||
                                entry.getKey().equals("FaultLog_X_Code_3") ||
                                entry.getKey().equals("FaultLog_X_Code_4") ||
                                entry.getKey().equals("FaultLog_X_Code_5") ||
                                entry.getKey().equals("FaultLog_X_Code_6") ||
                                entry.getKey().equals("FaultLog_X_Code_7") ||
                                entry.getKey().equals("FaultLog_X_Code_8") ||
                                entry.getKey().equals("FaultLog_X_Code_9") ||
                                entry.getKey().equals("FaultLog_X_Code_10") ||
                                entry.getKey().equals("FaultLog_X_Code_11") ||
                                entry.getKey().equals("FaultLog_X_Code_12") ||
                                entry.getKey().equals("FaultLog_X_Code_13") ||
                                entry.getKey().equals("FaultLog_X_Code_14") ||
                                entry.getKey().equals("FaultLog_X_Code_15") ||
                                entry.getKey().equals("FaultLog_X_Code_16")) {

                            String cid = jchild.get("Value").toString().replaceAll("\"", "");

                            if (faultDetailsJson.has(cid)) {
                                JSONObject cValue = faultDetailsJson.getJSONObject((cid));

                                JSONObject faultSeverity = cValue.getJSONObject("Fault Severity");
                                mDataModel.setEcuName(cValue.getString("ECU"));
                                mDataModel.setFaultDescription(cValue.getString("Fault Description"));
                                // Severity uses the "FLA" column only when CARTYPE is exactly
                                // "FLA"; every other type, Invalid included, uses the "LiG"
                                // column.
                                if (AppConstant.CARTYPE.equals("FLA")) {
                                    mDataModel.setFaultSeverity(faultSeverity.getString("FLA"));
                                } else {
                                    mDataModel.setFaultSeverity(faultSeverity.getString("LiG"));
                                }
                                // DTC CODE is stored as a string in the asset; a non-numeric value
                                // throws here and the per-entry catch drops the row.
                                mDataModel.setDtcCode(Integer.parseInt(cValue.getString("DTC CODE")));

                                mDataModelList.add(mDataModel);
                            }
                        } else if (entry.getKey().equals("VCM SW Version")) {
                            // The version is normalised with the same extractor used for index 1
                            // in loadVersionResponse.
                            String version = jchild.get("Value").toString().replaceAll("\"", "");
                            version = Version.extractVcmVersion(version);
                            mDataModel.setEcuName(entry.getKey());
                            mDataModel.setFaultDescription(version);
                            mDataModel.setDtcCode(-1);

                            mDataModelList.add(mDataModel);
                        } else if (entry.getKey().equals("FaultLog_X_NewFaults")) {
                            // not shown in the list
                        } else if (entry.getKey().equals("Snap Shot index")) {
                            // not shown in the list
                        } else {
                            String value = jchild.get("Value").toString().replaceAll("\"", "");
                            mDataModel.setEcuName(entry.getKey());
                            mDataModel.setFaultDescription(value);
                            mDataModel.setDtcCode(-1);

                            mDataModelList.add(mDataModel);
                        }
                    }

                    // Reached only after the whole entry succeeded, which keeps j in step with the
                    // entries handled.
                    j++;
                } catch (Exception e) {
                    // an entry that cannot be read is skipped without advancing the position
                }
            }
            return mDataModelList;
        } catch (Exception e) {
            // Failure to parse the response or read the asset returns null for the whole table.
            Log.e("CCDT:", "loadSnapshotTable -->" + e);
        }
        return null;
    }


    /**
     * converting the response String to faultDataModel list
     *
     * @param payload
     * @return mDataModelList
     */
    public static ArrayList<FaultDataModel> showFaultListAttribute(byte[] payload) {
        // Uses the same hex-and-map pipeline as showSnapshotList but with FaultAttribute.json and
        // FAULTATTRIBUTE; payload[0] becomes the fault set, and an empty payload or any failure
        // returns null.
        try {
            String res = "";

            res = AppUtility.ByteArraytoHexString(payload).trim().replace(" ", "");
            String para = "";
            para = FileWrite.loadJSONFromAssetCommon("FaultAttribute.json");
            Mapper mapper = new Mapper();
            res = mapper.Parser(para, "CCDT", "LI", "FAULTATTRIBUTE", res);

            return loadFaultAttributeTable(payload[0], res);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads parsed response data into
     * a fault list
     *
     * @param Response parsed response string
     * @return return Parts data model list
     */
    private static ArrayList<FaultDataModel> loadFaultAttributeTable(int faultSet, String Response) {
        // Unlike the snapshot table there is no per-entry catch, so a single unparseable entry
        // makes the whole method return null.
        ArrayList<FaultDataModel> mDataModelList = new ArrayList<>();
        String FaultTimeDays = "";
        String lastOccurDays = "";
        String sinceResetDays = "";
        String vehicleTimeDays = "";
        try {
            Gson gson = new Gson();
            JsonElement element = gson.fromJson(
                    Response, JsonElement.class);
            JsonObject json = element.getAsJsonObject();
            JsonObject jobj = json.get("Parameters").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = jobj.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                FaultDataModel mDataModel = new FaultDataModel();
                JsonObject jchild = jobj.get(entry.getKey()).getAsJsonObject();
                if (jchild.has("Unit")) {
                    // Adding formatting off "
                    String unit = jchild.get("Unit").toString();

                    String value =
                            jchild.get("Value").toString().replaceAll("\"", "");
                    String UnitConverter = "";
                    unit = unit.replaceAll("\"", "");
                    // Converts units inline. Ms values go to formatHHMMSS as a long and Days to
                    // msToCalendarDays as an int, so non-numeric values throw. Miles depend on the
                    // distance unit setting. Any other unit gives value + " " + unit, e.g. "12 V".
                    if (unit.equalsIgnoreCase("Ms")) {
                        UnitConverter = AppUtility.formatHHMMSS(Long.parseLong(value));
                    } else if (unit.equalsIgnoreCase("Days")) {
                        UnitConverter = AppUtility.msToCalendarDays(Integer.parseInt(value));
                    } else if (unit.equalsIgnoreCase("Miles")) {
                        // With the Km setting the value goes through mphTOkmph and DecimalFormat
                        // "##.##", which keeps at most two decimals and drops trailing zeros, so
                        // 16.0 prints as "16 Km"; an empty or other setting keeps the original
                        // unit.
                        String DistanceUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                        if (!DistanceUnit.isEmpty()) {
                            if (DistanceUnit.trim().equalsIgnoreCase("Km")) {
                                double kmph =AppUtility.mphTOkmph(Double.valueOf(value));
                                String kmpH=""+new DecimalFormat("##.##").format(kmph);
                                UnitConverter = kmpH + " " + "Km";
                            } else {
                                UnitConverter = value + " " + unit;
                            }
                        } else {
                            UnitConverter = value + " " + unit;
                        }
                    }
                    // some unit is not defined in JSON parse accordingly
                    else {
                        UnitConverter = value + " " + unit;
                    }
                    // Day entries wait for their ms partners as in the snapshot table, but every
                    // combined time row here is limited to LiG, LiC and LiGN2.
                    if (entry.getKey().equals("First Occurance TimeStamp(Days)")) {
                        FaultTimeDays = UnitConverter;
                    } else if (entry.getKey().equals("First Occurance Reset TimeStamp(Ms)")) {
                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") ||
                                AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mDataModel.setEcuName("First Occurrence Time");
                            mDataModel.setFaultDescription(FaultTimeDays + ":" + UnitConverter);
                            mDataModelList.add(mDataModel);
                        }
                    } else if (entry.getKey().equals("LastOccur_Days")) {
                        lastOccurDays = UnitConverter;
                    } else if (entry.getKey().equals("LastOccur_ms")) {
                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG")
                                || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mDataModel.setEcuName("Last Occurrence Time");
                            mDataModel.setFaultDescription(lastOccurDays + ":" + UnitConverter);
                            mDataModelList.add(mDataModel);
                        }
                    } else if (entry.getKey().equals("LastOccur_SinceDays")) {
                        sinceResetDays = UnitConverter;
                    } else if (entry.getKey().equals("LastOccur_Sincems")) {
                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG")
                                || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mDataModel.setEcuName("Last Occurrence Time - since Reset");
                            mDataModel.setFaultDescription(sinceResetDays + ":" + UnitConverter);
                            mDataModelList.add(mDataModel);
                        }
                    } else if (entry.getKey().equals("Vehicle_Time_Days")) {
                        vehicleTimeDays = UnitConverter;
                    } else if (entry.getKey().equals("Vehicle_Time_ms")) {
                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG")
                                || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mDataModel.setEcuName("Vehicle Time");
                            mDataModel.setFaultDescription(vehicleTimeDays + ":" + UnitConverter);
                            mDataModelList.add(mDataModel);
                        }
                    } else {
                        // These rows never call setDtcCode, so they carry the model's default code
                        // rather than the -1 used in the snapshot table.
                        mDataModel.setEcuName(entry.getKey());
                        mDataModel.setFaultDescription(UnitConverter);
                        mDataModelList.add(mDataModel);
                    }
                } else {
                    // Entries without a Unit show the raw value with quotes removed.
                    String value =
                            jchild.get("Value").toString().replaceAll("\"", "");
                    mDataModel.setEcuName(entry.getKey());
                    mDataModel.setFaultDescription(value);
                    mDataModelList.add(mDataModel);
                }
            }
            return mDataModelList;
        } catch (Exception e) {
            Log.e("CCDT:", "loadFaultAttributeTable -->" + e);
        }
        return null;
    }

    /**
     * Null input returns null. Codes at or below zero or above TotalFaultList are skipped, and
     * duplicates give duplicate rows. A code within range but missing from FaultDetails throws and
     * makes the whole result null.
     */
    public static ArrayList<FaultDataModel> updateActiveFaults(ArrayList<Integer> faults) {
        ArrayList<FaultDataModel> faultDataModels = new ArrayList<>();
        if (faults == null) {
            return null;
        }

        try {
            JSONObject data = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json");
            JSONObject faultDetailsJson = data.getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");

            for (int index = 0; index < faults.size(); index++) {
                int faultCode = faults.get(index);
                if (faultCode <= 0 || faultCode > AppConstant.TotalFaultList) {
                    continue;
                }
                FaultDataModel mDataModel = new FaultDataModel();
                // The lookup key is the decimal form of the code, so fault 7 reads FaultDetails
                // "7".
                JSONObject cValue = faultDetailsJson.getJSONObject("" + faultCode);
                JSONObject faultSeverity = cValue.getJSONObject("Fault Severity");
                if (AppConstant.CARTYPE.equals("FLA")) {
                    mDataModel.setFaultSeverity(faultSeverity.getString("FLA"));
                } else {
                    mDataModel.setFaultSeverity(faultSeverity.getString("LiG"));
                }
                mDataModel.setFaultDescription(cValue.getString("Fault Description"));
                mDataModel.setDtcCode(Integer.parseInt(cValue.getString("DTC CODE")));
                mDataModel.setEcuName(cValue.getString("ECU"));

                faultDataModels.add(mDataModel);
            }
            return faultDataModels;

        } catch (Exception e) {
            Log.e("CCDT:", "LoadActiveFaultTable -->" + e);
        }
        return null;
    }

    /**
     * Active fault response handler
     *
     * @param byteArray byte stream containing the response received
     * @return faults list
     */
    public static ArrayList<FaultDataModel> updateListAllFaults(byte[] byteArray, int request) {
        try {
            // Byte 10 is the fault set and byte 11 the fault count; as signed bytes, values above
            // 127 read as negative.
            int faultSet = byteArray[10];
            int noOffaultInSet = byteArray[11];

            ArrayList<FaultDataModel> faultDataModels = getFaultsListForAFaultSet(byteArray, faultSet, noOffaultInSet);
            // For FAULTLIST_ALL_COMMAND_ID a row is kept when its total count is non-zero; for any
            // other request, when its since-reset count is non-zero. The i-- after each removal
            // re-checks the element that moved into that slot, so counts [0, 3, 0] end as [3].
            for (int i = 0; i < faultDataModels.size(); i++) {
                if (request == AppConstant.FAULTLIST_ALL_COMMAND_ID) {
                    if (faultDataModels.get(i).getFaultCountTotal() == 0) {
                        faultDataModels.remove(i);
                        i--;
                    }
                } else {
                    if (faultDataModels.get(i).getFaultCountSinceReset() == 0) {
                        faultDataModels.remove(i);
                        i--;
                    }
                }
            }
            return faultDataModels;
        } catch (Exception e) {
            Log.e("CCDT :: ", "ListAllFaultResponse -->" + e);
        }
        return null;
    }

    /**
     * populates model array list with values by parsing the data received
     * for particular fault set
     *
     * @param byteArray  byte stream containing the response received
     * @param faultSet   number of the fault set
     * @param faultCount number of faults in the set
     * @return faultDataModel array list
     */
    private static ArrayList<FaultDataModel> getFaultsListForAFaultSet(byte[] byteArray, int faultSet, int faultCount) {
        // Counts are read first because that pass creates the models; the details pass only fills
        // models that exist. Both helpers catch their own errors, so a partial list is returned
        // rather than null.
        ArrayList<FaultDataModel> faultDataModels = new ArrayList<>();

        try {
            Log.i("Faults for set " + faultSet, Arrays.toString(byteArray));

            extractFaultCountAndSinceResetCount(byteArray, faultDataModels);
            extractOtherFaultDetails(byteArray, faultSet, faultDataModels);
        } catch (Exception e) {
            Log.e("FaultDataManager :: ", "getFaultsListForAFaultSet -->" + e);
        }
        return faultDataModels;
    }

    /**
     * sets the active flag and the fault details of each fault in the set
     *
     * @param byteArray        byte stream containing the response received
     * @param faultSet         number of the fault set
     * @param faultDataModels  fault list to fill
     */
    private static void extractOtherFaultDetails(byte[] byteArray, int faultSet, ArrayList<FaultDataModel> faultDataModels) {
        try {
            byte faultCount = byteArray[11];

            int modelPosition = 0;

            // Bytes 12 to 19 hold active bits, lowest bit first: bit 0 of byte 12 is fault 1, bit
            // 7 is fault 8, bit 0 of byte 13 is fault 9. With count 3 it sets models 0 to 2 and
            // stops. With count 0 the list is empty, so get throws and the catch skips the
            // details.
            for (int i = 12; i <= 19; i++) {
                byte value = byteArray[i];
                for (int j = 0; j < 8; j++) {
                    faultDataModels.get(modelPosition).setActiveFault((value & 1) == 1);
                    // The shift sign-extends negative bytes, but only bit 0 is read each step, so
                    // after k shifts bit 0 still holds the original bit k.
                    value = (byte) (value >> 1);
                    if (modelPosition == faultCount - 1) {
                        break;
                    } else {
                        modelPosition++;
                    }
                }
                if (modelPosition == faultCount - 1) {
                    break;
                }
            }

            // Fault ids are 30 per set and the pre-increment makes the first id (set - 1) * 30 +
            // 1, so set 2 with 3 faults reads ids 31, 32 and 33; the loop also stops once id
            // TotalFaultList is filled.
            int index = (faultSet - 1) * 30;
            JSONObject data = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json");
            JSONObject faultDetailsJson = data.getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");
            for (int i = 0; i < faultCount; i++) {
                JSONObject cValue = faultDetailsJson.getJSONObject(++index + "");
                JSONObject faultSeverity = cValue.getJSONObject("Fault Severity");
                if (AppConstant.CARTYPE.equals("FLA")) {
                    faultDataModels.get(i).setFaultSeverity(faultSeverity.getString("FLA"));
                } else {
                    faultDataModels.get(i).setFaultSeverity(faultSeverity.getString("LiG"));
                }
                faultDataModels.get(i).setFaultDescription(cValue.getString("Fault Description"));
                faultDataModels.get(i).setDtcCode(Integer.parseInt(cValue.getString("DTC CODE")));
                faultDataModels.get(i).setEcuName(cValue.getString("ECU"));
                if (index == AppConstant.TotalFaultList) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * populates model array list with values by parsing the data received
     * for particular fault set
     *
     * @param byteArray  byte stream containing the response received
     * @param faultModel fault model list
     */
    private static void extractFaultCountAndSinceResetCount(byte[] byteArray, ArrayList<FaultDataModel> faultModel) {
        try {
            byte faultCount = byteArray[11];
            FaultDataModel faultDataModel;

            // Counts begin at byte 20, eight bytes per fault: four for the total, then four for
            // since reset. Fault 1 uses bytes 20 to 27 and fault 2 uses bytes 28 to 35.
            int start = 20;
            int i = 1;
            while (i <= faultCount) {
                faultDataModel = new FaultDataModel();
                // copyOfRange pads with zeros when the range runs past the array end, and throws
                // once start passes the length; the catch then keeps the models already added.
                faultDataModel.setFaultCountTotal(AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(byteArray, start, start + 4)));
                start+=4;
                if(start != 500)
                {
                    faultDataModel.setFaultCountSinceReset(AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(byteArray, start, start + 4)));
                    start += 4;
                }

                faultModel.add(faultDataModel);
                i++;
            }
        } catch (Exception e) {
            Log.e("FaultDataManager :: ", "extractFaultCountAndSinceResetCount -->" + e);
        }
    }

    /**
     * ResponseFor and the subscribe parameters are set before sendRequestToService, so they are in
     * place when the service runs.
     */
    public static void setRequestParametersForActiveFaults(int faultRequest, Context context) {
        PrefManager.setStringDefaults("ResponseFor", "ActiveFault", context);

        RequestParams requestParams = RequestParams.getRequestParams(CCDTDiagApp.getAppContext());
        requestParams.setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "ActiveFault", faultRequest);
        AppUtility.sendRequestToService(context);
    }

    /**
     * Builds one row per entry of the parallel SnapShot_Time_Days and SnapShot_Time_Ms lists, and
     * the count comes from the days list. A missing key or a shorter ms list throws and returns
     * null, while a count of 0 returns an empty list.
     */
    public static ArrayList<FaultDataModel> updateFaultsSnapshotList(HashMap<String,
            ArrayList<Integer>> data) {
        ArrayList<FaultDataModel> faultDataModels = null;

        try {
            int snapshotCount = data.get("SnapShot_Time_Days").size();
            faultDataModels = new ArrayList<>();
            if (snapshotCount > 0) {
                String days;
                String time;
                int length = snapshotCount;
                for (int counter = 0; counter < length; counter++) {
                    FaultDataModel model = new FaultDataModel();
                    time = AppUtility.formatHHMMSS(Long.parseLong(data.get("SnapShot_Time_Ms").get(counter)
                            .toString()));
                    days = AppUtility.msToCalendarDays(Integer.parseInt(data.get("SnapShot_Time_Days")
                            .get(counter).toString()));

                    // Rows are numbered from 1 in both name and DTC code, so three snapshots give
                    // "SnapShot 1" to "SnapShot 3" with codes 1 to 3.
                    model.setEcuName("SnapShot " + (counter + 1));
                    model.setDtcCode((counter + 1));
                    model.setFaultDescription(days + ":" + time);
                    faultDataModels.add(model);
                }
                // For the two golf types an extra "Vehicle Time" row repeats the last snapshot's
                // time; with three snapshots it copies index 2 and takes DTC code 3, the same code
                // as "SnapShot 3".
                if (AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                    FaultDataModel model = new FaultDataModel();
                    time = AppUtility.formatHHMMSS
                            (Long.parseLong(data.get("SnapShot_Time_Ms").get(snapshotCount - 1).toString()));
                    days = AppUtility.msToCalendarDays(Integer.parseInt
                            (data.get("SnapShot_Time_Days").get(snapshotCount - 1).toString()));

                    model.setEcuName("Vehicle Time");
                    model.setDtcCode(length);
                    model.setFaultDescription(days + ":" + time);
                    faultDataModels.add(model);
                }

            }
        } catch (Exception e) {
            Log.e("CCDT ::", "Exception in updateFaultsSnapshotList -->" + e);
            faultDataModels = null;
        }
        return faultDataModels;
    }


    /**
     * sends the write request for the selected values
     *
     * @param DataIDValueMap this map contain the dataid and byte value that will store on write event
     */
    public static void writeSelectedValues(HashMap<String, Integer> DataIDValueMap) {

        // The two lists stay parallel, so each index pairs a data ID with its value; null values
        // are left out and the order follows the HashMap iteration.
        ArrayList<Object> selectedData = new ArrayList<>();
        ArrayList<Object> dataIds = new ArrayList<>();

        for (Iterator<Map.Entry<String, Integer>> it = DataIDValueMap.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<String, Integer> entry = it.next();
            if (entry.getValue() != null) {
                selectedData.add(entry.getValue());
                dataIds.add(entry.getKey());
            }
        }

        // An NV memory write with value 1 is always appended as the last pair, so even a map of
        // only nulls sends one pair.
        selectedData.add(Integer.valueOf(1));
        dataIds.add("VCM NV Memory Write");

        // ResponseFor is set before the service starts.
        PrefManager.setStringDefaults("ResponseFor", "WriteConfigReq", CCDTDiagApp.getAppContext());

        int sessionID = PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext());

        // The count argument is the list size, including the appended NV memory write pair.
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID,
                1, sessionID, 0, 0, selectedData.size(),
                dataIds, selectedData, new byte[0], "", "");
    }


    /**
     * Flattens "Parameters" into one string per entry in key order, and the keys are not kept.
     * Entries with a Unit become value + " " + unit, or "" when the value is empty. Null children
     * are skipped, so the list can be shorter than the entry set.
     */
    public static ArrayList<String> loadWriteConfigResponse(String data) {
        ArrayList<String> dataResponse = new ArrayList<>();
        String StringValue = "";
        try {

            Gson gson = new Gson();

            // A null string returns an empty list here; an empty string reaches the null element
            // check below, which does the same.
            if (data == null || data == "") {
                return dataResponse;
            }

            JsonElement element = gson.fromJson(
                    data, JsonElement.class);

            if (element == null || element.isJsonNull()) {
                return dataResponse;
            }

            JsonObject json = element.getAsJsonObject();

            if (json == null || json.isJsonNull()) {
                return dataResponse;
            }

            JsonElement jobjElement = json.get("Parameters");

            if (jobjElement == null || jobjElement.isJsonNull()) {
                return dataResponse;
            }

            JsonObject jobj = jobjElement.getAsJsonObject();

            if (jobj == null || jobj.isJsonNull()) {
                return dataResponse;
            }

            Set<Map.Entry<String, JsonElement>> entrySet = jobj.entrySet();

            for (Map.Entry<String, JsonElement> entry : entrySet) {

                JsonElement jchildElement = jobj.get(entry.getKey());

                // Adding formatting off "
                // jsonobject null check
                if (jchildElement == null || jchildElement.isJsonNull()) {
                    continue;
                }

                JsonObject jchild = jchildElement.getAsJsonObject();
                if (jchild.has("Unit")) {
                    String unit = "";
                    if (jchild.get("Unit").toString() != null && jchild.get("Unit").toString() != "") {
                        unit = jchild.get("Unit").toString().replaceAll("\"", "");
                    }

                    String value = "";
                    if (jchild.has("Value") && jchild.get("Value").toString() != null && jchild.get("Value").toString() != "") {
                        value =
                                jchild.get("Value").toString().replaceAll("\"", "");
                    }

                    if (value == null || value.length() <= 0) {
                        StringValue = "";
                    } else {
                        StringValue = value + " " + unit;
                    }
                } else {

                    if (jchild.has("Value") && jchild.get("Value").toString() != null && jchild.get("Value").toString() != "") {
                        String value = jchild.get("Value").toString().replaceAll("\"", "");
                        StringValue = value;
                    } else {
                        StringValue = "";
                    }
                }
                dataResponse.add(StringValue);
            }
        } catch (Exception e) {
            // Null marks a parse failure, such as a child that is not an object, as distinct from
            // the empty list returned for missing data.
            dataResponse = null;
        }

        return dataResponse;
    }
}
