/*
 * Static file helpers for the diagnostic app. They append timestamped Tx/Rx lines to logs under
 * the app's files directory, read JSON from assets, files or a document tree, unzip archives, and
 * prune logs and folders by size. Fault download is a chain driven from outside: doFaultsDownload
 * creates the output file on DTC 1, and each DTC and snapshot result is converted by
 * convertArrayOfFaultsToJsonObj and buffered by addJsonToFaultsDownloadFile in the shared static
 * arrays. Each buffer is written into the file's "FDD" object when its last entry arrives. Between
 * steps the next request starts through CCDTDiagApp while the "cancelClicked" preference equals
 * "false", and progress and completion go out as local broadcasts.
 */
package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Every member is static, so the download fields below are shared by all callers in the process.
 */
public class FileWrite {

    /**
     * doSnapshotsDownload sets SUCCESS or FAILED after the last snapshot, and doFaultsDownload
     * sets NONE when the output file could not be created.
     */
    public enum DOWNLOAD_STATE {
        NONE,
        STARTED,
        SUCCESS,
        FAILED
    }

    private static final String TAG = "FileWrite";
    /**
     * Bytes per megabyte, used by bytesToMeg and dirSize to convert between bytes and MB.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    private static final long MAX = 2500000L;


    /**
     * Appends dataToFile as one line, only while logging is enabled in preferences. A folderName
     * containing "Upgrade" goes to the upgrade folder and any other name goes to subscribe. The
     * folder is created on first use. Any exception, including one from a null folderName, is
     * printed and swallowed, so callers never see a failure.
     */
    public static void writeDiagAppLog(String dataToFile, String folderName) {
        try {
            if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                File logFile;
                // The match is case-sensitive: "UpgradeLog.txt" goes to upgrade, while
                // "upgradelog.txt" would go to subscribe.
                if (folderName.contains("Upgrade")) {
                    File myDirUpgradeLog = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/");
                    if (!myDirUpgradeLog.exists()) {
                        myDirUpgradeLog.mkdirs();
                    }
                    logFile = new File(myDirUpgradeLog, folderName);
                } else {
                    File myDirLog = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/");
                    if (!myDirLog.exists()) {
                        myDirLog.mkdirs();
                    }
                    logFile = new File(myDirLog, folderName);
                }
                MessageWrite(logFile, dataToFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by name like writeDiagAppLog but checks no preference and creates no folder. It
     * relies on the folder already existing, for example from an earlier writeDiagAppLog call;
     * otherwise MessageWrite only logs the IOException.
     */
    public static void writeBluetoothDiagAppLog(String dataToFile, String folderName) {
        File logFile;
        if (folderName.contains("Upgrade"))
            logFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/" + folderName);
        else
            logFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/" + folderName);
        MessageWrite(logFile, dataToFile);

    }

    /**
     * Formats local time as year:month:day:hour:minute:second:millis with zero-padded fields. A
     * new formatter is built on each call, so no formatter instance is shared between threads.
     * Returns "" if formatting throws.
     */
    public static String currentTimeStamp() {
        String strDate = "";
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss:SSS");
            Date now = new Date();
            strDate = sdfDate.format(now);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * Empties UpgradeLog.txt in the upgrade folder without deleting it, so later appends reuse the
     * same file. Nothing happens when the file is absent.
     */
    public static void ClearUpgradeTextFile() {
        try {
            String Path = new java.io.File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/") + "/UpgradeLog.txt";
            File file = new File(Path);
            if (file.exists()) {
                try {
                    // A FileOutputStream opened without append mode truncates the file to zero
                    // bytes; writing the empty string adds nothing.
                    FileOutputStream fOut = new FileOutputStream(Path);
                    fOut.write("".getBytes());
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends dataToFile followed by the line separator through println, using the platform
     * default charset. The FileWriter opens in append mode, so earlier content is kept. The
     * streams are closed in the try and again in finally; a second close on these writers has no
     * effect. An IOException is only logged.
     */
    public static void MessageWrite(File logFile, String dataToFile) {
        FileWriter fstream = null;
        BufferedWriter out = null;
        PrintWriter pWriter = null;
        try {
            fstream = new FileWriter(logFile, true);
            out = new BufferedWriter(fstream);
            pWriter = new PrintWriter(out);
            pWriter.println(dataToFile);
            pWriter.close();
            out.close();
            fstream.close();
        } catch (IOException e) {
            Log.e(TAG, "writeToFile()", e);
        } finally {
            try {
                if (pWriter != null) {
                    pWriter.close();
                }
                if (out != null) {
                    out.close();
                }
                if (fstream != null) {
                    fstream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Returns the asset at CARTYPE/FilePath decoded as UTF-8, or null on any IOException such as a
     * missing asset. The buffer is sized from available() and filled by one read call, so the text
     * holds whatever that single read returns.
     */
    public static String loadJSONFromAsset(Context context, String FilePath) {
        String json = null;
        try {

            // The vehicle-type constant is the asset folder, so the same FilePath resolves to a
            // different file for each vehicle type.
            InputStream is = context.getAssets().open(AppConstant.CARTYPE + "/" + FilePath);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from Asset -->" + ex);

            return null;
        }
        return json;

    }

    /**
     * Works like loadJSONFromAsset but resolves FilePath from the asset root, without the CARTYPE
     * folder, and takes the application context itself.
     */
    public static String loadJSONFromAssetCommon(String FilePath) {
        String json = null;
        try {

            InputStream is = CCDTDiagApp.getAppContext().getAssets().open(FilePath);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from Asset -->" + ex);

            return null;
        }
        return json;

    }

    //CCDT Tx/Rx data to the log file
    public static void Log(byte[] Tx, String SettingsKey, String Subkey, String data, Context context) {
        // Returns before any formatting when logging is off. An entry is the java.sql.Timestamp
        // text (yyyy-mm-dd hh:mm:ss.fffffffff), a tab, data, a tab, Tx as hex and a newline.
        // Because MessageWrite adds its own line separator, each entry ends up followed by a blank
        // line. AppUtility.SettingsKeyValue picks the target file name, which then decides upgrade
        // or subscribe routing.
        if (!PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
            return;
        } else {
            try {
                java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                String logEntry = "" + ts + "\t" + data + "\t" + AppUtility.ByteArraytoHexString(Tx) + "\n";
                writeDiagAppLog(logEntry, AppUtility.SettingsKeyValue(SettingsKey, Subkey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Bluetooth Tx/Rx data to the log file
    public static void Log(String BluetoothTx, String SettingsKey, String Subkey, String data, Context context) {
        // The payload is already text here, and the entry goes through writeBluetoothDiagAppLog,
        // which has no enable check of its own. That makes this check the only one on the
        // Bluetooth path.
        if (!PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
            return;
        } else {
            try {
                java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                String logEntry = "" + ts + "\t" + data + "\t" + BluetoothTx + "\n";
                writeBluetoothDiagAppLog(logEntry, AppUtility.SettingsKeyValue(SettingsKey, Subkey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects names ending in ".json" (case-sensitive) directly inside faultData, without
     * descending into subfolders. If the folder is missing, listFiles returns null and the loop
     * throws a NullPointerException, which is caught, so the result is an empty list.
     */
    public static ArrayList<String> GetFaultJsonFileNames() {
        File folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/faultData/");
        ArrayList<String> filenames = new ArrayList<>();
        try {
            File[] listOfFiles = folder.listFiles();
            for (File file : listOfFiles) {
                if (file.getName().endsWith(".json")) {
                    filenames.add(file.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filenames;
    }

    /**
     * Builds the "Car Detail" object written first into every download file. It takes the stored
     * serial number, the connected device name, version and VCM preferences, and a "Vehicle ESS"
     * label picked from CARTYPE, with "AC-FLA" for any type not listed. "FDD date" is the local
     * time from currentTimeStamp.
     */
    public static JsonObject addCarDetailsToFaultDetails(Context context) throws Exception {
        JsonObject jObj = new JsonObject();
        String defaultCarSerialNo = "AN12340456";
        String carSerialNo = PrefManager.getStringDefault("CarSerialNo", context);
        // An empty stored serial is replaced by the fixed default, so this property is never
        // blank.
        jObj.addProperty("Car Serial number", carSerialNo.isEmpty() ? defaultCarSerialNo : carSerialNo);
        jObj.addProperty("CCDT Serial Number", CCDTReqAndRespManager.getConnectedDeviceName());
        jObj.addProperty("VCM SW version", PrefManager.getStringDefault("VCMVersion", context));
        jObj.addProperty("CCDT SW version", PrefManager.getStringDefault("DongleVersion", context));
        jObj.addProperty("BMS SW version", PrefManager.getStringDefault("BMSVersion", context));
        jObj.addProperty("MCU SW version", PrefManager.getStringDefault("MCUVersion", context));
        jObj.addProperty("CCDT APP version", AppConstant.DiagAppVersion);
        if (AppConstant.CARTYPE.equals(AppConstant.LionGolf))
            jObj.addProperty("Vehicle ESS", "LG Gen1 Lithium");
        else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2))
            jObj.addProperty("Vehicle ESS", "LG Gen2 Lithium");
        else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco))
            jObj.addProperty("Vehicle ESS", "Vanguard Lithium");
        else
            jObj.addProperty("Vehicle ESS", "AC-FLA");


        jObj.addProperty("VCM Part number", PrefManager.getStringDefault("VcmPartNumber", context));
        jObj.addProperty("VCM Serial number", PrefManager.getStringDefault("VcmSerialNumber", context));
        jObj.addProperty("Vehicle Time", PrefManager.getStringDefault("VehicleTime", context));
        jObj.addProperty("FDD date", FileWrite.currentTimeStamp());
        return jObj;
    }

    /**
     * Buffers every "DTC n" object received so far. When the last DTC arrives, the whole array is
     * written as "Fault Data".
     */
    public static JsonArray faultsListDownloaded = new JsonArray();
    /**
     * Buffers every "Log Index n" object. When the last snapshot arrives, the whole array is
     * written as "Fault Log".
     */
    public static JsonArray snapshotListDownloaded = new JsonArray();
    /**
     * The output file of the current download. doFaultsDownload sets it when dtcId is 1, and
     * deleteFaultsFile deletes the file it points to.
     */
    public static File currentFaultDataDownloadFile;
    /**
     * Read by callers to learn how the last download ended; doSnapshotsDownload and
     * doFaultsDownload set it.
     */
    public static DOWNLOAD_STATE downloadStatus = DOWNLOAD_STATE.NONE;

    /**
     * Parses the file, puts jsonArray under jsonName inside the top-level "FDD" object, and
     * rewrites the whole file pretty-printed. JsonObject.add replaces any earlier member with the
     * same name. Returns true once that rewrite completes, even if the later reformat for "Fault
     * Log" fails. A missing file, a non-object root or a missing "FDD" member throws inside the
     * try, and the result stays false.
     */
    public static boolean addJsonArrToFaultDownload(File faultDataDownloadFile, String jsonName, JsonArray jsonArray) {
        boolean isAdded = false;
        try {

            JsonObject body;
            try (FileReader reader = new FileReader(faultDataDownloadFile)) {
                // The cast assumes the root is a JSON object; any other root raises a
                // ClassCastException, which the outer catch handles.
                body = (JsonObject) new JsonParser().parse(reader);
            }
            JsonObject diagApp = body.getAsJsonObject("FDD");
            diagApp.add(jsonName, jsonArray);

            // Opening with append false overwrites the file, so the whole document is replaced
            // rather than extended.
            FileWriter fileWriter = new FileWriter(faultDataDownloadFile, false);
            JsonWriter jsonWriter = new JsonWriter(fileWriter);
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            gson.toJson(body, jsonWriter);
            jsonWriter.close();
            isAdded = true;

            // After the final "Fault Log" write, the file is read back, re-indented with tabs by
            // formattedString and written again. Only whitespace is added outside quoted strings,
            // so the content stays the same JSON, now with extra line breaks.
            if (jsonName.equals("Fault Log")) {
                String formattedStr = FileWrite.formattedString(readFromFile(faultDataDownloadFile));
                // The PrintWriter truncates the file before the FileWriter below writes the
                // reformatted text.
                PrintWriter pw = new PrintWriter(faultDataDownloadFile);
                pw.print("");
                pw.close();

                FileWriter fw = new FileWriter(faultDataDownloadFile);
                fw.append(formattedStr);
                fw.flush();
                fw.close();
                Log.i("formattedStr", formattedStr);
            }
        } catch (Exception e) {
            Log.e("addJsonToDownload", e.getMessage());
        }
        return isAdded;
    }

    /**
     * Creates or overwrites the file at WriteUtility.FaultFileLocation with compact {"FDD":{"Car
     * Detail":{...}}}. Returns null if the location lookup throws. If a later step throws, such as
     * building car details or writing, the File is still returned, possibly empty or partly
     * written.
     */
    public static File createFaultsDownloadFile() {
        File faultDataDownloadFile = null;

        try {
            faultDataDownloadFile = WriteUtility.FaultFileLocation(CCDTDiagApp.getAppContext());

            FileWriter fw = new FileWriter(faultDataDownloadFile, false);
            JsonWriter jsonWriter = new JsonWriter(fw);
            JsonElement jsonElement = new JsonObject();
            JsonObject parent = new JsonObject();
            parent.add("Car Detail", FileWrite.addCarDetailsToFaultDetails(CCDTDiagApp.getAppContext()));
            jsonElement.getAsJsonObject().add("FDD", parent);
            Gson gson = new Gson();
            gson.toJson(jsonElement, jsonWriter);
            jsonWriter.close();
        } catch (Exception e) {
            Log.e("addJsonToDownload", e.getMessage());
        }
        return faultDataDownloadFile;
    }

    /**
     * Wraps the models as {dataType: {...}}. When dataType contains "Log", each model whose DTC
     * code is not -1 is keyed by that code under "New Faults" if active, or "Pre Existing Faults"
     * otherwise, with ECU, description and severity. Every other model becomes a flat
     * ECU-name-to-description property, so a repeated ECU name keeps only the last description.
     * Example: "DTC 5" with one model (ECU "X", description "Y") gives {"DTC 5":{"X":"Y"}}. An
     * empty list gives {dataType:{}}.
     */
    public static JsonObject convertArrayOfFaultsToJsonObj(ArrayList<FaultDataModel> arrayList, String dataType) throws JSONException {
        JsonObject updated = new JsonObject();
        JsonObject newFaultsObj = new JsonObject();
        JsonObject newFaultsParentObj = new JsonObject();
        JsonObject preExistingFaultsObj = new JsonObject();
        JsonObject newFaultObj = new JsonObject();
        JsonObject preExistingFaultObj = new JsonObject();
        for (int i = 0; i < arrayList.size(); i++) {

            // A "DTC n" dataType never contains "Log", so fault-list results always take the flat
            // branch below.
            if (arrayList.get(i).getDtcCode() != -1
                    && dataType.contains("Log")) {
                if (arrayList.get(i).isActiveFault()) {
                    newFaultObj = new JsonObject();
                    newFaultObj.addProperty("ECU", arrayList.get(i).getEcuName());
                    newFaultObj.addProperty("Fault description", arrayList.get(i).getFaultDescription());
                    newFaultObj.addProperty("Severity Level", arrayList.get(i).getFaultSeverity());
                    newFaultsObj.add("" + arrayList.get(i).getDtcCode(), newFaultObj);
                    // Re-adding the same child object each time only replaces the member with
                    // itself. The key appears once a fault of that kind exists, and a repeated DTC
                    // code overwrites its earlier entry.
                    newFaultsParentObj.add("New Faults", newFaultsObj);
                } else {
                    preExistingFaultObj = new JsonObject();
                    preExistingFaultObj.addProperty("ECU", arrayList.get(i).getEcuName());
                    preExistingFaultObj.addProperty("Fault description", arrayList.get(i).getFaultDescription());
                    preExistingFaultObj.addProperty("Severity Level", arrayList.get(i).getFaultSeverity());
                    preExistingFaultsObj.add("" + arrayList.get(i).getDtcCode(), preExistingFaultObj);
                    newFaultsParentObj.add("Pre Existing Faults", preExistingFaultsObj);
                }
            } else {
                newFaultsParentObj.addProperty(arrayList.get(i).getEcuName(), arrayList.get(i).getFaultDescription());
            }
        }
        updated.add(dataType, newFaultsParentObj);
        return updated;
    }

    /**
     * Handles one step of the DTC chain, where dtcId is the number of the DTC just read. The
     * result is stored as "DTC dtcId", and unless cancelled the next request starts. After DTC
     * TotalFaultList that is snapshot index 1; otherwise it is the attribute request for dtcId +
     * 1. Example: dtcId 3 becomes 4, "DTC 3" is stored, and request 4 is started.
     */
    public static void doFaultsDownload(int dtcId, ArrayList<FaultDataModel> faultDataModelArrayList) {
        try {
            if (dtcId == 1) {
                currentFaultDataDownloadFile = createFaultsDownloadFile();
            }
            // From here dtcId holds the next id, so dtcId - 1 below is the DTC being stored.
            dtcId++;
            if (currentFaultDataDownloadFile != null) {
                JsonObject jsonObject = convertArrayOfFaultsToJsonObj(faultDataModelArrayList, "DTC " + (dtcId - 1));

                addJsonToFaultsDownloadFile(jsonObject, dtcId - 1);
                // Only the exact text "false" lets the chain continue. Any other value stops it
                // without a completion broadcast.
                if (PrefManager.getStringDefault("cancelClicked", CCDTDiagApp.getAppContext()).equals("false")) {
                    if (dtcId - 1 == AppConstant.TotalFaultList) {
                        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_SNAPSHOT_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot Log Request");
                    } else {
                        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, dtcId, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault List Attribute Request");
                    }
                }
            } else {
                // No output file exists, so the download is reported as not done and the state is
                // reset to NONE.
                FileWrite.downloadStatus = DOWNLOAD_STATE.NONE;
                Intent downloadIntent = new Intent("FAULT_DOWNLOAD_COMMAND_ID");
                downloadIntent.putExtra("isDownloaded", false);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(downloadIntent);
            }
        } catch (Exception e) {
            Log.e("doFaultsDownload", e.getMessage());
        }
    }

    /**
     * Routes json by its serialized text: text containing "DTC " goes to the fault buffer, and
     * text containing "Log Index " goes to the snapshot buffer. Progress is dtcId for faults and
     * dtcId + TotalFaultList for snapshots, so one counter covers both phases. A failed final
     * write resets progress to 0, and an exception sets missedId and progress -1. The broadcast is
     * always sent, even for null json, which carries no progress extra. Returns true only when a
     * final write succeeded.
     */
    public static boolean addJsonToFaultsDownloadFile(JsonObject json, int dtcId) {
        Intent downloadProgressIntent = new Intent("FAULT_DOWNLOAD_PROGRESS_COMMAND_ID");
        boolean isDownloaded = false;
        try {
            if (json != null) {
                if (json.toString().contains("DTC ")) {
                    faultsListDownloaded.add(json);
                    downloadProgressIntent.putExtra("progressVal", dtcId);

                    // This is a substring test on the whole serialized object, so any object whose
                    // text contains "DTC 136", in a key or a value, counts as the last fault.
                    boolean isLastFault = json.toString().contains("DTC 136");
                    // The && short-circuits, so the file is written only for the last entry;
                    // earlier entries just accumulate.
                    boolean currentDownloadStatus = isLastFault
                            && FileWrite.addJsonArrToFaultDownload(currentFaultDataDownloadFile, "Fault Data", faultsListDownloaded);
                    isDownloaded = currentDownloadStatus;
                    if (isLastFault && !currentDownloadStatus) {
                        downloadProgressIntent.putExtra("progressVal", 0);
                    }
                } else if (json.toString().contains("Log Index ")) {
                    snapshotListDownloaded.add(json);
                    downloadProgressIntent.putExtra("progressVal", dtcId + AppConstant.TotalFaultList);
                    boolean isLastSnapshot = json.toString().contains("Log Index 16");
                    boolean currentDownloadStatus = isLastSnapshot
                            && FileWrite.addJsonArrToFaultDownload(currentFaultDataDownloadFile, "Fault Log", snapshotListDownloaded);
                    isDownloaded = currentDownloadStatus;
                    if (isLastSnapshot && !currentDownloadStatus) {
                        downloadProgressIntent.putExtra("progressVal", 0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            downloadProgressIntent.putExtra("missedId", dtcId);
            downloadProgressIntent.putExtra("progressVal", -1);
        }
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(downloadProgressIntent);
        return isDownloaded;
    }

    /**
     * Deletes the current output file if one is set. The static field keeps pointing at the
     * deleted path, and the buffered arrays are not touched.
     */
    public static void deleteFaultsFile() {
        if (FileWrite.currentFaultDataDownloadFile != null) {
            if (FileWrite.currentFaultDataDownloadFile.delete()) {
                Log.i("", "Deleted successfully as user cancelled the fault data download ");
            }
        }
    }

    /**
     * Handles one step of the snapshot chain by storing "Log Index snapshotNo". After index
     * TotalSnapshotList it sets downloadStatus from the final write result and broadcasts it.
     * Otherwise it requests the next index unless cancelled. The reported result is true only if
     * addJsonToFaultsDownloadFile wrote the file at that same index, since the write waits for
     * "Log Index 16".
     */
    public static void doSnapshotsDownload(int snapshotNo, ArrayList<FaultDataModel> faultDataModelArrayList) throws JSONException {
        JsonObject jsonObj = convertArrayOfFaultsToJsonObj(faultDataModelArrayList, "Log Index " + snapshotNo);
        boolean currentDownloadStatus = addJsonToFaultsDownloadFile(jsonObj, snapshotNo);
        snapshotNo++;
        if (snapshotNo - 1 == AppConstant.TotalSnapshotList) {
            if (currentDownloadStatus) {
                downloadStatus = DOWNLOAD_STATE.SUCCESS;
            } else {
                downloadStatus = DOWNLOAD_STATE.FAILED;
            }
            Intent downloadIntent = new Intent("FAULT_DOWNLOAD_COMMAND_ID");
            downloadIntent.putExtra("isDownloaded", currentDownloadStatus);
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(downloadIntent);
        } else {
            if (PrefManager.getStringDefault("cancelClicked", CCDTDiagApp.getAppContext()).equals("false")) {
                CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_SNAPSHOT_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, snapshotNo, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot Log Request");
            }
        }
    }

    /**
     * Returns the full contents of filesDir/bin/download/FilePath, or null if that file does not
     * exist. One read call fills the array. On an IOException the array is still returned, holding
     * whatever was read before the error, with zeros after it.
     */
    public static byte[] BintoBytes(String FilePath) {
        String downloadFolder = "/bin/download/";
        String Path = downloadFolder + FilePath;
        File file = null;
        byte[] byt = null;
        FileInputStream is = null;
        if (new File(CCDTDiagApp.getAppContext().getFilesDir(), Path).exists()) {
            try {
                file = new File(CCDTDiagApp.getAppContext().getFilesDir(), Path);
                byt = new byte[(int) file.length()];
                is = new FileInputStream(file);
                is.read(byt);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byt;
    }

    /**
     * Deletes each direct child of filesDir/dir. File.delete fails on a non-empty directory, so
     * only empty subfolders are removed. Nothing happens when dir is not a directory.
     */
    public static void clearFilesFromFolder(String dir) {
        File fileDir = new File(CCDTDiagApp.getAppContext().getFilesDir(), dir);
        if (fileDir.isDirectory()) {
            String[] children = fileDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(fileDir, children[i]).delete();
            }
        }
    }

    /**
     * Deletes one file or empty folder under filesDir; a false result or an exception is ignored.
     */
    public static void clearFile(String fileName) {
        try {
            File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), fileName);
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only for the read-write MEDIA_MOUNTED state; a read-only mount gives false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Extracts each entry of the bundled Download.zip asset into filesDir/bin/download,
     * overwriting existing files. Paths are flattened, so "a/b.bin" and "c/b.bin" both become
     * b.bin and the later entry wins. The first failing entry ends the loop with the error logged;
     * files written before it stay.
     */
    public static void unzipDownloadsFromAssets(Context context) {
        String ZIP_NAME = "Download.zip";
        String unzipDirPath = "/bin/download/";
        try {
            InputStream stream = null;
            // Open zip file for reading.
            stream = context.getAssets().open(ZIP_NAME);

            if (stream != null) {
                // Create a ZipInputStream to read the zip file.
                ZipInputStream zis = new ZipInputStream(stream);

                // Catch any exception
                try {
                    // Create a zip entry to read files from the package.
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        // Keeps only the text after the last '/'. Example: "Download/x.bin" gives
                        // "x.bin", while a directory entry "Download/" gives "", so its File is
                        // the download folder itself.
                        String filename = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
                        // Create a new file descriptor
                        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), unzipDirPath + filename);

                        // If the entry is a directory, make the directory.
                        if (ze.isDirectory()) {
                            file.mkdirs();
                        } else {
                            // Otherwise, read the file.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                //Transfer bytes from the ZIP file to the output file
                                org.apache.commons.io.IOUtils.copy(zis, fileOutputStream);
                            }
                        }
                        zis.closeEntry();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unzip exception", e);
                } finally {
                    zis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unzip exception", e);
        }

    }

    /**
     * Extracts the zip at filesDir/<ZIP_NAME> into unzipDirPath and returns the name of the last
     * entry, or "" for an empty zip. Entry subpaths are kept, but their parent folders are not
     * created here.
     */
    public static String unzipAndReturnFileName(String unzipDirPath, String ZIP_NAME) throws Exception {

        // Creates the target folder so top-level entries can be written. Its canonical path plus a
        // trailing separator is the prefix every entry must stay under.
        createDirectoryIfNotExists(unzipDirPath);
        String targetDirPath = new File(CCDTDiagApp.getAppContext().getFilesDir(), unzipDirPath).getCanonicalPath() + File.separator;
        File zipFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), ZIP_NAME);
        // A missing zip throws FileNotFoundException to the caller; this method propagates errors
        // instead of logging them.
        FileInputStream inputStream = new FileInputStream(zipFile);
        String filename = "";

        // Create a ZipInputStream to read the zip file. It is closed however the loop ends.
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Create a new file descriptor
                File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), unzipDirPath + filename);
                // Canonical resolution collapses "..", so an entry like "../x" resolves outside
                // the folder and stops the whole extraction, leaving earlier entries written. The
                // trailing separator stops a sibling such as "download2" from passing the
                // "download" prefix test.
                if (!file.getCanonicalPath().startsWith(targetDirPath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                }

                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    //Transfer bytes from the ZIP file to the output file
                    org.apache.commons.io.IOUtils.copy(zis, fileOutputStream);
                }

                zis.closeEntry();
            }
        }
        // Returns the full name of the last entry, including any subpath.
        return filename;
    }

    /**
     * mkdirs also creates missing parent folders; its result is ignored.
     */
    public static void createDirectoryIfNotExists(String dir) {

        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), dir);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Deletes each entry directly inside the upgrade and subscribe folders. If the upgrade folder
     * is missing, list returns null and the first loop throws. The exception is caught, so the
     * subscribe folder is then left untouched.
     */
    public static void clearALlLogFiles() {
        try {
            String[] children = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/").list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/" + children[i]);
                if (file.exists()) {
                    file.delete();
                }
            }

            String[] children2 = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/").list();
            for (int i = 0; i < children2.length; i++) {
                File file2 = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/" + children2[i]);
                if (file2.exists()) {
                    file2.delete();
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Acts only on files named DiagAppLog.txt or UpgradeLog.txt, when their size in MB reaches
     * Log_File_Size_In_MB. Example: 5,242,880 bytes is 5.0 MB. The file is then backed up and
     * deleted, so the next append starts a new one.
     */
    public static void checkFileSizeToModifyStorage(File file, String backupFileType) {
        if (file.exists() &&
                (file.getName().equals("DiagAppLog.txt") || file.getName().equals("UpgradeLog.txt"))) {
            double fileSize = FileWrite.bytesToMeg(file.length());
            if (fileSize >= AppConstant.Log_File_Size_In_MB) {
                doBackUPAndDelete(file, backupFileType);
            }
        }
    }

    /**
     * Copies src to its name up to the first dot + "_backup" + backupFileType in the same folder,
     * overwriting any earlier backup, then deletes src. backupFileType is appended as given.
     * Example: "DiagAppLog.txt" with ".txt" gives "DiagAppLog_backup.txt". A name without a dot
     * makes substring throw, and that exception is not caught here.
     */
    public static void doBackUPAndDelete(File src, String backupFileType) {


        if (src.exists()) {
            try {
                String fileNameWithoutExt = src.getName().substring(0, src.getName().indexOf("."));
                //use FileInputStream to read file
                InputStream in = new FileInputStream(src);

                //use FileOutputStream to write file
                OutputStream out = new FileOutputStream(src.getParent() + "/" + fileNameWithoutExt
                        + "_backup" + backupFileType);

                // Copies in 1 KiB chunks; read returns -1 at end of file, which ends the loop.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // src is deleted only after both streams closed without an IOException, so the
                // backup is complete before the original goes.
                src.delete();
                Log.v(TAG, "Copy file successful.");

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "Copy file failed. Source file missing.");
        }
    }

    //convert bytes to MB
    public static double bytesToMeg(long bytes) {
        // Example: 1,572,864 bytes / 1,048,576 gives 1.5.
        return ((double) bytes / MEGABYTE);
    }

    /**
     * Checks only folders named log, snapshots, faultData or download. When one's total size in MB
     * reaches Log_Folder_Size_In_MB, it deletes a single file chosen by getLastModifiedFile. One
     * file per call means the folder can stay over the limit until later calls. Errors are
     * printed.
     */
    public static void checkFolderSizeToModifyStorage(File dir) {
        try {
            if (dir.getName().equals("log")
                    || dir.getName().equals("snapshots")
                    || dir.getName().equals("faultData")
                    || dir.getName().equals("download")) {
                if (FileWrite.dirSize(dir) >= AppConstant.Log_Folder_Size_In_MB) {
                    if (dir.listFiles() != null) {
                        File toDeleteFile = getLastModifiedFile(dir.listFiles());
                        toDeleteFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the file with the smallest lastModified time, the oldest one, or null for an empty
     * array. The times are sorted ascending, so index 0 holds the minimum. Then the last file in
     * array order with that time is picked. Example: times [30, 10, 20] sort to [10, 20, 30], and
     * the second file is returned.
     */
    public static File getLastModifiedFile(File[] listFiles) {
        File lastModifiedFile = null;
        if (listFiles.length > 0) {
            long lastModifiedTimes[] = new long[listFiles.length];
            for (int i = 0; i < listFiles.length; i++) {
                lastModifiedTimes[i] = listFiles[i].lastModified();
            }

            int i, j;

            long n = lastModifiedTimes.length;
            for (i = 0; i < n; i++) {
                j = i;
                for (; j < n; j++) {
                    // Each pass swaps smaller values into position i, so after pass i that
                    // position holds the i-th smallest time.
                    if (lastModifiedTimes[i] > lastModifiedTimes[j]) {
                        long temp = lastModifiedTimes[i];
                        lastModifiedTimes[i] = lastModifiedTimes[j];
                        lastModifiedTimes[j] = temp;
                    }
                }
            }

            for (int i1 = 0; i1 < listFiles.length; i1++) {
                if (listFiles[i1].lastModified() == lastModifiedTimes[0]) {
                    lastModifiedFile = listFiles[i1];
                }
            }
            Log.i("last modified", lastModifiedTimes[0] + "," + lastModifiedFile.getName());
        }
        return lastModifiedFile;
    }

    /**
     * Returns the total size in MB of all files below dir, and 0 when dir does not exist.
     * Subfolder results come back in MB and are multiplied back to bytes; the long cast drops any
     * fractional byte. Example: a 524,288-byte file plus a 1.0 MB subfolder gives 1,572,864 bytes,
     * returned as 1.5.
     */
    public static double dirSize(File dir) {

        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Recursive call if it's a directory; convert its size in MB back to bytes
                    if (fileList[i].isDirectory()) {
                        result += (long) (dirSize(fileList[i]) * MEGABYTE);
                    } else {
                        // Sum the file size in bytes
                        result += fileList[i].length();
                    }
                }
            }
            return bytesToMeg(result); // return the size in MB
        }
        return 0;
    }


    /**
     * Reads the file named FilePath at the top level of the document tree at sdCardUri. findFile
     * matches display names and does not search subfolders. If no match exists, file is null; the
     * resulting NullPointerException is printed by the general catch and null is returned. An
     * IOException also gives null. The single read fills a buffer sized from available().
     */
    public static String loadJSONFromExtMemory(String FilePath, Uri sdCardUri) {
        String json = null;
        try {
            DocumentFile sdcard = DocumentFile.fromTreeUri(CCDTDiagApp.getAppContext(), sdCardUri);
            DocumentFile file = sdcard.findFile(FilePath);
            InputStream is = CCDTDiagApp.getAppContext().getContentResolver().openInputStream(file.getUri());
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from External Memory -->" + ex);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Reads a plain File the same way: one read into a buffer sized from available(), decoded as
     * UTF-8, or null on an IOException.
     */
    public static String loadJSONFromExtMemory(File file) {
        String json = null;
        try {
            FileInputStream is = new FileInputStream(file.getPath());
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from External Memory -->" + ex);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }


    /**
     * Re-indents JSON text character by character. Quoted strings are copied unchanged, so a
     * brace, bracket or comma inside a value stays where it is. Example: "{a,b}" becomes
     * "\n{\n\ta,\n\tb\n}".
     */
    public static String formattedString(String unformattedJsonString) {
        StringBuilder s = new StringBuilder();
        String indent = "";
        boolean inString = false;
        boolean escaped = false;

        for (int charCnt = 0; charCnt < unformattedJsonString.length(); charCnt++) {
            char letter = unformattedJsonString.charAt(charCnt);
            if (inString) {
                // Only a quote that no backslash escapes ends the string.
                inString = escaped || letter != '"';
                // A backslash escapes only the next character. For the sequence \\" the second
                // backslash clears escaped, so the quote closes the string.
                escaped = !escaped && letter == '\\';
                s.append(letter);
                continue;
            }
            switch (letter) {
                case '"':
                    inString = true;
                    s.append(letter);
                    break;
                case '{':
                case '[':
                    // Each opener starts on its own line at the current depth. The next line is
                    // indented one tab deeper.
                    s.append("\n" + indent + letter + "\n");
                    indent += "\t";
                    s.append(indent);
                    break;
                case '}':
                case ']':
                    // replaceFirst drops one tab. At depth zero indent stays "", so an unmatched
                    // closer does not throw.
                    indent = indent.replaceFirst("\t", "");
                    s.append("\n" + indent + letter);
                    break;
                case ',':
                    // Whitespace already in the input is copied unchanged by the default case. The
                    // extra newline and indent are added on top of it.
                    s.append(letter + "\n" + indent);
                    break;

                default:
                    s.append(letter);
                    break;
            }
        }
        return s.toString();
    }


    /**
     * Returns the file contents with each line prefixed by "\n". The result starts with a newline,
     * has no trailing one, and uses the platform default charset. A missing or unreadable file is
     * logged and gives "".
     */
    public static String readFromFile(File faultDataDownloadFile) {
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(faultDataDownloadFile);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append("\n").append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }
}
