/*
 * Static helpers behind the car configuration screens: they read JSON text from the app's assets,
 * turn JSONObject and JSONArray trees into nested HashMap and List values, and pick the
 * configuration block that matches AppConstant.CARTYPE. Spinner choices pass through
 * onItemSelectedFromSpinner, which turns each display label into the integer stored in a caller's
 * preference map, using timeoutDataWriteInterpretation, SOCSpinnerValue and isUtilityVehicle along
 * the way. selectSpinnerItemByValue, readDRL and applyUnitsOnLoadConfig go the other way, from
 * stored values back to spinner positions and display text. Speed fields are checked as the user
 * types by deleting the last typed character when it breaks a limit.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteUtility {

    /**
     * Performance profile labels that getPPFValue compares against and relabels for the
     * LiUtil7000Wh car type.
     */
    public static final String Economy = "Economy";
    public static final String Sport = "Sport";
    public static final String Normal = "Normal";
    /**
     * Reverse speed limits in miles per hour; maxRevSpeedValidation converts them to km/h itself
     * when the distance unit is Km.
     */
    private static final double MAX_REVERSE_SPEED_MAX_LIMIT = 7.6;
    /**
     * Kilometre limits shown only in the error toast of maxRevSpeedValidation; the range check
     * itself uses the converted mile limits.
     */
    private static final double MAX_REVERSE_SPEED_MAX_LIMIT_IN_KM = 12.2;
    private static final double MAX_REVERSE_SPEED_MIN_LIMIT = 0.1;
    private static final double MAX_REVERSE_SPEED_MIN_LIMIT_IN_KM = 0.2;

    public  static HashMap<String,String> editTextItems = new HashMap<>();
    public static HashMap<String,Integer> spinnerItems = new HashMap<>();
    /**
     * Of the shared maps, only this one's keys are read here: when Car Time Zone is reset to its
     * placeholder, every key holding Zone or DST is removed from the caller's map.
     */
    public static HashMap<String,Integer> spinnerValues = new HashMap<>();
    public static HashMap<String,String> timerItems = new HashMap<>();
    public static HashMap<String,Object> savedValMap = new HashMap<>();

    /**
     * Gives year, month and day digits, a dash, then the 24-hour hour and the minute, so two calls
     * within the same minute return the same text.
     */
    public static String getCurrentTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        return dateFormat.format(new Date());
    }

    /**
     * Reads an asset from the folder named by the current AppConstant.CARTYPE, so the same file
     * name gives different content per car type. Returns null when the asset can't be opened or
     * read.
     */
    private static String loadJSONFromAsset(String inFile) {
        String json = null;
        try {
            InputStream is = CCDTDiagApp.getAppContext().getAssets().open(AppConstant.CARTYPE+"/"+inFile);

            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            json = new String(buffer, "UTF-8");

            is.close();


        } catch (IOException ex) {

            Log.e("CCDT Error-->", "load json from Asset -->"+ex);
        }
        return json;
    }

    /**
     * Same as loadJSONFromAsset but with a caller-supplied context and a path taken as given, with
     * no car-type folder in front.
     */
    public static String loadJSONFromAssetCommon(Context context, String inFile) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(inFile);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            json = new String(buffer, "UTF-8");

            is.close();


        } catch (IOException ex) {

            Log.e("CCDT Error-->", "load json from Asset -->"+ex);
        }
        return json;
    }

    /**
     * Any failure, including null text from loadJSONFromAsset, is logged, and the empty JSONObject
     * created first is returned, so callers never get null.
     */
    public static JSONObject ReadJSONObject(String json_filename){
        JSONObject obj = new JSONObject();
        try {
            String jsondata = loadJSONFromAsset(json_filename);

            obj = new JSONObject(jsondata);
        } catch (Exception e) {
            Log.e("CCDT :: ", "Exception --->" + e);
        }
        return obj;
    }

    /**
     * Replaces the text between each open marker and the next close marker. The two flags choose
     * whether the markers themselves are replaced too. For example, "a[x]b[y]" with "[" and "]",
     * both flags false and "Z" gives "a[Z]b[y]" after the first pass and "a[Z]b[Z]" after the
     * second. The loop stops when no open marker is left or an open marker has no close after it.
     */
    public static String replaceBetweenWithoutRegex(String original, String open, String close,
                                                    boolean includeFirstIdentifiers, boolean includeLastIdentifiers, String replacement) {
//Find first possible start index
        int start = original.indexOf(open);
        while (start != -1) {
//Closing identifier is searched from the position right after the start index
            int end = original.indexOf(close, start + 1);
            if (end == -1)
                break;
            // Rebuilds the string in three pieces: the text up to the marker (or up to its end),
            // the replacement, and the rest from the close marker (or from just after it).
            original = (includeFirstIdentifiers ? original.substring(0, start) : original.substring(0, start +
                    open.length())) +
                    replacement +
                    original.substring(end + (includeLastIdentifiers ? close.length() : 0));
//Next search skips past the inserted replacement
            start = original.indexOf(open, start + replacement.length() + close.length() + 1);
        }
        return original;
    }

    /**
     * Like ReadJSONObject but reads the asset through loadJSONFromAssetCommon, with no car-type
     * folder; on error it returns an empty JSONObject.
     */
    public static JSONObject ReadJSONcarSWObject(Context context,String json_filename){
        JSONObject obj = new JSONObject();
        try {
            String jsondata = loadJSONFromAssetCommon(context,json_filename);

            obj = new JSONObject(jsondata);

        } catch (Exception e) {
            Log.e("CCDT :: ", "Exception --->" + e);
        }
        return obj;
    }

    /**
     * Builds the fault-data file path from the stored car serial and getCurrentTimeStamp, under
     * the app's files directory. Only the File object is made here; no file or folder is created.
     */
    public static File FaultFileLocation(Context context) {
        String carSerialNumber = PrefManager.getStringDefault("CarSerialNo", context);
        // When no serial is stored, a fixed serial string is used so that the file name always has
        // a serial part.
        if (carSerialNumber == null) {
            carSerialNumber = "AN12340456";
        }

        String timeStamp = carSerialNumber + "_" + getCurrentTimeStamp();

        return new File(CCDTDiagApp.getAppContext().getFilesDir(), "/faultData//" + timeStamp + ".json");
    }


    /**
     * Parses the config JSON. Each top-level key names a car-type block of setting name to value,
     * and only the block matching AppConstant.CARTYPE is kept: CCDT-LiG for LionGolf, CCDT-LiGN2
     * for LionGolfN2, CCDT-FLA for FLAGolf and CCDT-Vanguard for Tabasco. That block is filtered
     * through assignToWriteConfig. If no block matches, the empty map is returned.
     */
    public static HashMap<String, Object> readAllConfigSpinnerValuesPositionToMap(String jsonData){
        HashMap<String, Object> configDetails = new HashMap<>();
        HashMap<String, Object> configMap = null;
        try {
             configMap = jsonToMap(new JSONObject(jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (Map.Entry<String, Object> e :configMap.entrySet()) {
            String key = e.getKey();
            // toMap builds nested objects as HashMap, so each block can be cast here; the cast is
            // unchecked, and values stay whatever JSON types they were.
            HashMap<String, String> sramValueMap = (HashMap<String, String>) e.getValue();
            if(key.equals("CCDT-LiG")) {
                if(!AppConstant.CARTYPE.equals(AppConstant.LionGolf)){
                    continue;
                }
                configDetails = assignToWriteConfig(sramValueMap);
                break;
            }
            else if(key.equals("CCDT-LiGN2")) {
                if(!AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)){
                    continue;
                }
                configDetails = assignToWriteConfig(sramValueMap);
                break;
            }
            else if(key.equals("CCDT-FLA")) {
                if(!AppConstant.CARTYPE.equals(AppConstant.FLAGolf)){
                    continue;
                }
                configDetails = assignToWriteConfig(sramValueMap);
                break;
            }else {
                // Keys other than the four known block names are skipped, and so is the Vanguard
                // block unless the car type is Tabasco.
                if(!key.equals("CCDT-Vanguard")){
                    continue;
                }
                if(AppConstant.CARTYPE.equals(AppConstant.Tabasco)){
                    configDetails = assignToWriteConfig(sramValueMap);
                    break;
                }
            }
        }
        return configDetails;
    }

    /**
     * JSONObject.NULL is the org.json sentinel for a JSON null; it gives an empty map instead of
     * being walked by toMap.
     */
    public static HashMap<String,Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }


    /**
     * Copies only a fixed list of writable setting names from the block, each under the same key;
     * any name that is missing or maps to null is left out, and names not in the list are dropped.
     */
    public static HashMap<String,Object> assignToWriteConfig(HashMap<String, String> configJson){
        HashMap<String, Object> readConfigPosition = new HashMap<>();
        if (configJson.get("Maximum Speed") != null) {
            readConfigPosition.put("Maximum Speed", configJson.get("Maximum Speed"));
        }

        if (configJson.get("Maximum_Reverse_Speed") != null) {
            readConfigPosition.put("Maximum_Reverse_Speed", configJson.get("Maximum_Reverse_Speed"));
        }

        if (configJson.get("Pedal Up") != null) {
            readConfigPosition.put("Pedal Up", configJson.get("Pedal Up"));
        }

        if (configJson.get("Wheel RPM to MPH") != null) {
            readConfigPosition.put("Wheel RPM to MPH", configJson.get("Wheel RPM to MPH"));
        }

        if (configJson.get("Performance Profile") != null) {
            readConfigPosition.put("Performance Profile", configJson.get("Performance Profile"));
        }
        if (configJson.get("DC-DC Converter") != null) {
            readConfigPosition.put("DC-DC Converter", configJson.get("DC-DC Converter"));
        }
        if (configJson.get("Horn") != null) {
            readConfigPosition.put("Horn", configJson.get("Horn"));
        }
        if (configJson.get("Head lights") != null) {
            readConfigPosition.put("Head lights", configJson.get("Head lights"));
        }
        if (configJson.get("Turn Signals") != null) {
            readConfigPosition.put("Turn Signals", configJson.get("Turn Signals"));
        }
        if (configJson.get("Hazard Switch") != null) {
            readConfigPosition.put("Hazard Switch", configJson.get("Hazard Switch"));
        }
        if (configJson.get("Brake Lights") != null) {
            readConfigPosition.put("Brake Lights", configJson.get("Brake Lights"));
        }
        if (configJson.get("Logo Light") != null) {
            readConfigPosition.put("Logo Light", configJson.get("Logo Light"));
        }
        if (configJson.get("DRL") != null) {
            readConfigPosition.put("DRL", configJson.get("DRL"));
        }
        if (configJson.get("Body Builder Relay") != null) {
            readConfigPosition.put("Body Builder Relay", configJson.get("Body Builder Relay"));
        }
        if (configJson.get("Visage Control") != null) {
            readConfigPosition.put("Visage Control", configJson.get("Visage Control"));
        }

        if (configJson.get("Start Of Charge Beep Count") != null) {
            readConfigPosition.put("Start Of Charge Beep Count", configJson.get("Start Of Charge Beep Count"));
        }
        if (configJson.get("SOC Display") != null) {
            readConfigPosition.put("SOC Display", configJson.get("SOC Display"));
        }

        if (configJson.get("Car Time Zone") != null) {
            readConfigPosition.put("Car Time Zone", configJson.get("Car Time Zone"));
        }
        if (configJson.get("OffPeak Charging mode") != null) {
            readConfigPosition.put("OffPeak Charging mode", configJson.get("OffPeak Charging mode"));
        }
        if (configJson.get("OffPeak Charging Start Time") != null) {
            readConfigPosition.put("OffPeak Charging Start Time", configJson.get("OffPeak Charging Start Time"));
        }
        if (configJson.get("OffPeak Charging End Time") != null) {
            readConfigPosition.put("OffPeak Charging End Time", configJson.get("OffPeak Charging End Time"));
        }

        if (configJson.get("Timeout: Key In Run") != null) {
            readConfigPosition.put("Timeout: Key In Run", configJson.get("Timeout: Key In Run"));
        }

        if (configJson.get("Timeout: Key in Accessory") != null) {
            readConfigPosition.put("Timeout: Key in Accessory", configJson.get("Timeout: Key in Accessory"));
        }

        if (configJson.get("Timeout: Key off lighting") != null) {
            readConfigPosition.put("Timeout: Key off lighting", configJson.get("Timeout: Key off lighting"));
        }

        if (configJson.get("SOC charge Limit") != null) {
            readConfigPosition.put("SOC charge Limit", configJson.get("SOC charge Limit"));
        }
        if (configJson.get("BSI Setting") != null) {
            readConfigPosition.put("BSI Setting", configJson.get("BSI Setting"));
        }

        return readConfigPosition;
    }

    /**
     * Recursively converts a JSONObject: nested objects become HashMaps and arrays become Lists
     * through toList. Numbers, strings, booleans and JSONObject.NULL are stored as org.json
     * returned them.
     */
    public static HashMap<String,Object> toMap(JSONObject object) throws JSONException {
        HashMap<String,Object> map = new HashMap<String, Object>();
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Array counterpart of toMap; element order is kept, and each nested array or object is
     * converted the same way.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


    /**
     * Turns a spinner choice into the value stored under its parameter name in prefMap. The
     * parameter is the spinner's tag, or defaultItemName when defaults are applied without a
     * spinner. Position 0 is the placeholder entry and means no selection. Any exception, such as
     * an unparsable number, is printed and leaves prefMap as it was after the last completed put.
     */
    public static void onItemSelectedFromSpinner(AdapterView<?> parent, int pos, Spinner spinner, HashMap<String,Integer> prefMap,
                                                 boolean isDefaultsRequired, String  defaultItemName, String defaultDataStr){
        try{
            String parameter;
            String selectedItem;
            // With defaults, the item comes from defaultDataStr, but pos still gates every case
            // below, so callers must pass a non-zero pos for a value to be stored.
            if(isDefaultsRequired) {
                selectedItem = defaultDataStr;
                parameter = defaultItemName;
            }else{
                parameter = parent.getTag().toString();
                if(pos!=0){
                    selectedItem=(String) parent.getItemAtPosition(pos);
                }else{
                    selectedItem="";
                }
            }

            // No selection removes the parameter; time zone keys are cleared in their own case
            if (pos == 0 && !parameter.equals("Car Time Zone")) {
                prefMap.remove(parameter);
                return;
            }

            switch (parameter) {
                case "Wheel RPM to MPH":
                    if (pos != 0) {
                        String num = "";
                        if(isUtilityVehicle()) {
                            // Utility vehicles read from 5 entries further into the defaults list,
                            // so position 2 reads entry 7 instead of entry 2.
                            num = String.valueOf(AppUtility.getDefaultsArrList(parameter, CCDTDiagApp.getAppContext()).get(pos + 5));
                        }else{
                            num = String.valueOf(AppUtility.getDefaultsArrList(parameter, CCDTDiagApp.getAppContext()).get(pos));
                        }
                        // The part between square brackets of the chosen entry is the number
                        // passed to AppUtility.StringIntoMultipleFactorHundred, and its integer
                        // result is stored.
                        String multipliedValue = StringUtils.substringBetween(num,"[","]");

                        int multiplyWithHundred = AppUtility.StringIntoMultipleFactorHundred(multipliedValue);

                        prefMap.put(parameter, multiplyWithHundred);
                    }
                    break;

                case "Timeout: Key In Run":
                case "Timeout: Key in Accessory":
                case "Timeout: Key off lighting":

                    if(pos!=0){
                        // The label is turned into milliseconds, so "1:30 min" stores 90000. A
                        // label not in timeoutDataWriteInterpretation gives an empty string,
                        // parseInt throws, and nothing is stored.
                        String timeoutDuration = timeoutDataWriteInterpretation(selectedItem);
                        prefMap.put(parameter,Integer.parseInt(timeoutDuration));
                    }
                    break;

                case "BSI Setting":
                case "Hazard Switch":
                case "Brake Lights":
                case "Body Builder Relay":
                case "Horn":
                case "Head lights":
                case "Windshield Washer":
                case "Windshield Wiper":
                case "Audio Amplifier":
                case "Visage Control":
                case "Turn Signals":
                case "Logo Light":
                case "DC-DC Converter":
                    // These on/off settings store 1 only for the exact label "Enable"; every other
                    // label stores 0.
                    if(pos!=0) {
                        if (selectedItem.equals("Enable")) {
                            prefMap.put(parameter, 1);
                        } else {
                            prefMap.put(parameter, 0);
                        }
                    }
                    break;

                case "SOC charge Limit":
                    if(pos!=0) {
                        // The " %" suffix is removed before parsing, so "80 %" stores 80.
                        prefMap.put(parameter,Integer.parseInt((selectedItem.replace(" %", ""))));
                    }
                    break;

                case "SOC Display":
                    if(pos!=0){
                        // SOCSpinnerValue returns -1 for labels it doesn't know, and those are not
                        // stored.
                        int value = SOCSpinnerValue(selectedItem);
                        if(value!=-1) {
                            prefMap.put(parameter, value);
                        }
                    }
                    break;

                case "Trans Axle Ratio":
                    if(pos!=0) {
                        // The ratio is stored as a whole number times one hundred, so "14.85"
                        // stores 1485; any other label stores nothing.
                        if (selectedItem.equals("14.85")) {
                            prefMap.put(parameter, 1485);
                        } else if (selectedItem.equals("12.35")) {
                            prefMap.put(parameter, 1235);
                        }
                    }
                    break;

                case "DRL":
                    if(pos!=0){
                        // With defaults there is no spinner, so the default item is used.
                        String drl = isDefaultsRequired ? defaultDataStr : spinner.getSelectedItem().toString();
                        // One DRL choice writes two keys: DRL is the on/off flag and DRL Mode is 1
                        // for key on and 0 for vehicle moving. "Disable" writes only DRL, so any
                        // earlier DRL Mode entry stays in the map.
                        switch (drl){
                            case "Enabled - Key on":
                                prefMap.put("DRL Mode", 1);
                                prefMap.put("DRL", 1);
                                break;
                            case "Enabled - Vehicle moving":
                                prefMap.put("DRL Mode", 0);
                                prefMap.put("DRL", 1);
                                break;
                            case "Disable":
                                prefMap.put("DRL", 0);
                                break;
                        }
                    }
                    break;
                case "Accelerator Pedal Sensor":
                    if(pos!=0){
                        if(selectedItem.equals("APPS")){
                            prefMap.put(parameter,1);
                        }else{
                            prefMap.put(parameter,0);
                        }
                    }
                    break;
                // Maps "Speed-MPH" to 1 and "Speed-KPH" to 2; any other label, known or not,
                // stores 0.
                case "Motion Mode":
                    if(pos!=0){
                        switch (selectedItem){
                            case "Speed-MPH":
                                prefMap.put(parameter,1);
                                break;
                            case "Speed-KPH":
                                prefMap.put(parameter,2);
                                break;
                            default:
                                prefMap.put(parameter,0);
                        }
                    }
                    break;
                case "Car Time Zone":
                    if(pos!=0) {
                        String zone = isDefaultsRequired ? defaultDataStr : spinner.getSelectedItem().toString();
                        // A zone expands into several keys: each key that DST.ZoneDetails returns,
                        // except those containing "IANA Zone", is stored with its integer value
                        // from DST.getZoneIntValue.
                        JSONObject jsonObject = DST.ZoneDetails(zone);
                        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            if (!key.contains("IANA Zone")) {
                                prefMap.put(key, DST.getZoneIntValue(zone, key));
                            }
                        }
                    }else{
                        // Placeholder for the time zone clears every zone and DST key named in
                        // spinnerValues, since one zone choice filled several keys.
                        for (Map.Entry<String, Integer> entry : spinnerValues.entrySet()) {
                            String key = entry.getKey();

                            if(key.contains("Zone") || key.contains("DST")){
                                prefMap.remove(key);
                            }
                        }
                    }
                    break;
                default:
                    if (pos != 0) {
                        // The stored value is the list index without the placeholder, so position
                        // 3 stores 2. With defaults, it is the index of defaultDataStr in the
                        // defaults list, less the placeholder, and pos - 1 is kept if that string
                        // is not found.
                        int position = pos - 1;
                        // For example, with a defaults list of placeholder, "A", "B" and
                        // defaultDataStr "B", the match at i = 2 stores 1.
                        if(isDefaultsRequired){
                            ArrayList<Object> selectedSpinnerDefaults = AppUtility.getDefaultsArrList(parameter,CCDTDiagApp.getAppContext());
                            for(int i =0; i< selectedSpinnerDefaults.size(); i++){
                                if(selectedSpinnerDefaults.get(i).toString().equals(defaultDataStr)){
                                    position = i - 1;
                                    break;
                                }
                            }
                        }
                        prefMap.put(parameter, position);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like loadJSONFromAssetCommon, but the stream is closed before decoding and any IOException
     * is printed before null is returned.
     */
    public static String getJsonFromAssets(Context context, String fileName) {
        String jsonString;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            jsonString = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return jsonString;
    }

    /**
     * Builds a map from register number to data name from CCDT_SubscribeData.json, read at CCDT,
     * DataID, subscribedata. If two names share a register, the one iterated later replaces the
     * earlier. On any error the entries collected so far are returned, possibly none.
     */
    public static HashMap<Integer, String> getSubscribeParams(){
        HashMap<Integer,String> regVal_al = new HashMap<>();
        try{
            JSONObject obj = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json"));
            JSONObject objectCCDT_Config = obj.getJSONObject("CCDT");
            JSONObject dataID = objectCCDT_Config.getJSONObject("DataID");
            JSONObject SubscribedCmd = dataID.getJSONObject("subscribedata");

            Iterator<String> keys = SubscribedCmd.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                JSONObject register = SubscribedCmd.getJSONObject(key);
                regVal_al.put(register.getInt("Register"), key);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e){
            Log.e("CCDT", "Exception -->"+e);
        }
        return regVal_al;
    }


    /**
     * Uses toString on each element, so a null element throws NullPointerException.
     */
    public static String[] convertArrayListToStringArray(ArrayList<Object> arrayList) {
        String stringArray[] = new String[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            stringArray[i] = arrayList.get(i).toString();
        }
        return stringArray;
    }

    /**
     * Maps a spinner's display name to its short stored key, for example "Pedal Up" to "PedalUp".
     * Names not listed, such as "Horn" or "DRL", are returned unchanged.
     */
    public static String getAssignedSpinnerKey(String selectedSpinner){
        String key;
        switch (selectedSpinner)
        {
            case "DC-DC Converter":
                key = "DCDCConverter";
                break;
            case "Visage Control":
                key = "VisageControl";
                break;
            case "Accelerator Pedal Sensor":
                key = "AccPedalSensor";
                break;
            case "Performance Profile":
                key = "PerformanceProfile";
                break;
            case "DRL Mode":
                key = "ActiveDRL";
                break;
            case "Head lights":
                key = "Headlights";
                break;
            case "Turn Signals":
                key = "TurnSignals";
                break;
            case "Logo Light":
                key = "LogoLight";
                break;
            case "Brake Lights":
                key = "BrakeLights";
                break;
            case "Body Builder Relay":
                key = "BodyBuilderRelay";
                break;
            case "Pedal Up":
                key = "PedalUp";
                break;
            case "Hazard Switch":
                key = "HazardSwitch";
                break;
            case "Wheel RPM to MPH":
                key = "RPHMPH";
                break;
            case "BSI Setting":
                key = "Bsi";
                break;
            case "SOC Display":
                key = "ActiveMode";
                break;
            case "SOC charge Limit":
                key = "UserSoc";
                break;
            case "Start Of Charge Beep Count":
                key = "ChargeBeepCount";
                break;
            case "OffPeak Charging mode":
                key = "ChargingMode";
                break;
            case "Timeout: Key In Run":
                key = "TimeoutKIR";
                break;
            case "Timeout: Key in Accessory":
                key = "TimeoutKIA";
                break;
            case "Timeout: Key off lighting":
                key = "TimeoutKOL";
                break;
            case "Trans Axle Ratio":
                key = "TransAxleRatio";
                break;
            default:
                key = selectedSpinner;
                break;
        }
        return key;
    }

    /**
     * Looks up the stored VehicleType in the lifted-model list for the current car type; only
     * Consumer_Briggs, LionGolfN2 and FLAGolf have such lists, and every other car type gives
     * false.
     */
    public static boolean isLiftedVehicle(){
        String vehicleType = PrefManager.getStringDefault("VehicleType",CCDTDiagApp.getAppContext());
        if(AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
            return AppConstant.liftedVanguardConsumerVT.contains(vehicleType);
        }
        else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
            return AppConstant.liftedLGGen2VT.contains(vehicleType);
        }
        else if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)){
            return AppConstant.liftedFLAVT.contains(vehicleType);
        }
        else{
            return false;
        }
    }

    /**
     * Checks the stored VehicleType against four codes, whatever the car type;
     * onItemSelectedFromSpinner uses it to offset the Wheel RPM to MPH list.
     */
    public static boolean isUtilityVehicle(){
        String vehicleType = PrefManager.getStringDefault("VehicleType",CCDTDiagApp.getAppContext());
        List<String> utilityVehicle = new ArrayList<>(Arrays.asList("EL","EM","ET","EX"));
        return utilityVehicle.contains(vehicleType);
    }

    /**
     * Converts a timeout label to milliseconds as text, so "1:15 h" is 75 × 60000 = 4500000. An
     * unknown label gives an empty string, which onItemSelectedFromSpinner's parseInt rejects.
     */
    public static String timeoutDataWriteInterpretation(String selectedItem){
        String timeoutDuration="";
        switch (selectedItem){
            case "15s":
                timeoutDuration = "15000";
                break;
            case "30s":
                timeoutDuration = "30000";
                break;
            case "45s":
                timeoutDuration = "45000";
                break;
            case "1:00 min":
                timeoutDuration = "60000";
                break;
            case "1:15 min":
                timeoutDuration =  "75000";
                break;
            case "1:30 min":
                timeoutDuration = "90000";
                break;
            case "1:45 min":
                timeoutDuration = "105000";
                break;
            case "2:00 min":
                timeoutDuration = "120000";
                break;
            case "5 min":
                timeoutDuration = "300000";
                break;
            case "10 min":
                timeoutDuration = "600000";
                break;
            case "15 min":
                timeoutDuration = "900000";
                break;
            case "20 min":
                timeoutDuration = "1200000";
                break;
            case "25 min":
                timeoutDuration = "1500000";
                break;
            case "30 min":
                timeoutDuration =  "1800000";
                break;
            case "45 min":
                timeoutDuration = "2700000";
                break;
            case "1:00 h":
                timeoutDuration = "3600000";
                break;
            case "1:15 h":
                timeoutDuration = "4500000";
                break;
            case "1:30 h":
                timeoutDuration = "5400000";
                break;
            case "1:45 h":
                timeoutDuration = "6300000";
                break;
            case "2:00 h":
                timeoutDuration = "7200000";
                break;
        }
        return timeoutDuration;
    }

    /**
     * Returns 0 for no display at key on, 10 for ten-percent steps, and -1 for any other label so
     * that the caller can skip it.
     */
    public static int SOCSpinnerValue(String selectedItem){
        int value = -1;
        if(selectedItem.equals("No SOC Display in Key On")){
            value = 0;
        }else if(selectedItem.equals("10% Increments")){
            value = 10;
        }
        return value;
    }

    /**
     * Returns the value's text, or an empty string when the key is absent; a key mapped to null
     * makes requireNonNull throw, which is caught and also gives an empty string.
     */
    public static String fetchValFromPrefMap(HashMap<String,Object> prefMap, String key){
        String value = "";
        try{
            if(prefMap.containsKey(key)){
                value = Objects.requireNonNull(prefMap.get(key)).toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Converts a stored speed string for display in the user's distance unit. The result is a bare
     * number without unit text when converted, but may keep spaces when only the unit text is
     * removed.
     */
    public static String applyUnitsOnLoadConfig(String data) {

        String distanceunit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
        String MphUnit = "MPH";
        String KphUnit = "KMPH";

        // KMPH is tested first because "KMPH" also contains "MPH", so the MPH branch would strip
        // only part of it.
        if (data.contains(KphUnit) ) {
            if (distanceunit.equalsIgnoreCase("Mph") || distanceunit.equalsIgnoreCase("Miles")) {
                // After the unit text is removed, everything from the first whitespace on is
                // dropped, so "20 KMPH" parses as 20. The "##.#" format keeps at most one decimal
                // and no trailing ".0".
                Double kphTomph = AppUtility.kmphTOmph(Double.parseDouble(data.replaceAll(KphUnit, "").replaceAll("\\s.*", "")));
                DecimalFormat f = new DecimalFormat("##.#");
                data = ""+f.format(kphTomph);

            }else{
                data = data.replaceAll(KphUnit,"");

            }
        } else if (distanceunit.equalsIgnoreCase("Km")) {
            Double mphTokph = AppUtility.mphTOkmph(Double.parseDouble(data.replaceAll(MphUnit, "").replaceAll("\\s.*", "")));
            DecimalFormat f = new DecimalFormat("##.#");
            data = ""+f.format(mphTokph);
        } else{
            data = data.replaceAll(MphUnit,"");
        }
        return data;
    }

    /**
     * Checks a forward speed entry against CAR_MAX_SPEED from car-specific preferences; the
     * minimum appears only in the toast text and is not checked. If CAR_MAX_SPEED is not stored,
     * the limit is -1, so every non-negative entry is rejected.
     */
    public static void maxSpeedValidation(String charsEntered, EditText editText){
        String MAX_FWD_SPEED_MIN_LIMIT = PrefManager.getCarSpecificSharedPreManager().getString("CAR_MIN_SPEED", "-1");
        String MAX_FWD_SPEED_MAX_LIMIT = PrefManager.getCarSpecificSharedPreManager().getString("CAR_MAX_SPEED", "-1");
        try {
            // A trailing dot is padded so that "12." is checked as 12.0 while the user is still
            // typing.
            if(charsEntered.endsWith(".")){
                charsEntered = charsEntered + "0";
            }

            // Only whole numbers or numbers with one decimal digit, with an optional sign, are
            // checked; other text is left as it is.
            if(charsEntered.length() > 0 && charsEntered.matches("^[-+]?\\d+(\\.\\d)?$")) {
                if(Double.parseDouble(charsEntered) > Double.parseDouble(MAX_FWD_SPEED_MAX_LIMIT)){
                    AppUtility.showToastAtCenter(R.string.maxForwardSpeedAlertMsg1, MAX_FWD_SPEED_MIN_LIMIT + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + MAX_FWD_SPEED_MAX_LIMIT + " )", Toast.LENGTH_SHORT, Gravity.CENTER);
                    // Sending a delete key event through the field's input connection removes the
                    // character that pushed the value over the limit.
                    InputConnection inputConnection = new BaseInputConnection(editText, true);
                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        } catch (Exception e) {
            AppUtility.showToastAtCenter(R.string.maxForwardSpeedAlertMsg1, (MAX_FWD_SPEED_MIN_LIMIT + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + MAX_FWD_SPEED_MAX_LIMIT + " )"), Toast.LENGTH_SHORT, Gravity.CENTER);
            editText.getText().clear();
        }
    }

    /**
     * Checks a reverse speed entry against both a lower and an upper limit in the user's distance
     * unit. An empty field is left alone.
     */
    public static void maxRevSpeedValidation(EditText editText){
        try {
            String charsEntered = editText.getText().toString().trim();
            double maxReverseSpeedMaxLimit;
            double maxReverseSpeedMinLimit ;

            if(charsEntered.isEmpty()){
                return;
            }

            if(charsEntered.endsWith(".")){
                charsEntered = charsEntered + "0";
            }

            if(charsEntered.matches("^[-+]?\\d+(\\.\\d)?$")) {
                double maxLimitFromString = Double.parseDouble(charsEntered);

                if (PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit().equalsIgnoreCase("Km")) {
                    maxReverseSpeedMinLimit = AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MIN_LIMIT);
                    maxReverseSpeedMaxLimit = AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MAX_LIMIT);
                } else {
                    maxReverseSpeedMinLimit  = MAX_REVERSE_SPEED_MIN_LIMIT;
                    maxReverseSpeedMaxLimit =MAX_REVERSE_SPEED_MAX_LIMIT;
                }

                // Both limits are rounded half up to one decimal, which matches the one decimal
                // digit the regex allows in the entry.
                maxReverseSpeedMinLimit = new BigDecimal(maxReverseSpeedMinLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();
                maxReverseSpeedMaxLimit = new BigDecimal(maxReverseSpeedMaxLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();

                // An entry outside the range shows the limits and deletes the last typed
                // character, the same way as maxSpeedValidation.
                if(maxLimitFromString > maxReverseSpeedMaxLimit || maxLimitFromString < maxReverseSpeedMinLimit){
                    AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, maxReverseSpeedMinLimit + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + maxReverseSpeedMaxLimit + " )", Toast.LENGTH_SHORT, Gravity.CENTER);
                    InputConnection inputConnection = new BaseInputConnection(editText, true);
                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }

        } catch (Exception e) {
            // This fallback message uses the fixed kilometre constants, not the converted limits
            // used for the range check above.
            if(PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit().equalsIgnoreCase("Km")){
                AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, MAX_REVERSE_SPEED_MIN_LIMIT_IN_KM + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + MAX_REVERSE_SPEED_MAX_LIMIT_IN_KM + " )", Toast.LENGTH_SHORT, Gravity.CENTER);
            } else{
                AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, MAX_REVERSE_SPEED_MIN_LIMIT + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + MAX_REVERSE_SPEED_MAX_LIMIT + " )", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            editText.getText().clear();
        }
    }

    /**
     * Returns the adapter index whose item equals the stored value, or 0, the placeholder, when
     * the key is missing, nothing matches or an error occurs. The spinner's selection is not
     * changed here; the caller applies the index.
     */
    public static int selectSpinnerItemByValue(Spinner spinner, HashMap<String, Object> prefMap, String key) {
        int index = 0;
        try {
            String value = fetchValFromPrefMap(prefMap, key);
            if(!value.isEmpty()){
                ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
                spinner.getTag().toString();
                // A Key off lighting value stored with a decimal is cut at the dot and given an
                // "s", so "15.0" is looked up as the label "15s".
                if (key.equals("Timeout: Key off lighting") && value.contains(".")) {
                    value = value.substring(0, value.indexOf(".")) + "s";
                }
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (Objects.requireNonNull(adapter.getItem(i)).equals(value)) {
                        index = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Rebuilds the single DRL spinner label from the separate DRL and DRL Mode labels, the reverse
     * of the DRL case in onItemSelectedFromSpinner; any mode label other than "Enabled - Vehicle
     * moving" gives "Enabled - Key on".
     */
    public static String readDRL(String drlSatus, String drlMode){
        if(drlSatus.equals("Disable")){
            return "Disable";
        }else{
            if(drlMode.equals("Enabled - Vehicle moving")){
                return "Enabled - Vehicle moving";
            }else{
                return "Enabled - Key on";
            }
        }
    }


    /**
     * For LiUtil7000Wh the labels are shifted up one step: Economy shows as Normal, Normal as Fast
     * and Sport as Fast Plus. Each input matches one case only, so Normal is not shifted twice.
     * For other car types, and for unknown labels, the input is returned unchanged.
     */
    public static String getPPFValue(String selectedSpinnerItem) {
        String ppfValue = selectedSpinnerItem;
        if(AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)){
            switch (ppfValue) {
                case Economy:
                    ppfValue = Normal;
                    break;
                case Normal:
                    ppfValue = "Fast";
                    break;
                case Sport:
                    ppfValue = "Fast Plus";
                    break;
            }
        }
        return ppfValue;
    }

    /**
     * For LiUtil7000Wh, returns a new list of the placeholder followed by the three relabelled
     * profiles, matching getPPFValue; otherwise the caller's list is returned as is.
     */
    public static ArrayList<Object> setPPFValue(ArrayList<Object> selectedSpinnerValues) {
        if(AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)){
            selectedSpinnerValues = new ArrayList<>();
            selectedSpinnerValues.add("  --  ");
            selectedSpinnerValues.add("Normal");
            selectedSpinnerValues.add("Fast");
            selectedSpinnerValues.add("Fast Plus");
        }
        return selectedSpinnerValues;
    }

}
