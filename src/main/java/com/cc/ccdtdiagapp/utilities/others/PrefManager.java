package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The app's SharedPreferences. The static "...Default(s)" helpers, the config-parameter lists and
 * the logging and finalize flags use the default preferences. getCarSpecificSharedPreManager gives
 * the file kept for the connected car. The instance from getPrefManager holds the permission
 * denial count and the display units.
 */
public class PrefManager {
    private static final String DENIED_COUNT = "DeniedCount";
    private static final String TEMP_UNIT = "TempUnit";
    private static final String DISTANCE_UNIT = "DistanceUnit";
    private static final String LOG_ENABLED = "isLogEnabled";
    private static final String FINALIZED = "isFinalized";

    private final SharedPreferences sharedPreferences;

    private PrefManager(Context context) {
        sharedPreferences = getPreferences(context);
    }

    public static PrefManager getPrefManager(Context context) {
        return new PrefManager(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Storing null removes the key.
     */
    public static void setStringDefaults(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Null when the key was never set.
     */
    public static String getStringDefault(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void setIntDefaults(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * 0 when the key was never set.
     */
    public static int getIntDefault(String key, Context context) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setLongDefaults(String key, long value, Context context) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * -1 when the key was never set.
     */
    public static long getLongDefault(String key, Context context) {
        return getPreferences(context).getLong(key, -1);
    }

    public static void setBooleanDefaults(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * False when the key was never set.
     */
    public static boolean getBooleanDefault(String key, Context context) {
        return getPreferences(context).getBoolean(key, false);
    }

    /**
     * Kept as Base64 text.
     */
    public static void setByteArrDefaults(String key, byte[] value, Context context) {
        getPreferences(context).edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }

    /**
     * Null when the key was never set.
     */
    public static byte[] getByteArrDefaults(String key, Context context) {
        String value = getPreferences(context).getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * Stores the registers as one JSON array, e.g. "[60,61]".
     */
    public static void setConfigParams(String key, ArrayList<Object> params, Context context) {
        setStringDefaults(key, new Gson().toJson(params), context);
    }

    /**
     * The JSON array stored by setConfigParams, or "" when none is stored.
     */
    public static String getConfigParams(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * Stores the parameter names as one JSON array.
     */
    public static void setCustomConfigParams(String key, ArrayList<String> params, Context context) {
        setStringDefaults(key, new Gson().toJson(params), context);
    }

    /**
     * The JSON array stored by setCustomConfigParams, or "" when none is stored.
     */
    public static String getCustomConfigParams(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    public static void RemoveAllConfigparams(String key, Context context) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void enableLogging(boolean enable, Context context) {
        setBooleanDefaults(LOG_ENABLED, enable, context);
    }

    /**
     * Logging is off until enabled.
     */
    public static boolean isLogEnabled(Context context) {
        return getBooleanDefault(LOG_ENABLED, context);
    }

    /**
     * Whether the connected vehicle is finalized, as the last versions reply said.
     */
    public static void setFinalizeSetting(boolean finalized) {
        setBooleanDefaults(FINALIZED, finalized, CCDTDiagApp.getAppContext());
    }

    public static boolean isFinalized() {
        return getBooleanDefault(FINALIZED, CCDTDiagApp.getAppContext());
    }

    /**
     * The preferences kept per car, in a file named after the car serial number of the last
     * versions reply ("CarSerialNo").
     */
    public static SharedPreferences getCarSpecificSharedPreManager() {
        Context context = CCDTDiagApp.getAppContext();
        String carSerialNo = getStringDefault("CarSerialNo", context);
        return context.getSharedPreferences("Car_" + (carSerialNo == null ? "" : carSerialNo), Context.MODE_PRIVATE);
    }

    public void setDeniedCount(int count) {
        sharedPreferences.edit().putInt(DENIED_COUNT, count).apply();
    }

    public int getDeniedCount() {
        return sharedPreferences.getInt(DENIED_COUNT, 0);
    }

    /**
     * "Deg C" or "Deg F"; "" until chosen.
     */
    public void saveTempUnit(String unit) {
        sharedPreferences.edit().putString(TEMP_UNIT, unit).apply();
    }

    public String getTempUnit() {
        return sharedPreferences.getString(TEMP_UNIT, "");
    }

    /**
     * "Km" or "Miles"; "" until chosen.
     */
    public void saveDistanceUnit(String unit) {
        sharedPreferences.edit().putString(DISTANCE_UNIT, unit).apply();
    }

    public String getDistanceUnit() {
        return sharedPreferences.getString(DISTANCE_UNIT, "");
    }
}
