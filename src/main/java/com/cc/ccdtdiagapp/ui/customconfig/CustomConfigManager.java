/*
 * Builds the list of parameter names the user may pick, reading the bundled asset
 * CCDT_SubscribeData.json on each call to getSubscribeParams. A single shared instance is handed
 * out by getCustomConfigManager. Entries under CCDT.DataID.subscribedata are filtered by their
 * "Usercustom" field and by AppConstant.CARTYPE, and only one name is kept per "Register" value.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class CustomConfigManager {
    private ArrayList<String> groups = new ArrayList<>();
    private ArrayList<String> child = new ArrayList<>();
    private Map<String, ArrayList<String>> children;
    public static ArrayAdapter<String> droppedAdapter;
    private Context context;
    private static CustomConfigManager customConfigManager;

    private CustomConfigManager(Context context) {
        this.context = context;
    }

    public static CustomConfigManager getCustomConfigManager(Context context) {

        // Created on the first call only; the context passed then is kept, and contexts passed
        // later are ignored.
        if (customConfigManager == null) {
            customConfigManager = new CustomConfigManager(context);
        }
        return customConfigManager;
    }

    public String[] getSubscribeParams() {
        JSONObject CCDTConfig = new JSONObject();
        String[] groupValues = new String[0];
        Vector<String> seenRegisters = new Vector<>();
        try {
            CCDTConfig = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json"));
            JSONObject registerParam = CCDTConfig.getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("subscribedata");
            int sublength = AppUtility.SubscribeParameters(registerParam);
            Iterator<String> keys = registerParam.keys();
            // Sized by AppUtility.SubscribeParameters, and slots that no kept entry fills stay
            // null.
            groupValues = new String[sublength];
            int i = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject subCCDTConfig = registerParam.getJSONObject(key);
                // For FLA, entries whose Usercustom is "yeslig" are left out; in both branches,
                // entries without Usercustom are skipped.
                if (AppConstant.CARTYPE.equals("FLA")) {
                    if (subCCDTConfig.has("Usercustom")) {
                        if (!(subCCDTConfig.getString("Usercustom").equals("yeslig"))) {
                            String register = subCCDTConfig.getString("Register");
                            // The first key seen for a register wins: if two keys share a
                            // register, only the earlier one is listed.
                            if (!seenRegisters.contains(register)) {
                                seenRegisters.add(register);
                                groupValues[i++] = key;
                            }
                        }
                    }
                } else {
                    if (subCCDTConfig.has("Usercustom")) {
                        String register = subCCDTConfig.getString("Register");
                        if (!seenRegisters.contains(register)) {
                            seenRegisters.add(register);
                            if (key.equals("Vehicle Time Days")) {
                                // Shown as "Vehicle Time", which is the name CustomConfig uses for
                                // the combined days and milliseconds line.
                                groupValues[i++] = "Vehicle Time";
                            } else {
                                groupValues[i++] = key;
                            }
                        }
                    }
                }
            }
            for (String group : groups) {
                for (i = 0; i < sublength; i++) {
                    child.add(groupValues[i]);
                }
                children.put(group, child);
            }
        } catch (NullPointerException e) {
            // Any exception is only logged, and whatever groupValues holds is returned, an empty
            // array if the asset failed to load.
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("CCDT", "Exception -->" + e);
        }
        return groupValues;
    }
}
