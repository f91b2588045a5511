package com.cc.ccdtdiagapp.utilities.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of assets/WriteConfig.json, read with Gson, for example
 * {"ParamName": "Performance Profile", "Register": 50, "VehicleType": ["LiG"]}. "Update values"
 * is only given for "Wheel RPM to MPH": objects with "VehicleType", "Lifted" and "NonLifted".
 */
public class WriteJsonItem {
    @SerializedName("ParamName")
    private String paramName;

    @SerializedName("Register")
    private int register;

    /**
     * The car types (AppConstant.CARTYPE values) the parameter is shown for.
     */
    @SerializedName("VehicleType")
    private List<String> vehicleType;

    @SerializedName("Update values")
    private JsonArray updateValues;

    public String getParamName() {
        return paramName;
    }

    public int getRegister() {
        return register;
    }

    public List<String> getVehicleType() {
        return vehicleType;
    }

    public JsonArray getUpdateValues() {
        return updateValues;
    }
}
