package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Loads the JSON configuration assets that the requests and the upgrade list depend on.
 */
public final class InitializeConstantVariable {

    private InitializeConstantVariable() {
    }

    /**
     * Reads the data id map asset ({"VersionsID": [1, 2, 3], "GraphID": [60, 61], ...}) and puts
     * each data id's register list into AppConstant.hmParameterID as Integers. Entries are
     * replaced one by one, so ids set at run time (e.g. "WriteGeneralId") stay. A failure is only
     * logged.
     */
    public static void CarDetails(String fileName) {
        try {
            JSONObject dataIdMap = new JSONObject(readAsset(CCDTDiagApp.getAppContext(), fileName));
            Iterator<String> dataIds = dataIdMap.keys();
            while (dataIds.hasNext()) {
                String dataId = dataIds.next();
                JSONArray registers = dataIdMap.getJSONArray(dataId);
                ArrayList<Object> registerList = new ArrayList<>();
                for (int i = 0; i < registers.length(); i++) {
                    registerList.add(registers.getInt(i));
                }
                AppConstant.hmParameterID.put(dataId, registerList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the software image asset into a map of each key ("VehicleTag", "EnggFileTag",
     * "DongleTag" and the per-car-type image lists such as "LIG") to its array's elements. The map
     * is raw because callers take it with different element types. Empty when the file cannot be
     * read.
     */
    public static HashMap CarTypeSwImages(Context context, String fileName) {
        HashMap<String, Vector<Object>> carSwImages = new HashMap<>();
        try {
            JSONObject swImages = new JSONObject(readAsset(context, fileName));
            Iterator<String> keys = swImages.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray images = swImages.getJSONArray(key);
                Vector<Object> imageList = new Vector<>();
                for (int i = 0; i < images.length(); i++) {
                    imageList.add(images.get(i));
                }
                carSwImages.put(key, imageList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carSwImages;
    }

    private static String readAsset(Context context, String fileName) throws Exception {
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }
}
