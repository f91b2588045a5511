/*
 * Decodes a hex frame of vehicle data into named values, using JSON definitions that give each
 * parameter a byte position, length, type, scaling, enum table and unit. Parser first gets the
 * definitions for a protocol, sub-protocol and data path through GSONTool. It reads the byte order
 * from the protocol's LittleEndian list, then decodes each definition through DecodeByType (whole
 * bytes or a bit range). It then applies factor, offset, rounding, enum lookup and unit
 * preferences, and serializes an Output holding the parameters and the input hex. The register
 * overload keeps only the requested registers and repacks their byte positions first, so its hex
 * holds just those registers.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Mapper {

    /**
     * Built by DecodeByBytes from registers 0x10 and 0x11 during decoding, and starts empty for
     * each new Mapper.
     */
    String vehiceSNO = "";

    public Mapper() {
    }

    /**
     * Decodes strIn against the full definition set, so each ByteIndex is a position in the
     * complete frame. Only an exception reaching this catch sets IsSucceed false, for example
     * Decoder returning null so that putAll throws. Errors Decoder catches itself leave a partial
     * map and IsSucceed true.
     */
    public String Parser(String jsonIn, String protocol, String subProtocol, String vehicleDataPath, String strIn) throws Exception {
        Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
        Output oOut = new Output();

        try {
            String liParametersString = LIParser(jsonIn, protocol, subProtocol, vehicleDataPath);
            boolean isLittleEndian = IsLittleEndian(jsonIn, protocol, vehicleDataPath);
            Map<String, Property> oLi = Decoder(strIn, liParametersString, isLittleEndian);
            oOut.Parameters.putAll(oLi);
            oOut.IsSucceed = true;

        } catch (Exception e) {
            oOut.IsSucceed = false;
            oOut.Message = e.getMessage();
        }

        // Set outside the try so the output echoes the input hex on failure as well.
        oOut.Hex = strIn;
        return gsonObj.toJson(oOut);
    }

    /**
     * A call with exactly five arguments resolves to the overload above, so this one runs only
     * when registers are passed. An empty register list makes RegisterFilter throw, which reports
     * IsSucceed false with the message "Register(s) not found".
     */
    public String Parser(String jsonIn, String protocol, String subProtocol, String vehicleDataPath, String strIn, int... register) throws Exception {
        Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
        Output oOut = new Output();

        try {
            String liParametersString = LIParser(jsonIn, protocol, subProtocol, vehicleDataPath);
            Map<String, Property> oLi = RegisterFilter(liParametersString, register);
            // Must run before serialization: it rewrites ByteIndex in place so the selected fields
            // sit back to back from byte 0, matching a frame that carries only these registers.
            UpdateProperty(oLi);
            // Round-trips the filtered map through JSON because Decoder takes its definitions as
            // text.
            liParametersString = new Gson().toJson(oLi);

            boolean isLittleEndian = IsLittleEndian(jsonIn, protocol, vehicleDataPath);
            Map<String, Property> oDecoded = Decoder(strIn, liParametersString, isLittleEndian);
            oOut.Parameters.putAll(oDecoded);
            
            oOut.IsSucceed = true;

        } catch (Exception e) {
            oOut.IsSucceed = false;
            oOut.Message = e.getMessage();
        }

        oOut.Hex = strIn;
        return gsonObj.toJson(oOut);
    }

    /**
     * Private functions
     */

    private String LIParser(String jsonIn, String protocol, String subProtocol, String vehicleDataPath) {
        try {
            JsonObject jIn = new JsonObject();
            JsonParser parser = new JsonParser();
            // The cast throws if the top-level JSON is not an object; the catch then returns null.
            // Neither null nor the "parsing error" text is map JSON, so the later deserialization
            // fails.
            jIn = (JsonObject) parser.parse(jsonIn);
            JsonObject jOut = GSONTool.Parse(jIn, protocol, subProtocol, vehicleDataPath);
            return jOut != null ? jOut.toString() : "parsing error";

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when jsonIn[protocol].LittleEndian, read as a list of strings, contains
     * vehicleDataPath. A missing protocol or list gives false, meaning big-endian. This method has
     * no catch, so a protocol value that is not an object throws into the caller's catch.
     */
    private boolean IsLittleEndian(String liObj, String protocol, String vehicleDataPath) {
        JsonObject jIn = new JsonObject();
        JsonParser parser = new JsonParser();
        jIn = (JsonObject) parser.parse(liObj);

        JsonElement jProtocol = jIn.get(protocol);
        if (jProtocol != null) {
            JsonObject jVehicleDataPath = jProtocol.getAsJsonObject();
            JsonElement jLittleEndian = jVehicleDataPath.get("LittleEndian");
            Gson gson = new Gson();
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> lilist = gson.fromJson(jLittleEndian, listType);
            if (lilist != null) {
                return lilist.contains(vehicleDataPath);
            }
        }

        return false;
    }

    /**
     * Deserializes the definitions and keeps those whose Register matches any requested value.
     * Output order follows the registers argument first and definition order second: passing
     * (0x11, 0x10) puts 0x11's fields first. A repeated register re-puts the same keys, which keep
     * their first position.
     */
    private Map<String, Property> RegisterFilter(String oLI, int... registers) throws Exception {
        Map<String, Property> oOut = new LinkedHashMap<>();
        Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
        Type typeLI = new TypeToken<Map<String, Property>>() {
        }.getType();
        Map<String, Property> oFullData = new LinkedHashMap<>(gsonObj.fromJson(oLI, typeLI));

        for (int i = 0; i < registers.length; i++) {
            for (Map.Entry<String, Property> entry : oFullData.entrySet()) {
                Property value = entry.getValue();

                if (registers[i] == value.Register) {
                    oOut.put(entry.getKey(), value);
                }
            }
        }

        if (oOut.isEmpty())
            throw new Exception("Register(s) not found");

        return oOut;
    }

    /**
     * Returns the definitions map with Value and Display filled in for each field that decodes. On
     * an exception it returns whatever has been built: null if the hex or JSON failed, otherwise a
     * map decoded up to the failing field.
     */
    private Map<String, Property> Decoder(String strIn, String oLi, boolean isLittleEndian) {
        Map<String, Property> oLIResult = null;
        try {
            Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
            Type typeLI = new TypeToken<Map<String, Property>>() {
            }.getType();
            byte[] oByte = Converter.HexToByte(strIn);
            
            // LinkedHashMap keeps JSON order, which is the order UpdateProperty used when
            // assigning packed positions.
            oLIResult = new LinkedHashMap<>(gsonObj.fromJson(oLi, typeLI));
            if (oLIResult.isEmpty())
                return oLIResult;

            String sKey = oLIResult.keySet().toArray()[oLIResult.size() - 1].toString();
            Property p = oLIResult.get(sKey);
            int previousByteIndex = p.ByteIndex;
            int byteSize = previousByteIndex + p.Length;
            int bitIndex = 0;

            if (!Helper.IsNullOrWhiteSpace(p.Mode) && p.Mode.equals("bits")) {
                bitIndex = p.ByteIndex + 1;
            }

            for (Map.Entry<String, Property> entry : oLIResult.entrySet()) {

                Property prop = entry.getValue();
                // Overrides any IsLittleEndian from the JSON, so one byte order applies to the
                // whole frame.
                prop.IsLittleEndian = isLittleEndian;
                String value = DecodeByType(oByte, prop);

                // An empty result from DecodeByType (a caught exception or an unknown Type) skips
                // all post-processing, and Value and Display keep their deserialized values.
                if (value != null && value != "") {
                    //Apply Filter
                    value = ApplyFactor(value, prop.Factor);
                    // Factor is applied before offset. A raw 200 with Factor 0.5 and Offset -40
                    // becomes "100.0", then "60.0"; a zero Factor or Offset leaves the text
                    // unchanged.
                    value = ApplyOffset(value, prop.Offset);
                    //Apply Round: at least two decimals, more when Round asks for them, and always
                    // a decimal point, whatever the device's locale, so the value parses again below.
                    if (prop.Round != 0) {
                        double roundOff = Math.pow(10, prop.Round);
                        // Example: Round 1 on "12.345" gives Math.round(123.45) / 10 = 12.3,
                        // formatted "12.30"; Round 3 would use "%.3f".
                        value = String.format(Locale.US, "%." + Math.max(2, prop.Round) + "f", Math.round(Double.parseDouble(value) * roundOff) / roundOff);
                    }
                    //Decode Enum
                    if (prop.EnumMode != null && prop.Enum != null) {
                        // Integer.parseInt needs whole-number text. A value already turned into
                        // "60.0" by factor, offset or round throws here, and the outer catch
                        // returns the map with later fields undecoded. An EnumMode other than
                        // "enum" or "BITFLAG" leaves the value as is.
                        switch (prop.EnumMode) {
                            case "enum":
                                value = DecodeEnum(Integer.parseInt(value), prop.Enum);
                                break;

                            case "BITFLAG":
                                value = DecodeBitflag(Integer.parseInt(value), prop.Enum);
                                break;
                        }
                    }
                    prop.Value = value;

                    //set Unit based on temp unit
                    String currentUnit = "";
                    if (!Helper.IsNullOrWhiteSpace(prop.Unit)) {
                        if (prop.Unit.equalsIgnoreCase("Deg F") || prop.Unit.equalsIgnoreCase("Deg C")) {

                            // The temperature preference is read once for each temperature field;
                            // an empty preference falls to the default display below.
                            currentUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getTempUnit();
                            if (!currentUnit.isEmpty()) {

                                // The preference is compared after trimming and ignoring case. If
                                // it names a unit that matches none of the three cases below, no
                                // branch sets Display, and it keeps its deserialized value.
                                if (currentUnit.trim().equalsIgnoreCase(prop.Unit)) {
                                    if (prop.Unit.equalsIgnoreCase("Deg F")) {
                                        prop.Display = prop.Value + " " + "\u00B0" + "F";
                                    } else if (prop.Unit.equalsIgnoreCase("Deg C")) {
                                        prop.Display = prop.Value + " " + "\u00B0" + "C";
                                    } else {
                                        prop.Display = prop.Value + " " + prop.Unit;
                                    }

                                } else if (currentUnit.trim().equalsIgnoreCase("Deg F") && prop.Unit.equalsIgnoreCase("Deg C")) {

                                    //Celsius value shown in the Fahrenheit setting
                                    double celsiusTOfahrenhite = AppUtility.CelsiusToFahrenheit(Double.valueOf(prop.Value));
                                    // With Round 0 the converted value is shown unrounded, as
                                    // String.valueOf prints the double.
                                    String fahrenheitValue = String.valueOf(celsiusTOfahrenhite);
                                    if (prop.Round != 0) {
                                        double roundOff = Math.pow(10, prop.Round);
                                        fahrenheitValue = String.format(Locale.US, "%." + Math.max(2, prop.Round) + "f", Math.round(celsiusTOfahrenhite * roundOff) / roundOff);
                                    }
                                    prop.Display = fahrenheitValue + " " + "\u00B0" + "F";

                                } else if (currentUnit.trim().equalsIgnoreCase("Deg C") && prop.Unit.equalsIgnoreCase("Deg F")) {

                                    //Fahrenheit value shown in the Celsius setting
                                    double fahrenhiteTOCelsiusValue = AppUtility.FahrenheitToCelsius(Double.valueOf(prop.Value));
                                    String fahrenhiteTOCelsius = fahrenhiteTOCelsiusValue + "";
                                    if (prop.Round != 0) {
                                        double roundOff = Math.pow(10, prop.Round);
                                        fahrenhiteTOCelsius = String.format(Locale.US, "%." + Math.max(2, prop.Round) + "f", Math.round(fahrenhiteTOCelsiusValue * roundOff) / roundOff);
                                    }
                                    prop.Display = fahrenhiteTOCelsius + "" + " " + "\u00B0" + "C";

                                }

                            } else {
                                //default display
                                if (prop.Unit.equalsIgnoreCase("Deg F")) {
                                    prop.Display = prop.Value + " " + "\u00B0" + "F";
                                } else if (prop.Unit.equalsIgnoreCase("Deg C")) {
                                    prop.Display = prop.Value + " " + "\u00B0" + "C";
                                } else {
                                    prop.Display = prop.Value + " " + prop.Unit;
                                }
                            }

                        } else if (prop.Unit.equalsIgnoreCase("Mph") || prop.Unit.equalsIgnoreCase("Miles")) {

                            // Only units "Mph" and "Miles" consult the distance preference; a "Km"
                            // preference converts them and any other preference shows the original
                            // unit.
                            currentUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                            if (!currentUnit.isEmpty()) {

                                if (currentUnit.trim().equalsIgnoreCase(prop.Unit)) {
                                    prop.Display = prop.Value + " " + prop.Unit;

                                } else if (currentUnit.trim().equalsIgnoreCase("Km") && prop.Unit.equalsIgnoreCase("Mph")) {

                                    double mphTOkmphConverted = AppUtility.mphTOkmph(Double.valueOf(prop.Value));
                                    String new_mph_kmph = mphTOkmphConverted + "";
                                    // The pattern allows at most one fraction digit in the default
                                    // locale's separator, so 100.56 shows as "100.6"; Round is not
                                    // used for distance.
                                    DecimalFormat df = new DecimalFormat("##.#");
                                    new_mph_kmph = df.format(mphTOkmphConverted);
                                    prop.Display = new_mph_kmph + " " + "Kmph";

                                } else if (currentUnit.trim().equalsIgnoreCase("Km") && prop.Unit.equalsIgnoreCase("Miles")) {

                                    // Miles go through the same mphTOkmph conversion as speed and
                                    // are labeled "Km".
                                    double mphTOkmphConverted = AppUtility.mphTOkmph(Double.valueOf(prop.Value));
                                    String new_mph_kmph = mphTOkmphConverted + "";
                                    DecimalFormat df = new DecimalFormat("##.#");
                                    new_mph_kmph = df.format(mphTOkmphConverted);
                                    prop.Display = new_mph_kmph + " " + "Km";

                                } else {
                                    //default orignal
                                    prop.Display = prop.Value + " " + prop.Unit;
                                }

                            } else {
                                //default orignal
                                prop.Display = prop.Value + " " + prop.Unit;
                            }

                        } else {
                            //Set Display
                            prop.Display = prop.Value + " " + prop.Unit;
                        }

                    } else {
                        //Set Display
                        prop.Display = prop.Value;
                    }

                }
            }

            return oLIResult;

        } catch (Exception e) {
            // Logs and returns the partly decoded map, or null if the failure came before it was
            // built.
            Log.e("CCDT :: ", "Decoder Exception --->" + e);
            return oLIResult;
        }
    }

    /**
     * Repacks ByteIndex in place so the selected fields read from a compact frame. Bit fields that
     * share a source byte share one packed byte, and each byte field takes Length bytes after the
     * previous one. Example: A and B are bits at byte 5, C is bits at byte 6, and D is a uint of
     * Length 2. They become A=0, B=0, C=1, D=2, leaving endIndex at 4.
     */
    private void UpdateProperty(Map<String, Property> oLIResult) {
        int bitIndex = -1;
        int endIndex = 0;
        boolean hasBit = false;

        for (Map.Entry<String, Property> entry : oLIResult.entrySet()) {

            Property prop = entry.getValue();

            if (prop.Mode != null && prop.Mode.equals("bits")) {

                // A new source byte among consecutive bit fields starts a new packed byte. The
                // same source byte separated by a byte field also gets a fresh one.
                if (hasBit && bitIndex != prop.ByteIndex) {
                    endIndex += 1;
                }

                bitIndex = prop.ByteIndex;
                prop.ByteIndex = endIndex;
                hasBit = true;

            } else {

                // Closes the previous bit group's byte before placing this field.
                if (hasBit) {
                    endIndex += 1;
                }
                prop.ByteIndex = endIndex;
                endIndex = endIndex + prop.Length;
                hasBit = false;
            }
        }
    }

    /**
     * Catches any decoding exception (an index outside the frame, a null Type, a bad bit range)
     * and returns the empty string, so one bad field does not stop the others.
     */
    private String DecodeByType(byte[] oByte, Property prop) {
        String value = "";
        try {

            value = prop.Mode != null && prop.Mode.equals("bits") ?
                    DecodeByBits(oByte, prop) : DecodeByBytes(oByte, prop);

        } catch (Exception e) {
            Log.e("", "Exception DecodeByType --->" + e);
        }

        return value;
    }

    /**
     * Length 1 masks the byte to 0..255, so 0xFE gives 254. Lengths 2, 4 and 8 go to Converter;
     * any other length returns 0.
     */
    private long DecodeToUInt(byte[] oByte, Property prop) {
        long uInt = 0;
        // GetIndex lists the byte positions so that the same Converter call serves both byte
        // orders.
        int[] index = GetIndex(prop.ByteIndex, prop.Length, prop.IsLittleEndian);

        switch (prop.Length) {
            case 1:
                uInt = oByte[index[0]] & 0xFF;
                break;
            case 2:
                uInt = Converter.ToUInt16(oByte[index[0]], oByte[index[1]]);
                break;
            case 4:
                uInt = Converter.ToUInt32(oByte[index[0]], oByte[index[1]], oByte[index[2]], oByte[index[3]]);
                break;
            case 8:
                uInt = Converter.ToUInt64(oByte[index[0]], oByte[index[1]], oByte[index[2]], oByte[index[3]],
                        oByte[index[4]], oByte[index[5]], oByte[index[6]], oByte[index[7]]);
                break;
        }

        return uInt;
    }

    /**
     * Supports Lengths 1, 2 and 4; any other length, including 8, returns 0.
     */
    private int DecodeToSInt(byte[] oByte, Property prop) {
        int sInt = 0;
        int[] index = GetIndex(prop.ByteIndex, prop.Length, prop.IsLittleEndian);

        switch (prop.Length) {
            case 1:
                sInt = Converter.ToInt8(oByte[index[0]]);
                break;
            case 2:
                sInt = Converter.ToSInt16(oByte[index[0]], oByte[index[1]]);
                break;
            case 4:
                sInt = Converter.ToSInt32(oByte[index[0]], oByte[index[1]], oByte[index[2]], oByte[index[3]]);
                break;
        }

        return sInt;
    }

    private float DecodeToFloat(byte[] oByte, Property prop) {
        int[] index = GetIndex(prop.ByteIndex, prop.Length, prop.IsLittleEndian);
        // Always reads four positions, so Length must be 4. A shorter index array throws here, and
        // DecodeByType turns that into an empty value.
        return Converter.ToFloat(oByte[index[0]], oByte[index[1]], oByte[index[2]], oByte[index[3]]);
    }

    /**
     * Copies Length bytes in frame order whatever the byte order; DecodeByBytes reverses the
     * resulting text afterwards.
     */
    private String DecodeToString(byte[] oByte, Property prop) {
        byte[] sB = new byte[prop.Length];
        for (int i = prop.ByteIndex, j = 0; i < prop.ByteIndex + prop.Length; i++, j++) {
            sB[j] = oByte[i];
        }
        return Converter.ToString(sB);
    }

    /**
     * Key 3 with table {3: "Idle"} gives "Idle"; a key missing from the table, or a null table,
     * gives "NA".
     */
    private String DecodeEnum(int key, Map<Integer, String> oEnum) {
        String sOut = null;

        if (oEnum != null && oEnum.containsKey(key)) {
            sOut = oEnum.get(key);
        } else {
            sOut = "NA";
        }

        return sOut;
    }

    /**
     * Reversing the binary text makes index i match bit i. For value 5 ("101"), bits 0 and 2 are
     * set, so the table {0: "A", 2: "C"} gives "A,C". Set bits without a table entry are skipped,
     * and no matches gives "".
     */
    private String DecodeBitflag(int value, Map<Integer, String> oEnum) {
        if (oEnum == null)
            return "";

        String binary = Integer.toBinaryString(value);
        char[] b = binary.toCharArray();
        char temp;

        for (int i = 0; i < b.length / 2; i++) {
            temp = b[i];
            b[i] = b[b.length - 1 - i];
            b[b.length - 1 - i] = temp;
        }

        int keyIndex;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '1' && oEnum.containsKey(i)) {
                keyIndex = i;
                list.add(oEnum.get(keyIndex));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb = sb.append(list.get(i) + ",");
        }
        String bfString = sb.toString();
        if (bfString.isEmpty())
            return bfString;
        return bfString.substring(0, bfString.length() - 1);
    }

    /**
     * A non-zero factor always yields double text, so 7 with Factor 1 becomes "7.0".
     */
    private String ApplyFactor(String value, double factor) {
        String result = value;
        if (factor != 0) {
            double d = Double.parseDouble(value) * factor;
            result = String.valueOf(d);
        }
        return result;
    }

    private String ApplyOffset(String value, double offset) {
        String result = value;
        if (offset != 0) {
            double d = Double.parseDouble(value) + offset;
            result = String.valueOf(d);
        }
        return result;
    }

    /**
     * Returns frame positions in the order Converter should receive them. For ByteIndex 3 and
     * Length 2, big-endian gives {3, 4} and little-endian gives {4, 3}. Lengths other than 1, 2, 4
     * and 8 return an array of zeros.
     */
    private int[] GetIndex(int byteIndex, int byteLength, boolean isLittleEndian) {
        int[] index = new int[byteLength];

        switch (byteLength) {
            case 1:
                index[0] = byteIndex;
                break;
            case 2:
                if (!isLittleEndian) {
                    index[0] = byteIndex;
                    index[1] = byteIndex + 1;
                } else {
                    index[0] = byteIndex + 1;
                    index[1] = byteIndex;
                }
                break;
            case 4:
                if (!isLittleEndian) {
                    index[0] = byteIndex;
                    index[1] = byteIndex + 1;
                    index[2] = byteIndex + 2;
                    index[3] = byteIndex + 3;
                } else {
                    index[0] = byteIndex + 3;
                    index[1] = byteIndex + 2;
                    index[2] = byteIndex + 1;
                    index[3] = byteIndex;
                }
                break;
            case 8:
                if (!isLittleEndian) {
                    index[0] = byteIndex;
                    index[1] = byteIndex + 1;
                    index[2] = byteIndex + 2;
                    index[3] = byteIndex + 3;
                    index[4] = byteIndex + 4;
                    index[5] = byteIndex + 5;
                    index[6] = byteIndex + 6;
                    index[7] = byteIndex + 7;
                } else {
                    index[0] = byteIndex + 7;
                    index[1] = byteIndex + 6;
                    index[2] = byteIndex + 5;
                    index[3] = byteIndex + 4;
                    index[4] = byteIndex + 3;
                    index[5] = byteIndex + 2;
                    index[6] = byteIndex + 1;
                    index[7] = byteIndex;
                }
                break;
        }

        return index;
    }

    /**
     * An unrecognised Type returns ""; a null Type throws from the string switch and is caught in
     * DecodeByType.
     */
    private String DecodeByBytes(byte[] oByte, Property prop) {
        String str = "";
        switch (prop.Type) {
            case "uint":
                // Register 0x10 is zero-padded to four digits and starts vehiceSNO. Register 0x11
                // is padded to six digits and appended after a space. For example, 42 and 1234
                // give "0042 001234", but only if 0x10 is decoded first on this instance. The
                // padded text is also returned as the field's value.
                if (prop.Register == 0x10) {

                    str = Long.toString(DecodeToUInt(oByte, prop));
                    int len = str.length();
                    if (str.length() < 4) {
                        for (int i = 0; i < 4 - len; i++) {
                            str = "0" + str;
                        }
                        vehiceSNO = str;

                    } else {
                        vehiceSNO = str;
                    }

                } else if (prop.Register == 0x11) {
                    str = Long.toString(DecodeToUInt(oByte, prop));
                    // len is captured before the loop because str grows as zeros are prepended.
                    int len = str.length();
                    if (str.length() < 6) {
                        for (int i = 0; i < 6 - len; i++) {
                            str = "0" + str;
                        }
                        vehiceSNO += " " + str;

                    } else {
                        vehiceSNO += " " + str;
                    }


                } else {
                    str = Long.toString(DecodeToUInt(oByte, prop));
                }
                break;
            case "sint":
                str = Integer.toString(DecodeToSInt(oByte, prop));
                break;
            case "float":
                str = Float.toString(DecodeToFloat(oByte, prop));
                break;
            case "string":
                str = DecodeToString(oByte, prop);
                // Reverses the decoded characters, so text stored last-to-first in the frame reads
                // in order.
                str = new StringBuilder(str).reverse().toString();
                break;
        }

        return str;
    }

    /**
     * Reads one frame byte at ByteIndex, ignoring byte order, and extracts BitsLength bits
     * starting at bit BitIndex, counting from the least significant bit.
     */
    private String DecodeByBits(byte[] oByte, Property prop) {

        String binary = Long.toBinaryString(oByte[prop.ByteIndex] & 0xFF);
        int pad = 8 - binary.length();
        for (int i = 0; i < pad; i++) {
            binary = "0" + binary;
        }

        // After padding to eight digits and reversing, b[i] holds bit i. Byte 0xB4 (10110100)
        // becomes 0,0,1,0,1,1,0,1.
        char[] b = binary.toCharArray();
        char temp;
        for (int i = 0; i < b.length / 2; i++) {
            temp = b[i];
            b[i] = b[b.length - 1 - i];
            b[b.length - 1 - i] = temp;
        }

        char[] data = new char[prop.BitsLength];
        int ind = 0;
        // Collects from the highest bit of the range down, giving most-significant-first text. For
        // 0xB4 with BitIndex 2 and BitsLength 3, this reads b[4], b[3], b[2], giving "101", or 5.
        // A range past bit 7 throws.
        for (int i = prop.BitIndex + prop.BitsLength - 1; i >= prop.BitIndex; i--) {
            data[ind] = b[i];
            ind += 1;
        }

        String dataBitsSet = String.valueOf(data);
        // BitsLength 0 yields empty text, which parseInt rejects; DecodeByType then returns "".
        Integer oInt = Integer.valueOf(Integer.parseInt(dataBitsSet, 2));

        return Integer.toString(oInt);
    }

    /**
     * Static functions
     */
    public static String CCDTValueDecoder_New(String inFile, String protocol, String subProtocol, String vehicleDataPath, String decoderHex, int... registers) {
        // Loads the definitions through FileWrite and runs the register overload of Parser on a
        // fresh Mapper, so vehiceSNO starts empty. Parser catches its own errors, so the null
        // return comes only from a load failure.
        String output = null;
        try {
            String liContentString = FileWrite.loadJSONFromAssetCommon(inFile);
            Mapper mapObj = new Mapper();
            output = mapObj.Parser(liContentString, protocol, subProtocol, vehicleDataPath, decoderHex, registers);
        } catch (Exception e) {
            Log.e("CCDT -->", "liObject Error : " + e);
        }
        return output;
    }


    /**
     * Joins the lines with no separators between them; any error, including a missing file,
     * returns the empty string.
     */
    public static String readFile(String filePath) {
        String content = "";

        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            content = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }
}
