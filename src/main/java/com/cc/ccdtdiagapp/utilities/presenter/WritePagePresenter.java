/*
 * Drives a vehicle configuration page: it reads parameters from the car through a service request,
 * turns the reply into rows for the View, and writes back the values the user edited.
 * getDataFromJson must run first, because it parses the WriteConfig.json items that
 * updateWriteConfigData walks. registerIntent then registers the broadcast receiver and asks for
 * the values, and the "WriteGeneralId" broadcast brings the reply list back into
 * updateWriteConfigData. writeSelectedValues turns edits gathered in WriteUtility's static maps
 * into title-to-integer pairs, while saveAllConfigData and loadAllConfigData keep displayed values
 * in the car-specific SharedPreferences and feed them back as edits. The static isLoadBtnCLicked
 * flag is set only by loadAllConfigData and is cleared by the receiver, writeSelectedValues and
 * saveAllConfigData.
 */
package com.cc.ccdtdiagapp.utilities.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.model.WriteJsonItem;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WritePagePresenter {
    /**
     * Gets the progress and list callbacks; updateWriteConfigData shows the progress bar before it
     * builds rows and hands the finished list to updateRecyclerView.
     */
    View view;
    /**
     * Cast to SubHome in several places to toggle left scrolling, so any other Activity type
     * throws ClassCastException at those casts.
     */
    Activity activity;
    /**
     * Implemented by the page that shows the rows; hideProgressBar is called here only when
     * building the rows fails.
     */
    public interface View {
        void showProgressBar();

        void hideProgressBar();

        void updateRecyclerView(List<WritePageItem> items);
    }
    /**
     * Parameter definitions parsed from WriteConfig.json by getDataFromJson; null until then, and
     * updateWriteConfigData fails at Objects.requireNonNull if it runs first.
     */
    List<WriteJsonItem> items ;

    /**
     * Rows last built by updateWriteConfigData, in the order of the matching config items;
     * saveAllConfigData and loadAllConfigData read them, so both need a build to have happened
     * first.
     */
    List<WritePageItem> writePageItems;
    /**
     * Last reply list from the "WriteGeneralId" broadcast, empty until the first one arrives;
     * loadAllConfigData checks its size to choose between redrawing with values and rebuilding in
     * request mode.
     */
    ArrayList<String> retVal = new ArrayList<>();
    /**
     * Pending write keyed by row title, filled by writeSelectedValues and sent as one batch;
     * loadAllConfigData and a sent write clear it.
     */
    HashMap<String, Integer> writeConfigParam = new HashMap<>();
    /**
     * Static, so every presenter instance shares it; it stays true from a loadAllConfigData call
     * until the next broadcast, write or save resets it.
     */
    public static boolean isLoadBtnCLicked = false;
    public WritePagePresenter(View view, Activity activity){
        this.activity = activity;
        this.view = view;
    }

    /**
     * Handles the three local broadcast actions registered in registerIntent; every broadcast
     * first clears the load flag.
     */
    private final BroadcastReceiver mWriteConfigMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            isLoadBtnCLicked = false;
            assert action != null;
            switch (action) {
                case "WriteGeneralId":
                    // A list that arrives replaces the held one, and loadAllConfigData reuses it
                    // to redraw after a load.
                    ArrayList<String> responseBytes = intent.getStringArrayListExtra("responseBytes");
                    // Without a list no rows are rebuilt, and only left scrolling is restored.
                    if (responseBytes != null) {
                        retVal = responseBytes;
                        updateWriteConfigData(context, true, retVal);
                    }else {
                        ((SubHome) activity).leftScrollEnable();
                    }
                    break;

                case "ConfigUpdatedResponse":
                    // The "updatedRes" extra reports whether the car accepted the write; a missing
                    // extra counts as failure.
                    if (intent.getBooleanExtra("updatedRes", false)) {
                        AppUtility.showToastAtCenter(R.string.car_config_update_success, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        AppUtility.showToastAtCenter(R.string.car_config_update_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    break;
                case "ResponseFailure":
                    // Left scrolling comes back after a failed request only when SubHome reports
                    // that its buttons are not clickable.
                    if (!((SubHome) activity).checkForClickableOfButtons()){
                        ((SubHome) activity).leftScrollEnable();
                    }
                    break;
            }
        }
    };

    /**
     * Clears the four static WriteUtility edit maps so edits left from an earlier visit are not
     * written, registers the receiver, and only then sends the read request, so the receiver is in
     * place before the reply is requested.
     */
    public void registerIntent(Context context){

        WriteUtility.editTextItems.clear();
        WriteUtility.spinnerItems.clear();
        WriteUtility.timerItems.clear();
        WriteUtility.spinnerValues.clear();
        IntentFilter filter = new IntentFilter();
        filter.addAction("WriteGeneralId");
        filter.addAction("ConfigUpdatedResponse");
        filter.addAction("ResponseFailure");
        // Registered on the application context's manager; unRegisterIntent uses the same one, so
        // the pair matches whatever Context the caller passes.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mWriteConfigMessageReceiver, filter);

        sendReadRequest(context);
    }
    /**
     * Counterpart of registerIntent; it also hides the soft keyboard for the given activity.
     */
    public void unRegisterIntent(Activity activity){
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mWriteConfigMessageReceiver);
        CCDTDiagApp.hideKeyboard(activity);
    }
    public void sendReadRequest(Context context){
        // The action name "WriteGeneralId" is also the receiver case that gets the reply and the
        // key under which updateWriteConfigData stores the parameter ID list.
        RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"WriteGeneralId",0);
        AppUtility.sendRequestToService(context);
    }

    WriteJsonItem writeItem = new WriteJsonItem();
    /**
     * Parses the parameter definitions and precomputes two option lists through
     * AppUtility.setDefaultsArrList, which updateWriteConfigData later reads back by parameter
     * name as spinner choices. It also clears the saved-value map that loadAllConfigData fills.
     */
    public void getDataFromJson(Context context) {
        WriteUtility.savedValMap.clear();
        ArrayList<Object> defaultArrList = new ArrayList<>();
        String json_response = WriteUtility.getJsonFromAssets(context, "WriteConfig.json");
        Type listType = new TypeToken<List<WriteJsonItem>>() {
        }.getType();
        items = new Gson().fromJson(json_response, listType);
        // Only the first "Wheel RPM to MPH" item is handled; the break ends the search after it.
        for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {
            String param = items.get(i).getParamName();
            if (param.equals("Wheel RPM to MPH")) {
                // Get the "Update values" array
                JsonArray updateValues = items.get(i).getUpdateValues();
                // Loop through the "Update values" array to find the entry for the current vehicle type
                for (int j = 0; j < updateValues.size(); j++) {
                    JsonObject updateValueObj = updateValues.get(j).getAsJsonObject();
                    String vehicleType = updateValueObj.get("VehicleType").getAsString();
                    // Every update-value entry whose VehicleType matches the current car type adds
                    // its values, so two matching entries would append both lists in order.
                    if (vehicleType.equals(AppConstant.CARTYPE)) {
                        // Lifted and non-lifted vehicles take different value arrays from the same
                        // entry.
                        if (WriteUtility.isLiftedVehicle()){
                            // Get the "Lifted" array
                            JsonArray liftedArray = updateValueObj.getAsJsonArray("Lifted");
                            for (int k = 0; k < liftedArray.size(); k++) {
                                defaultArrList.add(liftedArray.get(k));
                            }
                        }else {
                            // Get the "NonLifted" array
                            JsonArray liftedArray = updateValueObj.getAsJsonArray("NonLifted");
                            for (int k = 0; k < liftedArray.size(); k++) {
                                defaultArrList.add(liftedArray.get(k));
                            }
                        }
                    }
                }
                // Stored even when no entry matched, in which case the list is empty.
                AppUtility.setDefaultsArrList(param,defaultArrList,CCDTDiagApp.getAppContext());
                break;
            }
        }
        // The Performance Profile list: the placeholder, then register 50's enum labels in
        // register order, so that position - 1 is the value written.
        JsonObject profiles = new Gson().fromJson(WriteUtility.getJsonFromAssets(context, "CCDT_SubscribeData.json"), JsonObject.class)
                .getAsJsonObject("CCDT").getAsJsonObject("DataID").getAsJsonObject("subscribedata")
                .getAsJsonObject("Performance Profile").getAsJsonObject("Enum");
        ArrayList<Object> profileList = new ArrayList<>();
        profileList.add("  --  ");
        // Keys are looked up as "0", "1" and so on up to size - 1, so the Enum object needs
        // consecutive numeric keys from zero; a gap yields null and throws at getAsString.
        for (int i = 0; i < profiles.size(); i++) {
            profileList.add(profiles.get(String.valueOf(i)).getAsString());
        }
        AppUtility.setDefaultsArrList("Performance Profile", profileList, CCDTDiagApp.getAppContext());
    }
    /**
     * Builds one row per config item whose VehicleType list contains the current car type, in one
     * of two modes. With hasResponse false it only collects the IDs to read and stores them for
     * the request. With hasResponse true it fills each row's shown value from retVal, walking it
     * with k in the same order the IDs were collected, so both passes must see the same items and
     * car type.
     */
    public void updateWriteConfigData(Context context, boolean hasResponse, ArrayList<String> retVal) {
        view.showProgressBar();
        try {
            String distanceUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
            // k is the position in retVal; it advances once per shown row, twice for DRL, and ends
            // on the two trailing values. Example: rows A (register 10), DRL (register 20) and B
            // (register 30) give IDs 10, 20, 334, 30, 106, 107; a reply v0 to v5 shows A as v0,
            // DRL from v1 and v2, B as v3, and v4 and v5 are read after the loop.
            int k = 0;
            ArrayList<String> parameter_id = new ArrayList<>();
            writePageItems = new ArrayList<>();
            for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {
                // Items with no VehicleType list are never shown, and no ID is requested for them.
                if ((items.get(i).getVehicleType() != null) && (items.get(i).getVehicleType().size() > 0)) {
                    boolean isForCarType = false;
                    for (int i1 = 0; i1 < items.get(i).getVehicleType().size(); i1++) {
                        if ((items.get(i).getVehicleType().get(i1)).equals(AppConstant.CARTYPE)) {
                            isForCarType = true;
                        }
                    }
                    if (isForCarType) {
                        WritePageItem item = new WritePageItem();
                        String param = items.get(i).getParamName();
                        item.setTitle(param);
                        // In request mode the row gets an empty value; DRL asks for its own
                        // register plus ID 334, matching the two values it reads in response mode.
                        if (!hasResponse) {
                            if (param.equals("DRL")) {
                                parameter_id.add(items.get(i).getRegister() + "");
                                parameter_id.add("334");
                            } else {
                                parameter_id.add(items.get(i).getRegister() + "");
                            }
                            item.setGet_value("");
                        } else {
                            String displayValue;
                            double mphValue;
                            try {
                                switch (param) {
                                    case "Timeout: Key In Run":
                                    case "Timeout: Key in Accessory":
                                    case "Timeout: Key off lighting":
                                        // The seconds unit is removed from the raw value before it
                                        // is interpreted as a timeout.
                                        displayValue = AppUtility.timeoutDataInterpretation(TimeUtility.removeSecUnit(retVal.get(k)));
                                        item.setGet_value(displayValue);
                                        break;
                                    case "OffPeak Charging Start Time":
                                    case "OffPeak Charging End Time":
                                        String time = retVal.get(k);
                                        // The raw string goes through StringMilliSecondsToLong and
                                        // is formatted for the app time zone saved in car
                                        // preferences, or UTC when none is saved; a null value
                                        // leaves the row's value unset.
                                        if (time != null) {
                                            String AppTimeZone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
                                            displayValue = TimeUtility.timeFromZone(TimeUtility.StringMilliSecondsToLong(time), AppTimeZone);
                                            item.setGet_value(displayValue);
                                        }
                                        break;
                                    case "DRL":
                                        // DRL occupies two consecutive response values
                                        String drl = retVal.get(k);
                                        String drld = retVal.get(k + 1);
                                        // This extra step skips the second DRL value; with the k++
                                        // at the end of the row, DRL uses two positions.
                                        k++;
                                        displayValue = WriteUtility.readDRL(drl, drld);
                                        item.setGet_value(displayValue);
                                        break;
                                    case "Car Time Zone":
                                        displayValue = (retVal.get(k));
                                        // A zone name found for the raw value is shown; an empty
                                        // name falls back to the UTC label.
                                        if (!DST.getZoneName(displayValue).isEmpty() && DST.getZoneName(displayValue) != null) {
                                            item.setGet_value(DST.getZoneName(retVal.get(k)));
                                        } else {
                                            item.setGet_value("(UTC) Coordinated Universal Time");
                                        }
                                        break;
                                    case "Performance Profile":
                                        String PPZName = retVal.get(k);
                                        // The raw value is mapped to its profile label by
                                        // getPPFValue.
                                        PPZName = WriteUtility.getPPFValue(PPZName);
                                        item.setGet_value(PPZName);
                                        break;
                                    case "Maximum Forward Speed":
                                    case "Maximum Reverse Speed":
                                        // In Km mode everything from the first whitespace on is
                                        // cut, so a value such as "25 MPH" becomes "25". It is
                                        // then converted and formatted with at most one decimal,
                                        // so 40.23 shows as "40.2" and 40.0 as "40"; otherwise the
                                        // raw text is shown unchanged.
                                        if (distanceUnit.equalsIgnoreCase("Km")) {
                                            mphValue = Double.parseDouble((retVal.get(k)).replaceAll("\\s.*", ""));
                                            mphValue = AppUtility.mphTOkmph(mphValue);
                                            DecimalFormat df = new DecimalFormat("##.#");
                                            String temp = "" + df.format(mphValue);
                                            item.setGet_value(temp + (activity.getResources().getString(R.string.character_space)) + "KMPH");
                                        } else {
                                            item.setGet_value(retVal.get(k));
                                        }
                                        break;
                                    default:
                                        item.setGet_value(retVal.get(k));
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                item.setGet_value("");
                            }
                        }
                        item.setPost_value("");


                        try {
                            // Spinner choices are the list stored under the row title, such as
                            // those set by getDataFromJson, and Performance Profile's list passes
                            // through setPPFValue first; a title with no list keeps an empty post
                            // value.
                            ArrayList<Object> defaultArrList = AppUtility.getDefaultsArrList(param, context);
                            if (defaultArrList != null) {
                                if (param.equals("Performance Profile")) {
                                    defaultArrList = WriteUtility.setPPFValue(defaultArrList);
                                }
                                String[] spinner_defaultsArr = WriteUtility.convertArrayListToStringArray(defaultArrList);
                                item.setPost_value_spinner(spinner_defaultsArr);
                            } else {
                                item.setPost_value("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            item.setPost_value("");
                        }
                        writePageItems.add(item);
                        k++;
                    }
                }
            }
            try {
                // After the loop k points past the last row's values, so k and k + 1 are the two
                // trailing values requested as IDs 106 and 107. They are converted to km/h in Km
                // mode and saved with at most one decimal as CAR_MAX_SPEED and CAR_MIN_SPEED,
                // which writeSelectedValues uses to check the forward speed.
                if (hasResponse) {
                    // The last two response values are the minimum and maximum speed
                    Log.i("Max nd Min",retVal.get(k) + " -- "+ retVal.get(k+1));
                    double max_val = Double.parseDouble((retVal.get(k + 1)).replaceAll("\\s.*", ""));
                    double min_val = Double.parseDouble((retVal.get(k)).replaceAll("\\s.*", ""));
                    if (distanceUnit.equalsIgnoreCase("Km")) {
                        max_val = AppUtility.mphTOkmph(max_val);
                        min_val = AppUtility.mphTOkmph(min_val);
                    }
                    SharedPreferences.Editor editor = PrefManager.getCarSpecificSharedPreManager().edit();
                    DecimalFormat df = new DecimalFormat("##.#");
                    editor.putString("CAR_MAX_SPEED", "" + df.format(max_val));
                    editor.putString("CAR_MIN_SPEED", "" + df.format(min_val));
                    editor.apply();
                } else {
                    // In request mode the two trailing IDs are appended, and a copy of the list is
                    // stored in AppConstant.hmParameterID under "WriteGeneralId".
                    parameter_id.add("106");
                    parameter_id.add("107");
                    AppConstant.hmParameterID.put("WriteGeneralId", new ArrayList<>(parameter_id));
                }
            } catch (Exception e) {
                // A missing or unparsable trailing value leaves the saved speeds as they were, but
                // the rows are still shown.
                e.printStackTrace();
            }
            view.updateRecyclerView(writePageItems);
            ((SubHome) activity).leftScrollEnable();
        }catch (Exception e){
            // Any other failure, such as items still being null, hides the progress bar and
            // restores scrolling without updating the list.
            e.printStackTrace();
            view.hideProgressBar();
            ((SubHome) activity).leftScrollEnable();
        }
    }

    /**
     * Collects edited values from WriteUtility's static maps into writeConfigParam, converts
     * speeds to mph and times to UTC, and sends them in one batch. It returns early without
     * sending when the forward speed is below the saved minimum.
     */
    public void writeSelectedValues(Context context) {
        isLoadBtnCLicked = false;
        try{
            if (WriteUtility.editTextItems.size() > 0) {
                for (Map.Entry<String, String> item : WriteUtility.editTextItems.entrySet()) {
                    String title = item.getKey();
                    String value = item.getValue();
                    // Empty and "NA" speed values are skipped and not written.
                    if (title.equals("Maximum Forward Speed") && !value.isEmpty() && !value.equals("NA")) {
                        double maxForwardSpeed = Double.parseDouble(value);
                        // CAR_MIN_SPEED is saved by updateWriteConfigData in the unit shown at the
                        // time; when it was never saved, the "-1" default lets any non-negative
                        // speed through.
                        String carMinSpeedText = PrefManager.getCarSpecificSharedPreManager().getString("CAR_MIN_SPEED", "-1");
                        double carMinSpeed = Double.parseDouble(carMinSpeedText);
                        if (maxForwardSpeed < carMinSpeed) {
                            AppUtility.showToastAtCenter(R.string.valid_value_alert, carMinSpeedText + ")", Toast.LENGTH_SHORT, Gravity.CENTER);
                            // Returning here sends nothing and keeps the edit maps, so the user
                            // can correct the value and write again.
                            return;
                        } else {
                            String distanceUnit = PrefManager.getPrefManager(context).getDistanceUnit();
                            // With no distance unit set, the speed is left out of the write.
                            if (!distanceUnit.isEmpty()) {
                                if (distanceUnit.trim().equalsIgnoreCase("Km")) {
                                    // Km entries are converted to mph and rounded to at most one
                                    // decimal before StingIntoMultipleFactorTen turns them into
                                    // the integer that is written.
                                    double value_mph = AppUtility.kmphTOmph(maxForwardSpeed);
                                    DecimalFormat df = new DecimalFormat("##.#");
                                    String temp = "" + df.format(value_mph);
                                    writeConfigParam.put(title, AppUtility.StingIntoMultipleFactorTen(temp));
                                } else {
                                    // Unit value is Miles
                                    writeConfigParam.put(title, AppUtility.StingIntoMultipleFactorTen(value));
                                }
                            }
                        }
                    } else {
                        if (title.equals("Maximum Reverse Speed") && !value.isEmpty() && !value.equals("NA")) {
                            // Reverse speed has no minimum check, and a parse failure skips only
                            // this value.
                            try {
                                double maxReverseSpeed = Double.parseDouble(value);
                                String distanceUnit = PrefManager.getPrefManager(context).getDistanceUnit();
                                if (!distanceUnit.isEmpty()) {
                                    if (distanceUnit.trim().equalsIgnoreCase("Km")) {
                                        double value_mph = AppUtility.kmphTOmph(maxReverseSpeed);
                                        DecimalFormat df = new DecimalFormat("##.#");
                                        String temp = "" + df.format(value_mph);
                                        writeConfigParam.put("Maximum Reverse Speed", AppUtility.StingIntoMultipleFactorTen(temp));
                                    } else {
                                        // Unit value is Miles
                                        writeConfigParam.put("Maximum Reverse Speed", AppUtility.StingIntoMultipleFactorTen(value));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (WriteUtility.timerItems.size() > 0) {
                for (Map.Entry<String, String> item : WriteUtility.timerItems.entrySet()) {
                    String title = item.getKey();
                    String value = item.getValue();
                    // Only the two off-peak times are taken from the timer map; "NA" and empty
                    // values are skipped.
                    if (title.equals("OffPeak Charging Start Time") || title.equals("OffPeak Charging End Time")) {
                        if (!value.equals("NA")) {
                            try {
                                if (!value.isEmpty()){
                                    long long_value;
                                    // A value with a colon is a clock time in the app time zone
                                    // and is converted to UTC before TimeToLong; any other value
                                    // is parsed as a number directly. The int cast keeps only the
                                    // low 32 bits, so the number must fit in an int.
                                    if (value.contains(":")) {
                                        String UTCTime = TimeUtility.SelectedZoneTimeToUTCTime(value, PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC"), "UTC");
                                        long_value = TimeUtility.TimeToLong(UTCTime);
                                    }else {
                                        long_value = Long.parseLong(value);
                                    }
                                    writeConfigParam.put(title, (int) long_value);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (WriteUtility.spinnerValues.size() > 0) {
                for (Map.Entry<String, Integer> item : WriteUtility.spinnerValues.entrySet()) {
                    String title = item.getKey();
                    int value = item.getValue();
                    // Every spinner choice is written as its selected integer except Car Time
                    // Zone, which is left out.
                    if (!title.equals("Car Time Zone")) {
                        writeConfigParam.put(title, value);
                    }
                }
            }


            // With nothing collected a toast is shown and the maps stay as they are; after
            // sending, the pending map and all static edit maps are cleared so the next write
            // starts empty.
            if (writeConfigParam.size() == 0) {
                AppUtility.showToastAtCenter(R.string.no_parameters_to_write, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                CCDTReqAndResUtilities.writeSelectedValues(writeConfigParam);
                writeConfigParam.clear();
                WriteUtility.spinnerItems.clear();
                WriteUtility.spinnerValues.clear();
                WriteUtility.editTextItems.clear();
                WriteUtility.timerItems.clear();
                isLoadBtnCLicked = false;

            }
        }catch (Exception e){
            // A failure such as an unparsable forward speed stops the whole write before anything
            // is sent.
            e.printStackTrace();
        }
    }

    /**
     * Saves each row's shown value into the car-specific preferences under its title, for a later
     * loadAllConfigData. Rows with the same title collapse to the last one through the map, and
     * with no built rows a failure toast is shown instead.
     */
    public void saveAllConfigData(){
        try {
            isLoadBtnCLicked = false;
            if (writePageItems != null && writePageItems.size() > 0){
                Map<String, Object> updateMap = new HashMap<>();
                for(int index = 0; index<writePageItems.size(); index++){
                    String title = writePageItems.get(index).getTitle();
                    String value = writePageItems.get(index).getGet_value();
                    updateMap.put(title,value);
                }

                SharedPreferences.Editor editor = PrefManager.getCarSpecificSharedPreManager().edit();

                for (Map.Entry<String, Object> item : updateMap.entrySet()) {
                    editor.putString(item.getKey(), item.getValue().toString());
                    // apply runs once per entry; each call queues the editor's pending changes for
                    // an asynchronous write.
                    editor.apply();
                }
                AppUtility.showToastAtCenter(R.string.car_config_saved_success, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }else {
                AppUtility.showToastAtCenter(R.string.car_config_update_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores saved row values as if the user had edited them: it fills WriteUtility's timer,
     * edit-text and spinner maps from the car-specific preferences, then rebuilds the rows. It
     * needs writePageItems from an earlier build.
     */
    public void loadAllConfigData(Context context){
        try {
            isLoadBtnCLicked = true;

            writeConfigParam.clear();
            SharedPreferences prefMap = PrefManager.getCarSpecificSharedPreManager();

            if (WriteUtility.savedValMap.size() > 0){
                WriteUtility.savedValMap.clear();
            }
            // The whole preference file becomes the saved-value map, including entries that are
            // not row titles, such as the saved speeds and time zone.
            WriteUtility.savedValMap = (HashMap) prefMap.getAll();
            // More than two entries are needed; with two or fewer a load-failure toast is shown
            // and nothing is restored.
            if (WriteUtility.savedValMap.size() > 2){
                for (int i = 0; i<writePageItems.size(); i++){
                    if (writePageItems.get(i).getTitle().equals("OffPeak Charging Start Time") || writePageItems.get(i).getTitle().equals("OffPeak Charging End Time")){
                        WriteUtility.timerItems.put(writePageItems.get(i).getTitle(),WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap,writePageItems.get(i).getTitle()));
                    }else {
                        if (writePageItems.get(i).getTitle().equals("Maximum Forward Speed") || writePageItems.get(i).getTitle().equals("Maximum Reverse Speed")){
                            String value = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap,writePageItems.get(i).getTitle());
                            // Saved speeds pass through applyUnitsOnLoadConfig before they are
                            // placed as edits; an empty saved value leaves the speed unedited.
                            if (!value.isEmpty()){
                                WriteUtility.editTextItems.put(writePageItems.get(i).getTitle(), WriteUtility.applyUnitsOnLoadConfig(value));
                            }
                        }else {
                            // Every other row goes through the spinner-selection handler in load
                            // mode, with spinnerValues as the map and the row's title and current
                            // value.
                            WriteUtility.onItemSelectedFromSpinner(null,1,null,WriteUtility.spinnerValues,true,writePageItems.get(i).getTitle(),writePageItems.get(i).getGet_value());
                        }
                    }
                }
                // Rows are rebuilt from the last reply when one has arrived, or otherwise in
                // request mode, which also stores the parameter ID list again.
                if (retVal.size() > 0){
                    updateWriteConfigData(context,true,retVal);
                }else {
                    updateWriteConfigData(context,false,null);
                }
            }else {
                AppUtility.showToastAtCenter(R.string.car_config_load_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
