/*
 * Turns graph data into maps for the graph screens. One method parses a JSON document's
 * "Parameters" object into a name-to-value map stamped with the current time. The other reads a
 * saved log from the app's graph/log folder and returns its parameter id list and its timestamped
 * value rows. That log path reads the whole file, splits it into lines and parses the second line
 * as ids. It then strips each record's brace-enclosed timestamp with the replace helper before
 * parsing the remaining numbers.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphDataManager {

    /**
     *  method to load the info of all parameters possible
     *
     * */
    public static HashMap<String, GraphDataObject> loadGraphValueAndType(String data) {
        // The map stays empty when the input is null or empty, since Gson returns null for empty
        // text, and when the document has no "Parameters" member; otherwise each non-null member
        // of that object adds one entry under its member name.
        HashMap<String, GraphDataObject> paramModelMap = new HashMap<>();
        if (data != null && data != ""){
            Gson gson = new Gson();
            JsonElement jsonElement = null;
            if (data != null && data != "") {
                JsonElement fullJsonDoc = gson.fromJson(data, JsonElement.class);
                if (fullJsonDoc != null && !fullJsonDoc.isJsonNull()) {
                    JsonObject fullDoc = fullJsonDoc.getAsJsonObject();
                    if (fullDoc != null && !fullDoc.isJsonNull()) {
                        jsonElement = fullDoc.get("Parameters");
                        if (jsonElement != null && !jsonElement.isJsonNull()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if (jsonObject != null && !jsonObject.isJsonNull()) {
                                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                                    jsonElement = jsonObject.get(entry.getKey());
                                    if(jsonElement !=null && !jsonElement.isJsonNull()) {
                                        // A member that is not a JSON object makes getAsJsonObject
                                        // throw here, outside the try, so that exception leaves
                                        // the method.
                                        JsonObject obj = jsonElement.getAsJsonObject();
                                        String key = entry.getKey();
                                        try {
                                            String unit = "";
                                            String value = "";
                                            if (obj.has("Unit")) {
                                                // toString on a JSON string keeps its quotes, so
                                                // they are stripped: "1500" prints as "\"1500\"" and
                                                // becomes 1500, while a bare number 12.5 prints
                                                // unchanged.
                                                if (obj.get("Unit").toString() != null && obj.get("Unit").toString() != "")
                                                    unit = obj.get("Unit").toString().replaceAll("\"", "");
                                                if (obj.has("Value")) {
                                                    if (obj.get("Value").toString() != null && obj.get("Value").toString() != "")
                                                        value = obj.get("Value").toString().replaceAll("\"", "");
                                                }
                                            } else {
                                                if (obj.has("Value")) {
                                                    if (obj.get("Value").toString() != null && obj.get("Value").toString() != "")
                                                        value = obj.get("Value").toString().replaceAll("\"", "");
                                                }
                                            }
                                            GraphDataObject graphDataObject = new GraphDataObject();
                                            // The timestamp is the time of parsing, as epoch
                                            // milliseconds in decimal text, not a value read from
                                            // the document.
                                            long timestamp = System.currentTimeMillis();
                                            graphDataObject.setObjTimeStamp(""+timestamp);
                                            // A missing Value leaves "" and a non-numeric one
                                            // fails here; the catch then stores 0.0f, so each
                                            // object member still gets an entry.
                                            graphDataObject.setGraphValues(Float.parseFloat(value));
                                            paramModelMap.put(key, graphDataObject);
                                        } catch (Exception e) {
                                            GraphDataObject graphDataObject = new GraphDataObject();
                                            long timestamp = System.currentTimeMillis();
                                            graphDataObject.setObjTimeStamp(""+timestamp);
                                            graphDataObject.setGraphValues(0.0f);
                                            paramModelMap.put(key, graphDataObject);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        return paramModelMap;
    }

    public static HashMap<String, Object> prepareHashMapForOfflineGraphViewData(String fileName){
        HashMap<String, Object> offlineGraphData = null;
        // Resolves to <files dir>/graph/log/<fileName>.
        String currFilePath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/").getPath() + "/" + fileName;
        File logFile = new File(currFilePath);
        // A missing file returns null, so callers must check; an existing file always yields both
        // "paramsId" and "dataMap", possibly empty.
        if(logFile.exists()) {
            offlineGraphData= new HashMap<>();
            String fileContent = readOfflineGraphLogContents(logFile);
            // The -1 limit keeps trailing empty strings, so a final newline yields an empty last
            // record that the isEmpty check skips. Line 1 holds the id list, and records start at
            // line 2. An empty or unreadable file (null content) has no lines, and a file of one
            // line has no id list; both give no ids and no records.
            String[] Lines = fileContent == null ? new String[0] : fileContent.split("(\r\n|\r|\n)", -1);
            // getting parameter ids from the second line //
            ArrayList<Integer> graphParamsId = new ArrayList<>();
            if(Lines.length > 1){
                // Drops the first and last characters: "[3, 7]" becomes "3, 7" and yields 3 and 7,
                // and "[5]" yields 5. A single id is not trimmed, and "[]" leaves "", which
                // parseInt rejects with a NumberFormatException that propagates.
                String paramsId = Lines[1].substring(1, Lines[1].length() - 1);
                if(paramsId.contains(",")) {
                    String[] paramsIdArray = paramsId.split(",");
                    for(int param=0; param<paramsIdArray.length; param++){
                        graphParamsId.add(Integer.parseInt(paramsIdArray[param].trim()));
                    }
                }else{
                    graphParamsId.add(Integer.parseInt(paramsId));
                }
            }
            offlineGraphData.put("paramsId", graphParamsId);
            // LinkedHashMap keeps file order; a repeated timestamp replaces the earlier values but
            // keeps the earlier position.
            LinkedHashMap<String, ArrayList<Float>> entireLogData = new LinkedHashMap<>();
            if(Lines !=null && Lines.length > 1){
                for(int record = 2; record < Lines.length; record++) {
                    ArrayList<Float> values = new ArrayList<>();
                    String singleRecord = Lines[record];
                    if(!singleRecord.isEmpty()) {
                        // Takes the text between the first "{" and the first "}"; a non-empty
                        // record without "{" makes substring throw.
                        String timeStamp = singleRecord.substring(singleRecord.indexOf("{") + 1, singleRecord.indexOf("}"));
                        // replace timestamp with white space //
                        singleRecord = replaceBetweenWithoutRegex(singleRecord, "{", "}", true, true, " ");
                        // create string array and split with white space //
                        String[] singleRecordArray = singleRecord.split(" ");
                        // Each piece must parse as a float, so an empty piece from a leading or
                        // doubled space throws: "1.5 2.0{t1}" becomes "1.5 2.0 ", and the trailing
                        // empty piece is dropped by split, giving 1.5 and 2.0.
                        for(int valIndex = 0; valIndex < singleRecordArray.length; valIndex++){
                            values.add(Float.parseFloat(singleRecordArray[valIndex]));
                        }
                        // Pads short records with zeros to the id count: 3 ids and 2 values add
                        // one 0.0. Longer records are kept whole.
                        if(singleRecordArray.length < graphParamsId.size()){
                            for(int missValIndex = 0; missValIndex < (graphParamsId.size()-singleRecordArray.length); missValIndex++) {
                                values.add(0.0f);
                            }
                        }
                        // add timestamp and array list in linked hash map //
                        entireLogData.put(timeStamp, values);
                    }
                }
            }
            offlineGraphData.put("dataMap", entireLogData);
        }else {
            Log.i("GraphFragment", "No File exists");
        }
        return offlineGraphData;
    }

    /**
     * method to replace all characters between the given start and end strings
     */
    private static String replaceBetweenWithoutRegex(String str, String start, String end, boolean skipStart, boolean skipEnd, String replacement) {

        // Each pass cuts from a start string to the next end string found after it and splits in
        // the replacement; the loop stops when no further start is found or a start has no end
        // after it. Example: "1.5 2.0{t1}" gives start 7 and end 10, so "1.5 2.0" plus " " plus ""
        // yields "1.5 2.0 ".
        int startIndex = str.indexOf(start);
        while ((startIndex != -1)) {
            int endIndex = str.indexOf(end, startIndex + 1);
            if (endIndex == -1) {
                break;
            }

            // With skipStart true the start string itself is removed; with it false it is kept
            // before the replacement.
            String beforeText = (skipStart ? str.substring(0, startIndex) : str.substring(0, startIndex + start.length())) + replacement;
            String afterEndText = str.substring(skipEnd ? endIndex+ end.length() : endIndex);
            str = beforeText + afterEndText;
            startIndex = str.indexOf(start, startIndex + replacement.length() + end.length() + 1);
        }
        return str;
    }

    private static String readOfflineGraphLogContents(File logFile) {
        String fileData = null;
        try {
            if (logFile.exists()) {
                try (FileInputStream inputStream = new FileInputStream(logFile.getPath())) {
                    //read the file byte by byte
                    StringBuilder sbt = null;
                    // Each byte becomes one char, so multi-byte UTF-8 text is not decoded into its
                    // characters.
                    while (inputStream.available() > 0) {
                        //convert each byte to a char
                        if (sbt == null) {
                            sbt = new StringBuilder();
                        }
                        sbt.append((char) inputStream.read());
                    }
                    // For an empty file sbt is still null, so this throws; the catch logs it and
                    // the method returns null.
                    fileData = sbt.toString();
                } catch (Exception e) {
                    Log.e("CCDT:", "Exception in Read Log file -->" + e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileData;
    }


}
