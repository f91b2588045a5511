/*
 * Collects helpers for a diagnostic app: little-endian packing and unpacking of integers, hex
 * formatting, unit and time formatting, version string comparison, and lookups into JSON asset
 * files read through FileWrite.loadJSONFromAssetCommon. On the request side, command id, data id
 * and period are read from RequestParams, turned into a list of register ids, stored in
 * CCDTReqAndRespManager.currentReqParams and passed to
 * CCDTDiagApp.startIntentServiceWithGivenExtras. Ending a session sends an unsubscribe when the
 * previous request was periodic, then resets shared flags and sequence counters on AppConstant and
 * CCDTReqAndRespManager. Several helpers also write to shared preferences or to
 * AppConstant.imagesize, so not every method is free of side effects.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.parser.Property;
import com.cc.ccdtdiagapp.utilities.versionchecker.VersionChecker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtility {

    static String finename = "Settings.json";          // for Getting All Settings from this File
    static String Appname = "CCDT";                     // for Passing App Name
    /**
     * Used as the second-level key that SettingsKeyValue passes as the folder name when it reads
     * the settings asset.
     */
    static String littleIndian = "LI";
    static String ActiveFaultfinename = "ActiveFault.json";
    static String ActiveFaultAppname = "CCDT";
    /**
     * Byte-sized constants that SeedKeyGen packs into its two round keys k0 and k1; changing any
     * one of them changes every key it returns.
     */
    static long C0 = 51;
    static long C1 = 52;
    static long C2 = 86;
    static long C3 = 120;
    static long C4 = 154;
    static long C5 = 188;

    /**
     * Each byte becomes two upper-case hex digits plus a space, so {0x0A, 0xFF} gives "0A FF "
     * with a trailing space. A null array throws inside the try, and the method then returns null.
     */
    public static String ByteArraytoHexString(byte[] bytes) {
        String stringbyteData = null;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte byteData : bytes) {
                sb.append(String.format("%02X ", byteData));
            }
            stringbyteData =  sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringbyteData;
    }

    /**
     * Reads an unsigned 16-bit little-endian value from the first two bytes, so {0x34, 0x12} gives
     * 0x1234 = 4660. The 0xFF masks stop bytes above 0x7F from sign-extending. Throws if the array
     * has fewer than two bytes.
     */
    public static int twoBytesToInt(byte[] bytes) {
        int b1,b2;
        b1 = (bytes[1] & 0xFF);
        b2 =(bytes[0] & 0xFF);
        return (b1 << 8) | (b2);
    }

    /**
     * Low byte first: 4660 gives {0x34, 0x12}. The buffer position is left at 2, so callers must
     * use array() or flip() before reading. Bits above 16 are lost in the byte cast of value /
     * 256.
     */
    public static ByteBuffer IntegerToTwobyteArray(int value) {
        byte b1, b2;
        ByteBuffer inraw = ByteBuffer.allocate(2);
        b1 = (byte) (value % 256);
        b2 = (byte) (value / 256);
        inraw.put(b1);
        inraw.put(b2);
        return inraw;
    }

    /**
     * Little-endian 4-byte encoding: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The position is
     * left at 4.
     */
    public static ByteBuffer IntegerToFourbyteArray(int value) {
        ByteBuffer inraw = ByteBuffer.allocate(4);
        byte b1;

        try {
            b1=(byte)value;
            inraw.put(b1);
            b1=(byte)(value >>> 8);
            inraw.put(b1);
            b1=(byte)(value >>> 16);
            inraw.put(b1);
            b1=(byte)(value >>> 24);
            inraw.put(b1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return inraw;
    }

    /**
     * Same low-byte-first layout as IntegerToTwobyteArray, but for a long. Only the lowest 16 bits
     * survive the casts.
     */
    public static ByteBuffer LongToTwobyteArray(long value) {
        ByteBuffer inraw = ByteBuffer.allocate(2);
        byte b1, b2;
        try {
            b1 = (byte) (value % 256);
            b2 = (byte) (value / 256);
            inraw.put(b1);
            inraw.put(b2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inraw;
    }

    //long value to 2 byte array
    public static ByteBuffer long2bytearray(long value) {
        // The value goes through its decimal string so that Integer.parseInt throws for anything
        // outside the int range. The exception is printed, and the buffer is returned still
        // zero-filled. In range, 300 gives {0x2C, 0x01}.
        byte[] refCycle = new byte[2];
        ByteBuffer inraw = ByteBuffer.allocate(2);
        try {
            String ref = value + "";
            int refval = Integer.parseInt(ref);
            refCycle[0] = (byte) (refval & 0xFF);
            refCycle[1] = (byte) ((refval >> 8) & 0xFF);
            inraw.put(refCycle[0]);
            inraw.put(refCycle[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inraw;
    }

    /**
     * Signed 32-bit little-endian read. The top byte is not masked, so its sign carries into the
     * result: {0x00, 0x00, 0x00, 0xFF} gives 0xFF000000 = -16777216.
     */
    public static int FourbyteArraytoInt(byte[] bytes) {
        int b1, b2, b3, b4;
        b1 = (bytes[3] << 24);
        b2 = (bytes[2] & 0xFF) << 16;
        b3 = (bytes[1] & 0xFF) << 8;
        b4 = (bytes[0] & 0xFF);
        return ((b1) | (b2) | (b3) | (b4));
    }

    /**
     * Counts the entries of jsonObj that have a "Usercustom" key, counting each "Register" value
     * once. Entries are visited in the JSONObject's key order, so the first name seen for a
     * register is the one kept. A null object returns 0, and an exception stops the scan and
     * returns the count so far.
     */
    public static int SubscribeParameters(JSONObject jsonObj) {
        Vector register = new Vector();
        Vector Name = new Vector();

        try {
            if (jsonObj != null) {
                Iterator paramterlst = jsonObj.keys();
                while (paramterlst.hasNext()) {
                    String resultdes = (String) paramterlst.next();
                    JSONObject paramterobj = jsonObj.getJSONObject(resultdes);
                    // For the "FLA" car type, entries whose Usercustom value is exactly "yeslig"
                    // are also left out; every other car type only needs the key to be present.
                    if(AppConstant.CARTYPE.equals("FLA"))
                    {
                        if(paramterobj.has("Usercustom"))
                        {
                            if( !(paramterobj.getString("Usercustom").equals("yeslig")) )
                            {
                                String regno = paramterobj.getString("Register");
                                // Names that share a register count once, because the Vector
                                // stores the register string and contains() compares by equals.
                                if(!register.contains(regno))
                                {
                                    register.add(regno);
                                    Name.add(resultdes);
                                }
                            }
                        }
                    }
                    else
                    {
                        if(paramterobj.has("Usercustom"))
                        {
                            String regno = paramterobj.getString("Register");
                            if(!register.contains(regno))
                            {
                                register.add(regno);
                                Name.add(resultdes);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Name.size();
    }

    /**
     * Sums the "Length" of every subscribedata entry whose Register appears in reqID. The asset
     * path is fileName → Appname → "DataID" → "subscribedata". For example, reqID {0x20, "33"}
     * matching entries of length 2 and 4 gives 6. Each entry adds its length at most once, even if
     * both its forms are in reqID.
     */
    public static int RegisterTotalLength(String fileName, Context actContext, Vector reqID) {
        JSONObject jsonObj = null;
        int paramsize = 0;
        try {
            jsonObj = new JSONObject(FileWrite.loadJSONFromAssetCommon(fileName)).getJSONObject(Appname).getJSONObject("Data" + "ID").getJSONObject("subscribedata");
            Iterator paramterlst = jsonObj.keys();

            while (paramterlst.hasNext()) {
                String resultdes = (String) paramterlst.next();
                JSONObject paramterobj = jsonObj.getJSONObject(resultdes);
                // org.json getInt accepts a JSON number or a numeric string. A register that is
                // not numeric throws here and ends the whole sum with the partial total.
                int paramReg = paramterobj.getInt("Register");
                String strparamReg = paramterobj.getString("Register");
                int paramlength = 0;

                // reqID may hold Integer or String ids, so the register is checked in both forms;
                // a Vector compares by equals, and Integer 33 never equals "33".
                if (reqID.contains(paramReg)) {
                    paramlength = paramterobj.getInt("Length");
                } else if (reqID.contains(strparamReg)) {    // register given as a string
                    paramlength = paramterobj.getInt("Length");
                } else {
                    continue;
                }
                paramsize = paramsize + paramlength;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsize;
    }

    /**
     * On a missing or unparsable file the error is logged and an empty JSONObject is returned
     * instead of null, so callers can still call has() or opt methods on the result.
     */
    public static JSONObject ReadActiveJSONObject(Context appContext, String FileName) {
        JSONObject Settingsobj = new JSONObject();
        try {
            Settingsobj = new JSONObject(FileWrite.loadJSONFromAssetCommon(FileName));
        } catch (Exception e) {
            Log.e("CCDT :: ", "Exception2 --->" + e);
        }
        return Settingsobj;
    }

    // get Setting content from Setting jsonobject
    public static String ReadJsonFileAndReturnJSONObject(String FileName, String ProjectName, String Foldername, String Keyname, String Paravalue) {
        String PKname = null;
        try {
            JSONObject Settingsobj = new JSONObject(FileWrite.loadJSONFromAssetCommon(FileName));
            JSONObject SettingName = Settingsobj.getJSONObject(ProjectName).getJSONObject(Foldername).getJSONObject(Keyname);

            if (SettingName.has(Paravalue))
                PKname = SettingName.getString(Paravalue);

        } catch (Exception e) {
            Log.e("CCDT :: ", "Exception --->" + FileName + "  " + e);
        }
        return PKname;
    }

    /**
     * Reads ParaName under keyname from the Settings.json branch Appname → littleIndian; null when
     * any part is absent.
     */
    public static String SettingsKeyValue(String keyname, String ParaName) {
        String Settings = null;
        try {

            Settings = ReadJsonFileAndReturnJSONObject(finename, Appname, littleIndian, keyname, ParaName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Settings;
    }

    /**
     * Builds one request from the current RequestParams and starts the service with it. Subscribe
     * chooses its register list by data id, and every other command sends empty lists with a fixed
     * count. An unknown command id sends nothing.
     */
    public static void sendRequestToService(Context context) {

        String DataID = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getRequestParam();

        int period = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getPeriodicity();

        int commandID = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getCommandId();

        switch (commandID) {

            case AppConstant.SUBSCRIBE_COMMAND_ID:
                ArrayList SubscibeList = new ArrayList<>();
                // The data id is saved as "ResponseFor" before the request goes out, so the stored
                // value names the data set this subscription asks for.
                PrefManager.setStringDefaults("ResponseFor",DataID,CCDTDiagApp.getAppContext());
                if (DataID.equals("ActiveFault")) {
                    // The list is ActiveFaultID followed by 0x115 up to 0x114 +
                    // TotalActiveFaultID. With a total of 3 it is ActiveFaultID, 0x115, 0x116,
                    // 0x117.
                    SubscibeList.add(AppConstant.ActiveFaultID);
                    for (int i = 1; i <= AppConstant.TotalActiveFaultID; i++) {
                        SubscibeList.add(0x114 + i);
                    }
                } else if (DataID.equals("CustomConfigId")) {
                    // The custom and graph lists are stored as JSON string arrays in the config
                    // preferences. Gson returns null for a missing preference: for GraphID the
                    // method then returns without sending, while for CustomConfigId the null list
                    // is sent with a count of 0.
                    SubscibeList = new Gson().fromJson(PrefManager.getConfigParams("CustomConfigId", CCDTDiagApp.getAppContext()), new TypeToken<List<String>>() {
                    }.getType());
                } else if (DataID.equals("GraphID")) {
                    SubscibeList = new Gson().fromJson(PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()), new TypeToken<List<String>>() {
                    }.getType());
                    if (SubscibeList == null) {
                        return;
                    }
                } else {
                    if (AppConstant.hmParameterID.containsKey(DataID)) {
                        // The constant list is copied into a new ArrayList, so the remove(4) calls
                        // below do not change AppConstant.hmParameterID. An unknown data id keeps
                        // the empty list created above.
                        SubscibeList = new ArrayList<>(AppConstant.hmParameterID.get(DataID));
                        if (DataID.equals("CarConfigurationid")) {
                            if (!(VersionChecker.vcmVersionCheck(PrefManager.getStringDefault("VCMVersion",CCDTDiagApp.getAppContext())))) {
                                // The int literal selects remove(int index), so the fifth entry is
                                // dropped when vcmVersionCheck fails for the stored VCM version.
                                // The list must hold at least five entries, or this throws
                                // IndexOutOfBoundsException.
                                SubscibeList.remove(4);
                            }
                        } else if (DataID.equals("FactoryConfiguration")) {
                            if (!(VersionChecker.vcmVersionCheck(PrefManager.getStringDefault("VCMVersion",CCDTDiagApp.getAppContext())))) {
                                SubscibeList.remove(4);
                            }
                        }
                    }
                }
                // The list is published before the service starts, so the value in
                // currentReqParams is the one for this request.
                CCDTReqAndRespManager.currentReqParams = SubscibeList;
                // A null list (the CustomConfigId case) is sent with a count of 0 rather than
                // calling size() on null.
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0, PrefManager.getIntDefault("SessionID",context), period, 0, SubscibeList == null ? 0 : SubscibeList.size(), SubscibeList, new ArrayList<>(), new byte[]{}, "Subscribe", "Subscribe Request");
                break;

            case AppConstant.UNSUBSCRIBE_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0, PrefManager.getIntDefault("SessionID",context), period, 0, 0, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe", "UnSubscribe Request");
                break;

            // All upgrade commands share one call that passes AppConstant.Response_Minor_Seq, a
            // zero period and empty lists with a count of 0.
            case AppConstant.UPGRADE_START_COMMAND_ID:
            case AppConstant.UPGRADE_HEADER_COMMAND_ID:
            case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID:
            case AppConstant.UPGRADE_COMPLETE_COMMAND_ID:
            case AppConstant.UPGRADE_CANCEL_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, AppConstant.Response_Minor_Seq, PrefManager.getIntDefault("SessionID",context), 0, 0, new ArrayList<String>().size(), new ArrayList<>(), new ArrayList<>(), new byte[]{},"","");
                break;

            case AppConstant.FAULTLIST_ALL_COMMAND_ID:
                // The three fault-list commands pass 0x01 and a count of 1 with empty lists; they
                // differ only in the command id and the description text.
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0x01, PrefManager.getIntDefault("SessionID",CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe","Fault List Request");
                break;

            case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0x01, PrefManager.getIntDefault("SessionID",CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe","Fault Since Reset Request");
                break;

            case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0x01, PrefManager.getIntDefault("SessionID",CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe","Fault List Attribute Request");
                break;

            case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID:
                // FaultListId is empty whenever this runs, so the snapshot request is sent with a
                // count of 0.
                List<String> FaultListId = new ArrayList<>();
                CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 0x01, PrefManager.getIntDefault("SessionID",context), 0, 0, FaultListId.size(), new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe","Fault Snapshot List  Request");
                break;

            default:
        }
    }

    public static void sendUnsubscribeRequest() {
        // Sends only when the previous request was periodic. RequestParams is overwritten with the
        // unsubscribe command, so after this call it no longer holds the earlier subscription.
        if (AppConstant.isPrevOnePeriodicReq) {
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UNSUBSCRIBE_COMMAND_ID, "", 0);
            sendRequestToService(CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Same navigation as ReadJsonFileAndReturnJSONObject, but returns the whole object at
     * paramname. Any failure is printed and yields null.
     */
    public static JSONObject LoadJsonFileDetails(String FileName, String ProjectName, String Foldername, String paramname, Context context) {
        JSONObject Settingsobj = null;
        try {
            JSONObject jsonObject = new JSONObject(FileWrite.loadJSONFromAssetCommon(FileName));
            Settingsobj = jsonObject.getJSONObject(ProjectName).getJSONObject(Foldername).getJSONObject(paramname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Settingsobj;
    }

    /**
     * Returns a copy of the last two bytes; throws for arrays shorter than two bytes.
     */
    public static byte[] copyLastTwoArrayOfRange(byte[] bytes) {
        return Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length);
    }

    /**
     * Copies the first three bytes into a 20-byte array and leaves bytes 3 to 19 zero. The input
     * must have at least three bytes.
     */
    public static byte[] threeByteConvertintoTwentyByte(byte[] mybytarry) {
        byte[] ret = new byte[20];
        ret[0] = mybytarry[0];
        ret[1] = mybytarry[1];
        ret[2] = mybytarry[2];
        for (int i = 3; i < 20; i++) {
            ret[i] = (byte) (0 & 0xFF);
        }
        return ret;
    }

    /**
     * "12.345" becomes 1234.5, which Math.round takes to 1235, since halves round up. Null or
     * empty input gives 0; non-numeric text throws NumberFormatException to the caller.
     */
    public static int StringIntoMultipleFactorHundred(String data) {
        int Databit;
        if (data != null && !data.isEmpty()) {
            Databit = (int) Math.round(Double.parseDouble(data) * 100);
        } else {
            Databit = 0;
        }
        return Databit;
    }

    /**
     * Floating-point division, so 215 gives 21.5 rather than 21.
     */
    public static double IntDivedbyTen(int data) {

        return data / 10.0;
    }

    public static int StingIntoMultipleFactorTen( String data) {
        int Databit;
        if (data != null && !data.isEmpty()) {
            double output;

            // When the default language is Spanish and the text has a comma, it is parsed as a
            // Spanish decimal, so "12,34" gives 12.34 and then 123. Any other input must use a
            // dot, as Double.parseDouble requires.
            if (Locale.getDefault().getLanguage().equals("es") && data.contains(",")) {
                NumberFormat nf = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nf = NumberFormat.getInstance(Locale.forLanguageTag("es"));
                }
                Number number = null;
                try {
                    number = nf.parse(data);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                output = number.doubleValue();
            }
            else
                output = Double.parseDouble(data);

            Databit = (int) Math.round(output * 10);
        } else {
            Databit = 0;
        }
        return Databit;
    }

    /**
     * Looks only at the second byte; the array must hold at least two bytes.
     */
    public static boolean isInvalidMessageCount(byte[] bytes) {

        // invalid message counters are 0x0A, 0x0B and 0x0C
        return bytes[1] == 0x0A || bytes[1] == 0x0B || bytes[1] == 0x0C;
    }

    /**
     * Treats the UTF-8 bytes as one positive BigInteger and prints it in lower-case hex, so "AB"
     * gives "4142". Leading zero bytes vanish, so a string starting with U+0001 yields "1…" rather
     * than "01…", and an empty string gives "0". A null string is caught, and the method returns
     * null.
     */
    public static String toHex(String str) {
        String hex = null;
        try {
            hex = String.format("%x", new BigInteger(1, str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex;
    }

    /**
     * Derives a key from seed in 32 rounds. Each round adds k0 to the running sum v0Finalkey, then
     * updates v1Interkey from v0ghostKey and v0ghostKey from the new v1Interkey using shifts, k1,
     * the sum, XOR and OR. The two halves are masked to 32 bits with delta after every update, and
     * the result is their XOR, which always lies between 0 and 0xFFFFFFFF.
     */
    public static long SeedKeyGen(long seed) {

        long v0ghostKey, v1Interkey, Tempseed;
        long v0Finalkey = 0;
        long delta = 0xffffffffL;

        // k0 holds, from low byte to high, C0, C1, C4, C2, and k1 holds C2, C3, C5, C0. The
        // ~0xFFFFFF masks keep only bits 24 and up of the shifted constant.
        long k0 = (C0 & 0xFFL) | (C1 << 8 & 0xFF00L) | (C4 << 16 & 0xFF0000L) | (C2 << 24 & ~0xFFFFFFL);
        long k1 = (C0 << 24 & ~0xFFFFFFL) | ((C2 & 0xFFL) | (C3 << 8 & 0xFF00L) | (C5 << 16 & 0xFF0000L));

        // Only the first half starts masked. The second half starts as the raw seed and is masked
        // only after the first round's addition.
        v0ghostKey = (seed ^ C1) & delta;
        v1Interkey = seed;

        for (int i = 0; i < 32; i++) {
            v0Finalkey += k0;
            Tempseed = ((v0ghostKey << 4) + k1) | ((v0ghostKey + v0Finalkey) ^ ((v0ghostKey >> 5) + k1));
            v1Interkey = (v1Interkey + Tempseed) & delta;
            Tempseed = (((v1Interkey << 4) + k1) ^ (v1Interkey + v0Finalkey)) | ((v1Interkey >> 5) + k1);
            v0ghostKey = (v0ghostKey + Tempseed) & delta;
        }

        return (v1Interkey & delta) ^ (v0ghostKey & delta);
    }

    /**
     * Accepts an optional minus sign, digits, and an optional fraction with at least one digit:
     * "-12.5" passes, while "12.", ".5" and "+3" fail. Null or empty gives false.
     */
    public static boolean NumberValidation(String property) {
        if (property != null && !property.isEmpty()) {
            if (property.matches("-?\\d+(\\.\\d+)?")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Each field is what is left after the larger unit is taken out: 3725000 ms is 1 h, 62 − 60 =
     * 2 min and 3725 − 3720 = 5 s, giving "01:02:05". Hours do not wrap at 24, so 90000000 ms
     * gives "25:00:00".
     */
    public static String formatHHMMSS(long Times) {

        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Times),
                TimeUnit.MILLISECONDS.toMinutes(Times) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Times)),
                TimeUnit.MILLISECONDS.toSeconds(Times) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Times)));
    }

    /**
     * Maps a millisecond count to a fixed label, such as 300000 to "5 min" or 15000 to "15s". Any
     * other value is shown in seconds, so "20000" gives "20.0 Sec". The match compares the parsed
     * number's string, so "0300000" still gives "5 min". Text that is not an int is caught and
     * returns "".
     */
    public static String timeoutDataInterpretation(String timeoutValue) {

        String timeoutinterpreted = "";

        try {
            long timeoutreceived = Integer.parseInt(timeoutValue);
            if ((timeoutreceived + "").equals("300000"))
                return "5 min";
            else if ((timeoutreceived + "").equals("600000"))
                return "10 min";
            else if ((timeoutreceived + "").equals("900000"))
                return "15 min";
            else if ((timeoutreceived + "").equals("1200000"))
                return "20 min";
            else if ((timeoutreceived + "").equals("1500000"))
                return "25 min";
            else if ((timeoutreceived + "").equals("1800000"))
                return "30 min";
            else if ((timeoutreceived + "").equals("2700000"))
                return "45 min";
            else if ((timeoutreceived + "").equals("3600000"))
                return "1:00 h";
            else if ((timeoutreceived + "").equals("4500000"))
                return "1:15 h";
            else if ((timeoutreceived + "").equals("5400000"))
                return "1:30 h";
            else if ((timeoutreceived + "").equals("6300000"))
                return "1:45 h";
            else if ((timeoutreceived + "").equals("7200000"))
                return "2:00 h";
            else if ((timeoutreceived + "").equals("15000"))
                return "15s";
            else if ((timeoutreceived + "").equals("30000"))
                return "30s";
            else if ((timeoutreceived + "").equals("45000"))
                return "45s";
            else if ((timeoutreceived + "").equals("60000"))
                return "1:00 min";
            else if ((timeoutreceived + "").equals("75000"))
                return "1:15 min";
            else if ((timeoutreceived + "").equals("90000"))
                return "1:30 min";
            else if ((timeoutreceived + "").equals("105000"))
                return "1:45 min";
            else if ((timeoutreceived + "").equals("120000"))
                return "2:00 min";
            else {
                double temp = 0.001 * timeoutreceived;
                try{
                    timeoutinterpreted = temp +" Sec";

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeoutinterpreted;
    }

    /**
     * Appends the bits of bitValue to bytearray, least significant bit first, then pads with zeros
     * to 16 entries. For example, "5" is binary "101", padded to "0101", so it appends 1,0,1,0 and
     * then 12 zeros. The binary string is parsed back as a decimal int only so %04d or %08d can
     * left-pad it. The return value is the last digit read, which is the lowest bit, so "5"
     * returns 1.
     */
    public static int intTo16bit(String bitValue, Vector bytearray) {

        int b = 0;
        int num[] = new int[8]; //storing 8 elements of static set of data
        int num1[] = new int[4];

        try {
            // A negative value has a 32-character binary string that does not fit an int here. The
            // exception is caught, nothing is appended, and 0 is returned.
            int ii = Integer.parseInt(bitValue);
            String binaryString = Integer.toBinaryString(ii);
            ii = Integer.parseInt(binaryString);
            String st;
            if (binaryString.length() > 0x04) {
                st = String.format("%08d", ii);
                for (int j = 0; j < 8; j++) {
                    b = Integer.parseInt(Character.toString(st.charAt(j)));
                    num[j] = b;
                }
                for (int j = 7; j >= 0; j--) {
                    bytearray.add(num[j]);
                }
            } else {
                st = String.format("%04d", ii);
                for (int j = 0; j < 4; j++) {
                    b = Integer.parseInt(Character.toString(st.charAt(j)));
                    num1[j] = b;
                }
                for (int j = 3; j >= 0; j--) {

                    bytearray.add(num1[j]);
                }
            }
            // Eight bits are followed by 8 zeros and four bits by 12 zeros, so either branch
            // leaves 16 new entries for values from 0 to 255.
            if (st.length() > 0x04) {
                for (int i = 0; i < 8; i++) {
                    bytearray.add(0);
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    bytearray.add(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;

    }

    /**
     * Adds i calendar days to 1 January 1984 and formats the result as "yyyy:MM:dd", so i = 31
     * gives "1984:02:01". A negative i goes back before that date. The default time zone and
     * locale are used for both parsing and formatting.
     */
    public static String msToCalendarDays(int i) throws ParseException {

        String date_final = "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy:MM:dd");
            Date date = inputFormat.parse("01/01/1984");
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_MONTH, i);
            date = c.getTime();
            date_final = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date_final;
    }

    /**
     * Compares dotted versions one level at a time. It returns 0 when the strings are equal after
     * padding, 1 when MinSWV is higher at the first level that differs, 2 when CurrentSWV is
     * higher, and -1 when the strings differ but no level does.
     */
    public static int VersionCompare(String MinSWV, String CurrentSWV) {

        int countMinDotsRem = StringUtils.countMatches(MinSWV, ".");
        int countUsrDotsRem = StringUtils.countMatches(CurrentSWV, ".");

        String leftOver = "";
        String rightOver = "";

        if(countMinDotsRem != countUsrDotsRem)
        {
            // The version with fewer dots is padded with ".0" levels, so "2.1" against "2.1.3"
            // becomes "2.1.0", and both arrays then have the same length.
            int countDotsRem = Math.abs(countMinDotsRem-countUsrDotsRem);

            if(countMinDotsRem > countUsrDotsRem)
            {
                for ( int i=1; i<=countDotsRem; i++  )
                {
                    CurrentSWV= CurrentSWV + ".0";
                }
            }
            else
            {
                for ( int i=1; i<=countDotsRem; i++  )
                {
                    MinSWV= MinSWV + ".0";
                }
            }
        }

        if (MinSWV.equals(CurrentSWV)) {
            return 0;
        } else {

            String[] levels = org.apache.commons.lang3.StringUtils.split(MinSWV, ".");
            String[] rightlevels = org.apache.commons.lang3.StringUtils.split(CurrentSWV, ".");
            int len = levels.length;
            for (int i = 0; i < len; i++) {

                leftOver = "";
                for (char c : levels[i].toCharArray()) {

                    // Each letter becomes its two-digit position in the lower-case alphabet, with
                    // 'a' as "01" and 'k' as "11", so the level "3b" becomes "302".
                    if (Character.isLetter(c)) {
                        int position = c - 'a' + 1;
                        if (position < 10) {
                            leftOver += String.valueOf("0" + position);
                        } else {
                            leftOver += String.valueOf(position);
                        }
                    } else {
                        leftOver += String.valueOf(c);
                    }
                }

                rightOver = "";
                for (char c : rightlevels[i].toCharArray()) {

                    if (Character.isLetter(c)) {
                        int position = c - 'a' + 1;
                        if (position < 10) {
                            rightOver += String.valueOf("0" + position);
                        } else {
                            rightOver += String.valueOf(position);
                        }
                    } else {
                        rightOver += String.valueOf(c);
                    }
                }

                // The leading "1" keeps leading zeros significant, so "05" becomes 105 and "5"
                // becomes 15, and they compare as different. A level longer than nine characters
                // after letter expansion overflows int, and parseInt then throws.
                levels[i] = "1" + leftOver;
                rightlevels[i] = "1" + rightOver;

                int minimumSWVVersion = Integer.parseInt(levels[i]);
                int currentSWVVersion = Integer.parseInt(rightlevels[i]);

                if (minimumSWVVersion != currentSWVVersion) {
                    if (minimumSWVVersion > currentSWVVersion) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Stores a copy of values as one Gson JSON string under key in the default shared preferences.
     * apply() writes to disk asynchronously.
     */
    public static void setDefaultsArrList(String key, ArrayList<Object> values, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        ArrayList<Object> tmp = new ArrayList<Object>();
        tmp.addAll(values);
        String json = gson.toJson(tmp);
        prefs.putString(key, json);
        prefs.apply();
    }

    /**
     * Reads the JSON back into a list of plain objects. A missing key gives a null string, and
     * Gson then returns null. Because the element type is Object, Gson returns JSON numbers as
     * Double, so a stored 5 comes back as 5.0.
     */
    public static ArrayList<Object> getDefaultsArrList(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<Object>>() {
        }.getType();
        return (ArrayList<Object>) fromJson(json, type);
    }

    public static Object fromJson(String json, Type classOfT) {
        return new Gson().fromJson(json, classOfT);
    }

    /**
     * Parses Response, takes its "Parameters" object as a map of Property, and collects each
     * entry's Display value in the order of the map Gson builds. HTML escaping is turned off so
     * characters such as '<' or '=' in the nested JSON stay as they are. A missing "Parameters"
     * key or malformed JSON is caught, and the vector is returned with whatever was added before.
     */
    public static Vector getParametersValues(String Response) {

        Gson gson = new Gson();
        Vector ParametersName = new Vector();
        if (Response != null) {
            try {
                if (Response != "") {
                    JsonElement jsonElement = gson.fromJson(Response, JsonElement.class);
                    if (jsonElement != null && !jsonElement.isJsonNull()) {
                        JsonObject jsonobject = jsonElement.getAsJsonObject();
                        if (jsonobject != null && !jsonobject.isJsonNull()) {
                            String Parameters = jsonobject.get("Parameters").toString();
                            Gson gson1 = new GsonBuilder().disableHtmlEscaping().create();
                            Type PropertyType = new TypeToken<Map<String, Property>>() {
                            }.getType();
                            Map<String, Property> hashMap = gson1.fromJson(Parameters, PropertyType);
                            LinkedHashMap<String, Property> filteredPropertiesLinkedHashMap = new LinkedHashMap<>(hashMap);
                            for (Map.Entry<String, Property> entry : filteredPropertiesLinkedHashMap.entrySet()) {
                                Property object = entry.getValue();
                                ParametersName.add(object.Display);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ParametersName;
    }

    /**
     * Shows message, optionally prefixed by the string resource resId, where -1 means no prefix.
     * Nothing happens when there is no application context.
     */
    public static void showToastAtCenter(int resId, String message, int length, int gravity) {
        Context mContext = CCDTDiagApp.getAppContext();
        if (mContext == null) {
            return;
        }
        Toast toast;
        if(resId!=-1) {
            toast = Toast.makeText(mContext, mContext.getString(resId) + message, length);
        }else {

            toast = Toast.makeText(mContext, message, length);
        }


        // From Android 11 on, getView() returns null for text toasts and setGravity has no effect
        // on them, so gravity and the cyan text colour are applied only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(gravity, 0, 0);
            TextView messageTextView = (TextView) toast.getView().findViewById(android.R.id.message);
            messageTextView.setTextColor(Color.CYAN);
        }
        toast.show();

    }


    /**
     * Maps display names to the "Register" values in the subscribedata section of
     * CCDT_SubscribeData.json. Each value is added as stored, either a number or a string.
     * "Vehicle Time" adds two registers, 0x15 and 0x16. A name with no matching entry throws
     * JSONException, which is logged, and the list found so far is returned.
     */
    public static ArrayList<Object> getRegisterValueUsingParamName(Context mContext, List<String> liveParam) {
        ArrayList<Object> regIdList = new ArrayList<>();
        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json")).getJSONObject("CCDT").getJSONObject("Data" + "ID").getJSONObject("subscribedata");

            for (int i = 0; i < liveParam.size(); i++) {
                String paramName = liveParam.get(i);
                    // A name is cut at its first colon, unless the colon belongs to "Timeout:".
                    // That text is hidden before the cut and restored after it, so "Speed: 12"
                    // looks up "Speed", while "Timeout: Idle" looks up "Timeout: Idle" unchanged.
                    if(paramName.contains("Timeout:"))
                        paramName = paramName.replace("Timeout:","Timeout");

                if (paramName.contains(":"))
                    paramName = paramName.substring(0, paramName.indexOf(":"));
                if (paramName.equals("Vehicle Time")) {
                    regIdList.add(0x15);
                    regIdList.add(0x16);
                } else {
                    if(paramName.contains("Timeout"))
                        paramName = paramName.replace("Timeout","Timeout:");
                    JSONObject paramObj = jsonObj.getJSONObject(paramName);
                    Object regId = paramObj.get("Register");
                    regIdList.add(regId);
                }
            }
        } catch (JSONException e) {
            Log.e("Json Exception --->", "(" + e + ")");
        }
        return regIdList;
    }


    /**
     * Reverse lookup: each subscribedata entry whose Register equals one of the ids adds its name,
     * once for each matching id. The output follows the JSON key order, not the order of regId.
     */
    public static ArrayList<String> getParamNameUsingRegisterValue(List<Integer> regId) {
        ArrayList<String> paramList = new ArrayList<>();
        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json")).getJSONObject("CCDT").getJSONObject("Data" + "ID").getJSONObject("subscribedata");

            Iterator paramterlst = jsonObj.keys();
            Object getRegId = null;
            while (paramterlst.hasNext()) {

                String resultdes = (String) paramterlst.next();
                JSONObject paramterobj = jsonObj.getJSONObject(resultdes);

                for (int i = 0; i < regId.size(); i++) {
                    int reg = regId.get(i);
                    getRegId= paramterobj.get("Register");
                    // Integer.equals matches only registers that org.json returns as Integer, so
                    // registers stored as JSON strings never match.
                    if (getRegId.equals(reg))
                        paramList.add(resultdes);

                }
            }
        } catch (JSONException e) {
            Log.e("Json Exception --->", "(" + e + ")");
        }
        return paramList;
    }

    /**
     * Tries every start position from the end backwards, using a case-insensitive regionMatches.
     * For example, "Engine Speed" and "SPEED" match at index 7. Null arguments give false, and an
     * empty search string gives true.
     */
    public static boolean containsIgnoreCase(String str, String searchStr)     {
        if(str == null || searchStr == null) return false;

        final int length = searchStr.length();
        if (length == 0)
            return true;

        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, length))
                return true;
        }
        return false;
    }


    /**
     * Splits the array into chunks of size bytes, with a shorter last chunk, so 10 bytes with size
     * 4 give chunks of 4, 4 and 2. copyOfRange zero-fills past the end, and the last chunk is then
     * cut to mod bytes. An empty input gives a zero-length result, and a size of 0 throws
     * ArithmeticException.
     */
    public static byte[][] bytesplit(byte[] ChunkHEx, int size) {

        byte[][] ret;
        int mod = ChunkHEx.length % size;

        if (ChunkHEx.length % size == 0) {
            ret = new byte[ChunkHEx.length / size][];
        } else {
            ret = new byte[ChunkHEx.length / size + 1][];

        }
        for (int i = 0, start = 0, end = size; i < ChunkHEx.length; i++, start += size, end += size) {
            byte[] d = Arrays.copyOfRange(ChunkHEx, start, end);

            ret[i] = new byte[size];

            ret[i] = d;

            // The loop counter runs over bytes, not chunks, so this break is what ends the loop
            // once the last chunk is filled.
            if (i == ret.length - 1) {

                if (ChunkHEx.length % size != 0) {
                    ret[i] = Arrays.copyOf(ret[i], mod);
                }

                break;
            }
        }

        return ret;
    }

    /**
     * Splits the image the same way as bytesplit, then returns deep copies through
     * cloneByteArrayToFourByte, which also records the total byte count in AppConstant.imagesize.
     */
    public static byte[][] bytesplitForHex(byte[] ChunkHEx, int size, Context mContext) {
        byte[][] ret;
        int mod = ChunkHEx.length % size;
        if (ChunkHEx.length % size == 0) {
            ret = new byte[ChunkHEx.length / size][];
        } else {
            ret = new byte[ChunkHEx.length / size + 1][];
        }
        for (int i = 0, start = 0, end = size; i < ChunkHEx.length; i++, start += size, end += size) {
            byte[] d = Arrays.copyOfRange(ChunkHEx, start, end);

            ret[i] = new byte[size];

            ret[i] = d;

            if (i == ret.length - 1) {

                if (ChunkHEx.length % size != 0) {
                    ret[i] = Arrays.copyOf(ret[i], mod);
                }

                break;
            }
        }

        List<byte[]> finalArr = new ArrayList<>();
        for (int i = 0; i < ret.length; i++) {
            AppUtility.packetIgnore(ret[i]);
            finalArr.add(ret[i]);
        }
        return cloneByteArrayToFourByte(new ArrayList<byte[]>(finalArr));

    }

    /**
     * Deep-copies every chunk and stores the sum of their lengths in the shared
     * AppConstant.imagesize. That sum equals the length of the array before splitting, and it is
     * overwritten on every call.
     */
    static byte[][] cloneByteArrayToFourByte(ArrayList<byte[]> array){

        byte[][] bytearray = new byte[array.size()][];
        int Imagesize =0;

        for (int i = 0; i < bytearray.length; i++) {

            bytearray[i] = new byte[array.get(i).length];
            System.arraycopy(array.get(i), 0, bytearray[i], 0, array.get(i).length);
            Imagesize = Imagesize + array.get(i).length;
        }

        AppConstant.imagesize = Imagesize;

        return bytearray;
    }

    /**
     * Returns false at the first byte that is not 0xFF and true otherwise, so {0xFF, 0xFF} and an
     * empty array give true, while {0xFF, 0x00} gives false.
     */
    static boolean packetIgnore(byte[] finalIgnore){

        boolean isEmpty = false;

            for(int j=0; j<finalIgnore.length;j++){
                if(finalIgnore[j] != (byte)0xFF){
                    isEmpty = false;
                    return isEmpty;
                }else{
                    isEmpty = true;
                    continue;
                }
            }

            isEmpty = true;
            return isEmpty;
    }

    public static byte[] copyTwoArrayCopyOfRange(byte[] response) {
        return Arrays.copyOfRange(response, 0, 2);
    }

    /**
     * Returns bytes 6, 7 and 8, so the response must be at least nine bytes long.
     */
    public static byte[] copyLastThreeWithoutCRC(byte[] response){

        return Arrays.copyOfRange(response, 6, 9);
    }

    /**
     * sendUnsubscribeRequest runs first, before the session and access-level flags, the popup and
     * car-type flags, and both response sequence counters are reset.
     */
    public static void clearCurrentSession() {
        AppUtility.sendUnsubscribeRequest();
        CCDTReqAndRespManager.isSessionCreate = false;
        CCDTReqAndRespManager.isAccessLevel = false;
        AppConstant.versonCheckPopUpShowed = false;
        AppConstant.isCartypeEnabled = false;
        AppConstant.Response_Major_Seq = 0x00;
        AppConstant.Response_Minor_Seq = 0x00;
    }

    /**
     * Takes the one-shot "car_status_res" preference. When it is 2 or 0, that value is copied into
     * "car_status_val" and 106 is returned; otherwise the argument comes back unchanged. The
     * preference is reset to -1 every time, so a second call returns the argument.
     */
    public static int setCarStatus(int current_carStatus){

        int Status = current_carStatus ;
        if( PrefManager.getIntDefault("car_status_res",CCDTDiagApp.getAppContext()) == 2 ){
            PrefManager.setIntDefaults("car_status_val",2,CCDTDiagApp.getAppContext());
            Status = 106; // default
        } else if( PrefManager.getIntDefault("car_status_res",CCDTDiagApp.getAppContext()) == 0 ){
            PrefManager.setIntDefaults("car_status_val",0,CCDTDiagApp.getAppContext());
            Status = 106; // default
        }
        PrefManager.setIntDefaults("car_status_res",-1,CCDTDiagApp.getAppContext());
        return Status;
    }

    /**
     * Returns a copy of the current configuration with fontScale set to 1 and, on Android 7.0 and
     * later, densityDpi set to the stable device density. This removes the user's font-size and
     * display-size scaling. The copy is only returned here; the caller has to apply it.
     */
    public static Configuration applyDefaultScreenConfig(Context mContext) {
        Configuration configuration = new Configuration(mContext.getResources().getConfiguration());
        configuration.fontScale = 1;
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }

        return configuration;
    }

    /**
     * Reads the text between the first '[' and the first ']' as comma-separated values through
     * Byte.decode, which accepts decimal, "0x" or "#" hex, and leading-zero octal, so "[1,0x7F]"
     * gives {1, 127}. Values must have no spaces, because Byte.decode does not trim.
     */
    public static byte[] getByteArrFromString(String str){
        String[] byteValues = new String[0];
        String b = str.substring(str.indexOf("[")+1,str.indexOf("]"));
        if(b.contains(",")){
            byteValues = b.split(",");
        }
        byte[] bytes = new byte[byteValues.length];

        for (int i=0, len=bytes.length; i<len; i++) {
            bytes[i] = Byte.decode(byteValues[i]);
        }

        return bytes;
    }

    /**
     * Concatenates the arrays in argument order into one new array; a null argument throws.
     */
    public static byte[] combineFiveByteArray(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e){

        ByteBuffer buff = ByteBuffer.wrap(new byte[a.length + b.length + c.length + d.length + e.length]);
        buff.put(a);
        buff.put(b);
        buff.put(c);
        buff.put(d);
        buff.put(e);
        return buff.array();
    }


    /**
     * 100 °C gives 212 °F.
     */
    public static double CelsiusToFahrenheit(double tempCelsius){
        return tempCelsius * (9.0 / 5.0) + 32;
    }

    /**
     * 212 °F gives 100 °C.
     */
    public static double FahrenheitToCelsius(double tempFahrenheit){
        return (tempFahrenheit - 32) * (5.0 / 9.0);
    }

    /**
     * Keeps the low 32 bits, low byte first; higher bits of value are dropped.
     */
    public static byte[] LongToFourByteArray(long value){

        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value);
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);
        return bytes;
    }

    /**
     * Same little-endian layout for an int, so -1 gives four 0xFF bytes.
     */
    public static byte[] bigIntToByteArray(final int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i);
        result[1] = (byte) (i >> 8);
        result[2] = (byte) (i >> 16);
        result[3] = (byte) (i >> 24);

        return result;
    }

    /**
     * 100 km/h gives 62.1371 mph.
     */
    public static double kmphTOmph(double kmphspeed){

        return kmphspeed * 0.621371;
    }

    /**
     * 60 mph gives about 96.56 km/h.
     */
    public static double mphTOkmph(double mphspeed){

        return mphspeed * 1.60934350210102;
    }
}
