/*
 * Loads time zone rules once from "DSTtimezones.json", read through
 * AppUtility.ReadActiveJSONObject, into a static JSONObject, and answers lookups from its "DST"
 * object, whose keys are zone names and whose values hold fields such as "Zone ID", "IANA Zone"
 * and "IsDST". Only getInstance and getAllZone trigger the load; every other lookup returns an
 * empty, zero or false default while the data is absent, so one of those two must run first.
 * Failures are caught and printed, except in getZoneName, which passes them to its caller.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class DST {
    private static DST dstObject;
    private static JSONObject dstJson;

    public static DST getInstance() {
        if (dstObject == null)
            dstObject =  new DST();
        return dstObject;
    }

    /**
     * If loading fails, dstJson stays null while dstObject is already set, so later getInstance
     * calls return the same object without reading the file again.
     */
    private DST(){
        try {
            dstJson = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "DSTtimezones.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts the list with the "  --  " placeholder, so index 0 is never a zone name; if the data
     * is missing, the caught exception leaves only that entry.
     */
    public static ArrayList<String> getAllZone(){
        ArrayList<String> allTimeZone = new ArrayList<String>();
        allTimeZone.add("  --  ");
        if (dstJson == null) {
            getInstance();
        }
        try {
            Iterator<String> iterator = dstJson.getJSONObject("DST").keys();
            while (iterator.hasNext()) {
                allTimeZone.add(iterator.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTimeZone;
    }


    public static String getZoneValue(String timezone, String value) {
        String output = "";
        try {
            if (dstJson != null)
                output = dstJson.getJSONObject("DST").getJSONObject(timezone).get(value).toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Returns 0 when the value is missing or is not stored as an Integer, for example "1" as a
     * string, so a stored 0 looks the same as a failure.
     */
    public static int getZoneIntValue(String timezone, String value) {
        int output = 0;
        try {
            if (dstJson != null)
                output = (Integer) dstJson.getJSONObject("DST").getJSONObject(timezone).get(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Returns the first zone name whose "Zone ID" matches, or "" if none does.
     */
    public static String getZoneName(String zoneID)throws Exception{
        if (dstJson != null) {
            JSONObject dst = dstJson.getJSONObject("DST");
            Iterator<String> ite = dst.keys();
            while (ite.hasNext()) {
                String key = ite.next();
                if (getZoneValue(key, "Zone ID").equals(zoneID))
                    return key;
            }
        }
        return "";
    }

    public static String getIANAZoneName(String zoneName){
        String zoneId = "";
        try {
            if (dstJson != null) {
                JSONObject dst = dstJson.getJSONObject("DST");
                Iterator<String> ite = dst.keys();
                while (ite.hasNext()) {
                    String key = ite.next();
                    if (key.equals(zoneName)) {
                        zoneId = getZoneValue(key, "IANA Zone");
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return zoneId;
    }


    /**
     * When several zones share an IANA name, the first key the iterator reaches wins.
     */
    public static String getZoneNameByIANA(String zoneID){
        String zone = "";
        try {
            if (dstJson != null) {
                JSONObject dst = dstJson.getJSONObject("DST");
                Iterator<String> ite = dst.keys();
                while (ite.hasNext()) {
                    String key = ite.next();
                    if (getZoneValue(key, "IANA Zone").equals(zoneID)) {
                        zone = key;
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return zone;
    }

    public static JSONObject ZoneDetails(String timeZoneId){
        JSONObject outputJSON= new JSONObject();
        try {
            if (dstJson != null)
                outputJSON = dstJson.getJSONObject("DST").getJSONObject(timeZoneId);
        }catch (Exception e){
            e.printStackTrace();
        }
        return outputJSON;
    }

    /**
     * True only when "IsDST" is the Integer 1; a value of 0, any other number, a missing zone or a
     * non-Integer value all give false.
     */
    public static  boolean isDSTAvailable(String timeZone){
        boolean isDSTAvailable = false;
        try {
            if (dstJson != null) {
                int isDST = ((Integer) dstJson.getJSONObject("DST").getJSONObject(timeZone).get("IsDST")).intValue();
                if (isDST == 1)
                    isDSTAvailable = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isDSTAvailable;
    }
}
