/*
 * Builds the request frames the diagnostic app sends to a device identified by focmanID, and
 * decodes fields out of its responses, using fixed byte offsets throughout. Frames built here
 * start with the device id at byte 0 and the sequence number at byte 3. The data argument sits at
 * bytes 4 and 5, plus one in the three download-stage frames, and outside writeRequest the
 * register sits at bytes 6 and 7; after that come a length or payload-size field and bytes
 * specific to each request. Several methods read shared state rather than arguments: PrefManager
 * values (SecurityVersion, NewSeedKey, selectedUpgradeFile), AppConstant image fields and its
 * ccdtPacket, and a subscribe-data JSON file. The decoders return strings, integer lists or maps
 * built from slices of a response array.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;
import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.cc.ccdtdiagapp.utilities.upgrade.Group;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

/**
 * All members are static, and all are package-private except getPacketsForMotOrHex. Apart from TAG
 * the class has no fields, so any state carried between calls lives in PrefManager and
 * AppConstant.
 */
public class CCDTReqAndResUtility
{
    private static final String TAG="CCDTReqAndResUtility";

    /**
     * Session Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] sessionRequestSetValue(int focmanID, int sequenceNo, int data, int register)
    {


        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,global_payloadSize,global_OCSeqID;
        byte userType, version_major, version_minor, version_micro, table_version_major, table_version_minor, current_access_level, startAccessLevel;
        ByteBuffer registerbytes,dataBytes;

        // The result is 18 bytes. Byte 8 is the payload size, and bytes 9 and 17 both take
        // Session_Reserved. Bytes 10 to 16 carry the requester type, the three tool-version bytes,
        // the two table-version bytes and the access level, all taken from AppConstant rather than
        // from arguments.
        global_deviceID=(byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.Session_Response;
        global_reservedBit=(byte) AppConstant.Session_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;
        global_payloadSize=(byte) AppConstant.Session_Payload_Size;
        global_OCSeqID = (byte) AppConstant.Session_Reserved;
        userType=(byte) AppConstant.Session_Requester_type;
        version_major=(byte) AppConstant.Session_Tool_version_Major_index;
        version_minor=(byte) AppConstant.Session_Tool_version_Minor_index;
        version_micro=(byte) AppConstant.Session_Tool_version_Micro_index;
        table_version_major=(byte) AppConstant.Session_Tool_table_version_Major_index;
        table_version_minor=(byte) AppConstant.Session_Tool_table_version_Minor_index;
        current_access_level=(byte) AppConstant.Session_Access_Level;
        startAccessLevel=(byte) AppConstant.Session_Reserved;
        // register is cast to byte before the two-byte conversion, so only its low eight bits
        // reach bytes 6 and 7; data is passed uncast.
        registerbytes = AppUtility.IntegerToTwobyteArray((byte) register);
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        byte[] session_Protocol_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1), global_payloadSize, global_OCSeqID, userType, version_major, version_minor,version_micro,table_version_major,
                table_version_minor,current_access_level,startAccessLevel};

        return session_Protocol_Request;
    }

    /**
     * Access Level Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] createAccessLevelRequest(int focmanID, int sequenceNo, int data, int register,int accesslevelSeedKey,Context context)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,global_payloadSize,reserved_bits;


        ByteBuffer registerbytes,dataBytes,security_seedkey_val;

        global_deviceID=(byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.AccessLevel_Response;
        global_reservedBit=(byte) AppConstant.AccessLevel_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;
        global_payloadSize=(byte) AppConstant.AccessLevel_Payload_Size;
        reserved_bits=(byte) AppConstant.AccessLevel_Reserved;
        byte[] accesslevel_seed_key=null;

        // The buffer names are crossed: registerbytes holds data and dataBytes holds register. The
        // frame also lists them in that crossed order, so bytes 4 and 5 still carry data and bytes
        // 6 and 7 carry register, matching the other builders.
        registerbytes = AppUtility.IntegerToTwobyteArray(data);
        dataBytes = AppUtility.IntegerToTwobyteArray(register);
        // The stored SecurityVersion picks the frame. A value of 0 gives 12 bytes ending in the
        // two-byte form of accesslevelSeedKey. A value of 1 gives 14 bytes with
        // NewAccessLevel_Payload_Size at byte 8 and four stored key bytes at the end. Any other
        // stored value leaves the result null, so callers must handle null.
        if(PrefManager.getIntDefault("SecurityVersion", context)==0){ //old security
            security_seedkey_val = AppUtility.IntegerToTwobyteArray(accesslevelSeedKey);
            accesslevel_seed_key=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,
                    global_sequenceNumber,registerbytes.get(0),registerbytes.get(1),dataBytes.get(0),dataBytes.get(1),global_payloadSize,reserved_bits,security_seedkey_val.get(0),security_seedkey_val.get(1)};
        } else
        if(PrefManager.getIntDefault("SecurityVersion", context)==1){ //new security
                    /* 4 byte transfer accesslevel seed key */
            byte[] newSeedKey = PrefManager.getByteArrDefaults("NewSeedKey", context);
            // Only the first four bytes of the stored NewSeedKey array are sent, and the array
            // must hold at least four or indexing throws; accesslevelSeedKey is ignored on this
            // path.
            accesslevel_seed_key=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,
                    global_sequenceNumber,registerbytes.get(0),registerbytes.get(1),dataBytes.get(0),dataBytes.get(1),(byte) AppConstant.NewAccessLevel_Payload_Size,reserved_bits,newSeedKey[0],
                    newSeedKey[1],newSeedKey[2],newSeedKey[3]};
        }


        return accesslevel_seed_key;
    }

    /**
     * Subscribe Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forced_data
     * @param dataids
     * @return
     */
    static byte[] createSubscribeRequest(int focmanID, int sequenceNo, int data, int register, int forced_data, int length, ArrayList<Object> dataids)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        byte Force,dataidCount;
        ByteBuffer registerbytes,dataBytes,dataBytes_length;

        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        global_deviceID=(byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.Subscribe_Response;
        global_reservedBit=(byte) AppConstant.Subscribe_Reserved;
        global_sequenceNumber=(byte) sequenceNo;

        // Bytes 8 and 9 give the payload length as two bytes per id plus two for the count and
        // force bytes. With three ids this is 3*2+2 = 8, and the whole frame is 12 + 6 = 18 bytes.
        dataBytes_length = AppUtility.IntegerToTwobyteArray(dataids.size()*2+2);
        Force=(byte)forced_data;
        // The id count at byte 10 comes from the length argument, not from dataids.size(), so the
        // caller must keep the two in step.
        dataidCount=(byte) length;

        byte[] subscribe_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),dataBytes_length.get(0),dataBytes_length.get(1),dataidCount,Force};

        // The buffer is sized for the 12-byte header plus two bytes per id. When dataids is empty
        // nothing is put, so the result is 12 zero bytes rather than the header.
        ByteBuffer data_values = ByteBuffer.allocate(subscribe_Request.length + dataids.size()*2);

        if(dataids.size()>0){
            for(int i=0;i<subscribe_Request.length;i++){
                data_values.put(subscribe_Request[i]);
            }


            for(int i=0;i<dataids.size();i++){

                // Each id is read through toString and Integer.parseInt, so a non-numeric entry
                // throws NumberFormatException out of this method; ids go into the frame in list
                // order.
                byte[] dataid_val=AppUtility.IntegerToTwobyteArray(Integer.parseInt(dataids.get(i).toString())).array();       // get Bytes from 2 bytes

                    data_values.put(dataid_val);

            }
        }


        return data_values.array();
    }

    /**
     * Unsubscribe Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param length
     * @return
     */
    static byte[] createUnsubscribeRequest(int focmanID, int sequenceNo, int data, int register,int length)
    {

        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,payloadSize,reserved;
        ByteBuffer dataBytes,data_lengthBytes,registerbytes;

        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        global_deviceID=(byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.Unsubscribe_Response;
        global_reservedBit=(byte) AppConstant.Unsubscribe_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;

        // The result is a fixed 12-byte frame: payload size and reserved byte at 8 and 9, then the
        // length argument as two bytes at 10 and 11, with no id list.
        payloadSize=(byte) AppConstant.Unsubscribe_Payload_Size;
        reserved=(byte)AppConstant.Unsubscribe_Reserved;
        data_lengthBytes = AppUtility.IntegerToTwobyteArray(length);

        byte[] unsubscribe_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),payloadSize,reserved,data_lengthBytes.get(0),data_lengthBytes.get(1)};

        return unsubscribe_Request;
    }

    /**
     * Write Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forceData
     * @param dataids
     * @param dataValues
     * @return
     */
    static byte[] writeRequest(int focmanID, int sequenceNo, int data, int register, int forceData, ArrayList<Object> dataids, ArrayList<Object> dataValues)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,reserved_bits;
        ByteBuffer dataBytes,registerbytes;
        Vector<String> data_values = new Vector<>();
        Vector<String> data_ids = new Vector<>();

        int dataidlen=0;

        if(!data_values.isEmpty()){
            data_values.clear();
            data_ids.clear();
        }
        // An entry whose value reads "NA" is dropped together with its id, which keeps data_ids
        // and data_values index-aligned. dataValues must hold at least as many entries as dataids,
        // since both are indexed by the same i.
        for(int i=0;i<dataids.size();i++){
            String tempVal = dataValues.get(i).toString();
            if(!"NA".equals(tempVal)){
                try{
                    String tempID=dataids.get(i).toString();
                    data_values.add(tempVal);
                    data_ids.add(tempID);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        global_deviceID=(byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);

        reserved_bits=(byte) 0;
        // Counts only the entries whose value is not "NA". This count is sent in the frame and
        // sizes the register space, even if some of those ids match nothing in the JSON.
        dataidlen= (byte) data_values.size();
        // This 8-byte header differs from the other builders. Bytes 1 and 2 are literal zeros,
        // register is a single byte at 6 keeping only its low eight bits, and byte 7 is zero.
        byte[] write_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),(byte) register,reserved_bits};

        String dataid_val,dataid=null,datasize = null,registerVal = null, datatype = null;
        int fullLength;
        Vector<String> tempid = new Vector<>();
        Vector<String> tempval = new Vector<>();
        Vector<String> data_register = new Vector<>();
        Vector<String> data_length = new Vector<>();
        Vector<String> data_type = new Vector<>();
        ByteBuffer request_values;
        int[] arr = new int[data_values.size()];
        try{
            for(int i=0;i<data_values.size();i++)
            {
                // dataid is taken from dataids and dataid_val from dataValues. The JSON key is
                // matched against the dataids entry, and the dataValues entry is what gets encoded
                // further down.
                dataid = data_ids.get(i).toString().trim();
                dataid_val = data_values.get(i).toString().trim();

                // The JSON file is loaded again on every pass. The key match ignores case, and an
                // id that matches no key adds nothing and leaves its arr slot at 0.
                JSONObject subscribeData = AppUtility.LoadJsonFileDetails("CCDT_SubscribeData.json", "CCDT", "DataID","subscribedata", CCDTDiagApp.getAppContext());
                Iterator<?> keys=subscribeData.keys();
                while(keys.hasNext()) {
                    String key=(String)keys.next();

                    // A match copies the JSON Register, Length and Type strings into parallel
                    // vectors, alongside the value and the JSON's own spelling of the key. Index j
                    // in tempid, tempval, data_register, data_length and data_type therefore
                    // describes one matched id.
                    if (key.equalsIgnoreCase(dataid)) {
                        JSONObject dataIdDetails = subscribeData.getJSONObject(key);

                        tempval.add(dataid_val);
                        tempid.add(key);
                        data_register.add(dataIdDetails.getString("Register"));
                        data_length.add(dataIdDetails.getString("Length"));
                        arr[i] = Integer.parseInt(dataIdDetails.getString("Length").toString());
                        data_type.add(dataIdDetails.getString("Type"));

                    }
                }
            }
        } catch (Exception e) {
            // A missing field, a non-numeric Length or an unreadable file stops the matching loop
            // here. Entries matched before the failure are still encoded below.
            Log.e("CCDT ::", "Exception in Write Window --> "+e);
        }

        int dataSum = 0;
        for (int num : arr) {
            dataSum += num;
        }

        // fullLength reserves two register bytes per counted entry plus each matched Length. For
        // example, two entries with Lengths 2 and 4 give 6 + 2*2 = 10 bytes.
        fullLength =  (dataSum + (dataidlen*2));  /* length of register and data value bytes */
        if(tempid.size()>0){                                         /* If matched dataids Size is greater than 0 */
            request_values = ByteBuffer.allocate(fullLength);      /* For data value */

            for(int i=0;i<tempid.size();i++){

                registerVal = data_register.get(i).toString();
                datasize = data_length.get(i).toString();
                dataid_val = tempval.get(i).toString();
                datatype = data_type.get(i).toString();

                int reg = Integer.parseInt(registerVal);
                // Register bytes are written only for a positive Register. For zero or a negative
                // value those two reserved bytes stay unused, and because the whole backing array
                // is taken later, they end up as trailing zero bytes.
                if(reg>0){                                   /* If register is greater then 0 */
                    registerbytes =  AppUtility.IntegerToTwobyteArray(reg);      /* register data put to data_value bytes array */
                    request_values.put(registerbytes.array());                      /* data_ID bytes data put to data_value array */

                }
                // A value made only of letters is sent as its text bytes; the pattern limits it to
                // ASCII, so each letter is one byte. The text is written whole whatever Length
                // says, and a Length other than 1, 2 or 4 writes no value bytes. Text longer than
                // the space left makes put throw BufferOverflowException, which is not caught.
                if(dataid_val.matches("^[A-Za-z]+$")){                        /* If dataid_val value is String eg: Device Type */
                    byte[] text_bytes = dataid_val.getBytes(Charset.forName("UTF-8"));

                    switch(Integer.parseInt(datasize)) {
                        case 1:
                            request_values.put(text_bytes);                 /* data_ID bytes data put to data_value array */

                            break;
                        case 2:
                            request_values.put(text_bytes);                 /* data_ID bytes data put to data_value array */
                            break;
                        case 4: {
                            request_values.put(text_bytes);                 /* data_ID bytes data put to data_value array */

                            break;
                        }
                    } //end of switch
                } else{
                    // Any other value must parse as a long; otherwise Long.parseLong throws
                    // NumberFormatException, which nothing in this method catches. As with text, a
                    // Length other than 1, 2 or 4 writes nothing.
                    long value = Long.parseLong(dataid_val);
                    switch(Integer.parseInt(datasize)) {

                        /* case statements */
                        case 1: {                                        /* Data Size is equal to 1 */

                            // Size 1 keeps only the low eight bits of value, so 300 is sent as 44.
                            request_values.put((byte) value);                   /* data_ID bytes data put to data_value array */

                            break;
                        }
                        case 2: {                                         /* Data Size is equal to 2 */
                            // Only the exact, case-sensitive Type "sint" goes through
                            // long2bytearray; every other Type uses LongToTwobyteArray.
                            if (datatype.equals("sint")) {
                                request_values.put(AppUtility.long2bytearray(value).array()); /* data_ID sint bytes data put to data_value array */
                            } else {
                                request_values.put(AppUtility.LongToTwobyteArray(value).array()); /* data_ID bytes data put to data_value array */
                            }
                            break;
                        }
                        case 4: {                                           /* Data Size is equal to 4 */

                            request_values.put(AppUtility.LongToFourByteArray(value)); /* data_ID bytes data put to data_value array */
                            break;
                        }
                    } //end of switch
                }

            }

            // payload is fullLength plus two, and only its low eight bits are sent, followed by a
            // zero byte. With fullLength 10 and two counted entries the block reads {12, 0, 2, 0},
            // and the final frame is 8 + 4 + 10 = 22 bytes.
            int payload = fullLength + 2;

            byte[] dataID_bytes = new byte[]{(byte) payload, (byte) 0,(byte) dataidlen,(byte) 0};

            byte[] value_bytes = request_values.array();

            request_values = ByteBuffer.allocate(write_Request.length+dataID_bytes.length+value_bytes.length);

            request_values.put(write_Request);
            request_values.put(dataID_bytes);
            request_values.put(value_bytes);
        } else{                                                     /* If no dataid matched */
            // When no id matched at all, the result is a zero-length array, not a header-only
            // frame, so callers can test the length for this case.
            request_values =  ByteBuffer.allocate(0);
        }

        return request_values.array();
    }
    /**
     * Faultlist Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forceData
     * @param dataValues
     * @return
     */
    static byte[] createFaultListRequest(int focmanID, int sequenceNo, int data, int register, int forceData, ArrayList<Object> dataValues)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataid_flag,payloadSize;
        ByteBuffer dataBytes,registerbytes;

        // The result is 12 bytes: payload size at 8 and flag at 9, then forceData and the chosen
        // fault-list value as single bytes at 10 and 11, each keeping only its low eight bits.
        global_deviceID = (byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.Faultlist_Response;
        global_reservedBit=(byte) AppConstant.Faultlist_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        dataid_flag=(byte) AppConstant.Faultlist_Reserved;
        payloadSize=(byte) AppConstant.Faultlist_Payload_Size;
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        // data_faultlist defaults to 30 when dataValues is empty and forceData is not 5.
        int data_faultlist=30;

        // forceData 5 replaces the value with 0x10 and ignores dataValues. Otherwise each entry
        // overwrites the value in turn, so only the last one counts: ["4","7"] sends 7. Entries
        // must be numeric strings or parseInt throws.
        if(forceData==5){
            data_faultlist = 0x10;
        } else{
            if(dataValues.size()>0){
                for(int i=0;i<dataValues.size();i++){
                    data_faultlist = (Integer.parseInt(dataValues.get(i).toString()));                             //get the value from the CCDtStack and typecast to int;

                }
            }
        }
        /* Request */
        byte[] faultlist_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),payloadSize,dataid_flag,(byte) forceData,(byte) data_faultlist};

        return faultlist_Request;
    }

    /**
     * Faultlist Request Since Reset
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forceData
     * @param dataValues
     * @return
     */
    static byte[] createFaultSinceResetRequest(int focmanID, int sequenceNo, int data, int register, int forceData, ArrayList<Object> dataValues)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        ByteBuffer dataBytes,dataID_bytes_len,registerbytes;
        global_deviceID = (byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.Faultlist_Response;
        global_reservedBit=(byte) AppConstant.Faultlist_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        // Bytes 8 and 9 hold a fixed length of two, matching the forceData and value bytes that
        // follow at 10 and 11.
        dataID_bytes_len = AppUtility.IntegerToTwobyteArray(2);
        // The value defaults to 60. This method has no forceData special case, so the last
        // dataValues entry, if any, replaces the default. The response id and reserved byte reuse
        // the fault-list constants.
        int data_faultlist=60;

        if(dataValues.size()>0){
            for(int i=0;i<dataValues.size();i++){
                data_faultlist = (Integer.parseInt(dataValues.get(i).toString()));   //get the value from the CCDtStack and typecast to int;

            }
        }
                                                                                            /* Request */
        byte[] faultlist_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),dataID_bytes_len.get(0),dataID_bytes_len.get(1),(byte) forceData,(byte) data_faultlist};

        return faultlist_Request;
    }

    /**
     * Faults Attribute Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forceData
     * @return
     */
    static byte[] createFaultListAttribute(int focmanID, int sequenceNo, int data, int register, int forceData)
    {

        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataid_flag;
        ByteBuffer dataBytes,data_length,registerbytes;

        global_deviceID = (byte) focmanID;
        global_responseDeviceId=(byte) AppConstant.FaultAttribute_Response;
        global_reservedBit=(byte) AppConstant.FaultAttribute_Reserved2;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        dataid_flag=(byte) AppConstant.FaultAttribute_Reserved;
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        // The result is 12 bytes: a fixed length of two at 8 and 9, then forceData at 10 and
        // FaultAttribute_Reserved at 11.
        data_length = AppUtility.IntegerToTwobyteArray(2);

        byte[] faults_Attribute_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),data_length.get(0),data_length.get(1), (byte) forceData, dataid_flag};

        return faults_Attribute_Request;
    }



    /**
     * Faultlist Snapshot Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] createFaultSnapshotListRequest(int focmanID, int sequenceNo, int data, int register)
    {

        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        ByteBuffer dataBytes,data_length,registerbytes,input_bytes;

        global_deviceID = (byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        // The result is 14 bytes: a length of four at 8 and 9, followed by the integer 1 in the
        // four-byte form IntegerToFourbyteArray gives; bytes 1 and 2 are zero.
        data_length = AppUtility.IntegerToTwobyteArray(4);
        input_bytes = AppUtility.IntegerToFourbyteArray(1);


        byte[] faults_SnapshotList_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),data_length.get(0),data_length.get(1), input_bytes.get(0), input_bytes.get(1), input_bytes.get(2), input_bytes.get(3)};

        return faults_SnapshotList_Request;
    }

    /**
     * Faults Snapshot Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @param forceData
     * @return
     */
    static byte[] createFaultSnapshotRequest(int focmanID, int sequenceNo, int data, int register, int forceData)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        ByteBuffer dataBytes,data_length,registerbytes;

        global_deviceID = (byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte) sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        // This has the same shape as the attribute frame, except that bytes 1 and 2 are zero and
        // byte 11 is a literal 1 after forceData.
        data_length = AppUtility.IntegerToTwobyteArray(2);

        byte[] faults_Snapshot_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),data_length.get(0),data_length.get(1), (byte) forceData, (byte) 1};

        return faults_Snapshot_Request;
    }

    /**
     * Download Initiate or Cancel Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] upgradeInitiateOrCancelDownload(int focmanID, int sequenceNo, int data, int register)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        byte lengthBytes_LSB,lengthBytes_MSB;
        ByteBuffer dataBytes,registerbytes;

        // The result is a 10-byte frame with a zero length field and no payload. Nothing in it
        // varies except data, register, device id and sequence, so initiate and cancel differ only
        // by what the caller passes.
        global_deviceID = (byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte)sequenceNo;
        dataBytes = AppUtility.IntegerToTwobyteArray(data);
        registerbytes = AppUtility.IntegerToTwobyteArray(register);

        lengthBytes_LSB=0;   //data_length LSB bytes to fixed bytes
        lengthBytes_MSB=0;

        byte[] upgradeInitiate_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),lengthBytes_LSB,lengthBytes_MSB};

       return upgradeInitiate_Request;
    }

    /**
     * Download Header Request and split PayLoad length
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] upgradeDownloadHeader(int focmanID, int sequenceNo, int data, int register)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        ByteBuffer dataBytes,registerbytes,image_typebytes;
        ByteBuffer data_values;

        global_deviceID = (byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte)sequenceNo;
        // The data argument is sent plus one, as in downloadImage and downloadImageCompleted; data
        // 5 goes out as 6.
        dataBytes = AppUtility.IntegerToTwobyteArray((data+1));
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        image_typebytes = AppUtility.IntegerToTwobyteArray(AppConstant.imagetype);
        byte[] size_bytes = AppUtility.bigIntToByteArray(AppConstant.imagesize);
        byte[] version_bytes = AppUtility.threeByteConvertintoTwentyByte(AppConstant.imagesoftwareversion);

        try {

            // If the selected file's extension is .json in any case, the stored version bytes are
            // used unconverted. A name with no dot makes substring(-1) throw, and so does a null
            // name; both are caught, and the converted version is kept.
            String file2Upgrade = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            int dotIndex = file2Upgrade.lastIndexOf(".");
            String ext = file2Upgrade.substring(dotIndex, file2Upgrade.length());

            if (ext.equalsIgnoreCase(".json")) {
                version_bytes = AppConstant.imagesoftwareversion;
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        // startAddrLen comes from headercrc, not imagestartaddress. The allocations below add the
        // literal 1s, 2s and 4 to the array lengths, so they must agree with the real sizes of
        // vendorid, imageformat, imagestartaddress and headercrc, or a put overflows or trailing
        // zeros remain.
        int crcLen = AppConstant.imagecrc.length;
        int startAddrLen = AppConstant.headercrc.length;

        // header_values is filled, but only its length is used, so the order of its parts, with
        // the crc before the start address, never reaches the frame.
        ByteBuffer header_values = ByteBuffer.allocate((image_typebytes.capacity() + version_bytes.length +(AppConstant.vendoridSize) + (AppConstant.ImageformatSize) + size_bytes.length
                + (AppConstant.imagecrc.length) + (AppConstant.imagestartaddress.length)));

        header_values.put(image_typebytes.array());
        header_values.put(version_bytes);
        header_values.put(AppConstant.vendorid);
        header_values.put(AppConstant.imageformat);
        header_values.put(size_bytes);
        header_values.put(AppConstant.imagecrc);
        header_values.put(AppConstant.imagestartaddress);

        byte[] payload_values = header_values.array();
        // Byte 8 gets the header body length plus two, keeping only its low eight bits, and byte 9
        // is zero.
        byte head_values_length = (byte) ((payload_values.length + 2));

        byte[] upgradeFirstDownload_Request=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),head_values_length,0x00,image_typebytes.get(0),image_typebytes.get(1)};

        // The frame is the 12-byte prefix, which already ends with the two image-type bytes. After
        // it come version, vendor id, image format, size, start address and image crc, and finally
        // two CRC bytes. Here the start address comes before the image crc.
        data_values = ByteBuffer.allocate(upgradeFirstDownload_Request.length + version_bytes.length+1 +1+ size_bytes.length + crcLen + 4 + startAddrLen);

        data_values.put(upgradeFirstDownload_Request);
        data_values.put(version_bytes);
        data_values.put(AppConstant.vendorid);
        data_values.put(AppConstant.imageformat);
        data_values.put(size_bytes);
        data_values.put(AppConstant.imagestartaddress);
        data_values.put(AppConstant.imagecrc);

        // crc_values repeats exactly the bytes that follow frame offset 9, image type included, so
        // the checksum covers the header body but not the 10-byte frame prefix.
        ByteBuffer crc_values = ByteBuffer.allocate(version_bytes.length+2+2+ size_bytes.length + crcLen + 4);

        crc_values.put(image_typebytes.array());
        crc_values.put(version_bytes);
        crc_values.put(AppConstant.vendorid);
        crc_values.put(AppConstant.imageformat);
        crc_values.put(size_bytes);
        crc_values.put(AppConstant.imagestartaddress);
        crc_values.put(AppConstant.imagecrc);

        byte[] calc_values = crc_values.array();

        byte[] crc_val = CRC.CalcCRC(calc_values);
        // Only the two bytes that copyLastTwoArrayOfRange takes from the CRC result are appended,
        // filling the last two slots of data_values.
        byte[] last_two = AppUtility.copyLastTwoArrayOfRange(crc_val);

        data_values.put(last_two);

        return data_values.array();
    }

    /**
     * Download Image Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] downloadImage(int focmanID, int sequenceNo, int data, int register, byte[] data_image_bytes)
    {
        byte[] download_Image;
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber;
        ByteBuffer dataBytes,payload_length,registerbytes;

        try
        {

            global_deviceID = (byte) focmanID;
            global_responseDeviceId=0x00;
            global_reservedBit=0x00;
            global_sequenceNumber=(byte)sequenceNo;
            dataBytes = AppUtility.IntegerToTwobyteArray((data+1));
            registerbytes = AppUtility.IntegerToTwobyteArray(register);
            // Bytes 8 and 9 carry the chunk length, so a chunk's length must fit in two bytes.
            // data is again sent plus one.
            payload_length = AppUtility.IntegerToTwobyteArray(data_image_bytes.length);

            byte[] data_down=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                    registerbytes.get(0),registerbytes.get(1),payload_length.get(0),payload_length.get(1)};

            ByteBuffer download_values = ByteBuffer.allocate(data_down.length + data_image_bytes.length);

            download_values.put(data_down);
            download_values.put(data_image_bytes);

            download_Image = new byte[data_down.length + data_image_bytes.length];

            download_Image = download_values.array();


        } catch( Exception e){
            // A null chunk or any other failure gives an empty array instead of an exception, so
            // callers should check for length zero.
            e.printStackTrace();
            download_Image = new byte[0];
        }


        return download_Image;
    }

    /**
     * Download complete Request
     * @param focmanID
     * @param sequenceNo
     * @param data
     * @param register
     * @return
     */
    static byte[] downloadImageCompleted(int focmanID, int sequenceNo, int data, int register)
    {
        byte global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,header_length,write_data;
        ByteBuffer dataBytes,registerbytes;

        global_deviceID = (byte) focmanID;
        global_responseDeviceId=0;
        global_reservedBit=0;
        global_sequenceNumber=(byte)sequenceNo;
        // The result is a 10-byte frame whose length and write-data bytes are both zero; data is
        // again sent plus one.
        dataBytes = AppUtility.IntegerToTwobyteArray((data+1));
        registerbytes = AppUtility.IntegerToTwobyteArray(register);
        header_length=0;   //Header packet length bytes
        write_data=0;    //Data to be written to FOCMAN

        byte[] download_complete=new byte[]{global_deviceID,global_responseDeviceId,global_reservedBit,global_sequenceNumber,dataBytes.get(0),dataBytes.get(1),
                registerbytes.get(0),registerbytes.get(1),header_length,write_data};

        return download_complete;
    }


    /**
     *
     *
     * @param attributes    - Key in attributes which is used to determine the value from response byteArray
     * @param dataId        - Param Id is used to determine the param PCI number
     * @param responsebytes - ByteArray of CAN Response
     * @param flag          - flag is used to distinguish the Gen2 and Gen3
     * @return              - Return a string value of the given data ID
     */

    static String subscribeDecodedValue(ArrayList<Object> attributes, String dataId, byte[] responsebytes, String flag){

        String payload2decode = null;
        String decodedValue = null;                                          // String

        // The method returns null when attributes is null or empty. Otherwise responsebytes must
        // be non-null and non-empty, because its first byte is read before the later null checks.
        if (attributes != null && attributes.size() > 0) {

            int[] arr = new int[attributes.size()];
            byte bytedata = responsebytes[0];

            // The first byte decides where the payload starts. SUBSCRIBE_COMMAND_ID responses skip
            // 14 bytes and SUBSCRIBE_PERIODICITY_ID responses skip 12, and both leave out the last
            // two bytes. A 20-byte command response decodes bytes 14 to 17 as hex with spaces
            // removed.
            if(bytedata==AppConstant.SUBSCRIBE_COMMAND_ID){
                String responsetext =  AppUtility.ByteArraytoHexString(responsebytes);

                if (responsebytes != null && responsebytes.length > 14) {                                 //If the length of FCCAN is greater then 14(single PCI)
                    byte[] payload = Arrays.copyOfRange(responsebytes, 14, (responsebytes.length - 2));   /* get the pay load byte from 14 to length - 2 */
                    String data2decode1 = AppUtility.ByteArraytoHexString(payload);
                    payload2decode = data2decode1.replace(" ","");
                }
            } else    {
                if(bytedata==AppConstant.SUBSCRIBE_PERIODICITY_ID){
                        if (responsebytes != null && responsebytes.length > 12) {                                   //If the length of FCCAN is greater then 12(single PCI)
                            byte[] payload2 = Arrays.copyOfRange(responsebytes, 12, responsebytes.length-2);   /* get the pay load byte from 12 to length - 2 */
                            String data2decode1 = AppUtility.ByteArraytoHexString(payload2);
                            payload2decode = data2decode1.replace(" ","");
                        }
                    }
            }

            // When the first byte matches neither id, or the response is too short, payload2decode
            // stays null and is still passed to the mapper. Each attribute must be a numeric
            // string; they become ints in list order.
            if (attributes.size() > 0) {
                for (int i = 0; i < attributes.size(); i++) {                //typecast the String to integer

                    arr[i] = Integer.parseInt(attributes.get(i).toString());

                }

            }

            // Mapper.CCDTValueDecoder_New produces the returned string from the data id, the hex
            // payload and the attribute ints; flag is passed through unchanged.
            decodedValue = Mapper.CCDTValueDecoder_New(dataId, "CCDT", "DataID", flag, payload2decode, arr);
        }


        return decodedValue;
    }

    /**
     *
     * @param payload         - Bytes of CAN response
     * @return                - Returns a String of Dongle Version
     */

    static String getDongleVersion(byte[] payload){
        //get the dongle Version
        int version_major = payload[10];
        int version_minor = payload[11];
        int version_Micro = payload[12];

        // Bytes 10, 11 and 12 are read as signed Java bytes and joined with dots, so 1, 4, 7 gives
        // "1.4.7". A byte of 0x80 or above prints as negative, and the array needs at least 13
        // bytes.
        return version_major+"."+version_minor+"."+version_Micro;
    }

    /**
     *
     * @param payload   - Bytes of CAN Response payload
     * @return          - Returns a int value of seed key
     */

    static int getSeedKeys(byte[] payload)
    {
        int seed_key;
        // The two signed bytes at 15 and 16 are added, not joined into one number: 0x10 and 0x20
        // give 48, and 0xFF counts as -1.
        seed_key = payload[15] + payload[16];
        return seed_key;
    }

    /**
     *
     * @param payload   - Bytes of CAN Response payload
     * @return          - Returns the generated seed key as bytes
     */

    static byte[] getFinalSeedKey(byte[] payload)
    {
        byte[] final_seed_key;
        // Bytes 15, 16, 20 and 21 are combined by Converter.ToInt32 in that argument order and
        // passed through AppUtility.SeedKeyGen. Converter.longToByte then turns the result back
        // into bytes. The response must be at least 22 bytes long.
        final_seed_key = Converter.longToByte(AppUtility.SeedKeyGen(Converter.ToInt32(payload[15], payload[16], payload[20], payload[21])));
        return final_seed_key;
    }

    /**
     *
     * @param responsebytes - Bytes of CAN Response
     * @param payload_size  - payload_size for individual packet
     * @param index         - index for individual packet
     * @return              - Returns a integer ArrayList of  DataIDs from the CAN response
     */
    static ArrayList<Integer> decodeActiveFaultsRes(byte[] responsebytes, byte payload_size, byte index) {
        ArrayList<Integer> dataIDs = new ArrayList<>();

        try{

            // The count is read from the slice that starts at index and stops before the last two
            // bytes; FourbyteArraytoInt decides which bytes of that slice it uses.
            byte[] fault_length1 = Arrays.copyOfRange(responsebytes, index, (responsebytes.length - 2));
            int fault_count = AppUtility.FourbyteArraytoInt(fault_length1);
            int fault_offset = 0, len = 0;

            // at most 16 faults are read
            if (fault_count > AppConstant.TotalActiveFaultID) {
                len = AppConstant.TotalActiveFaultID;
            } else {
                len = fault_count;
            }

            // start offset of the fault IDs depends on the payload size
            if (payload_size == 0xc) {
                fault_offset = 18;
            } else {
                fault_offset = 16;
            }


            // A zero or negative count gives an empty list. Each fault id is two bytes at
            // consecutive offsets, and an id whose bytes would run past the array is skipped, so
            // the list can be shorter than the count. With payload_size 12 and a count of 3, the
            // ids come from bytes 18–19, 20–21 and 22–23.
            if (len > 0) {
                for (int i = 0; i < len; i++) {

                    if(responsebytes.length>=( fault_offset+2)) {
                        byte[] dataids = Arrays.copyOfRange(responsebytes, fault_offset, (fault_offset + 2));
                        int dataID = AppUtility.twoBytesToInt(dataids);

                        dataIDs.add(dataID);                                                            //ArrayList to store data ID
                        fault_offset = fault_offset + 2;
                    }

                }
            }

            } catch (Exception e){
            Log.e("CCDT :: ", "ActiveFaultResponse -->" +e);
            // Any exception returns null rather than an empty list, so callers must tell the two
            // apart.
            return null;
           }

        return dataIDs;
    }

    /**
     *
     * @param responsebytes - bytes of CAN Response
     * @return              - Returns a HashMap<String,ArrayList<Integer>>
     */

    static HashMap<String,ArrayList<Integer>> decodeFaultsSnapshotList(byte[] responsebytes)
    {
        HashMap<String,ArrayList<Integer>> timeList = new HashMap<>();
        ArrayList<Integer> time_ms = new ArrayList<>();
        ArrayList<Integer> time_days = new ArrayList<>();

        // Byte 10 is the snapshot count as a signed byte; a value above 127 reads as negative, and
        // the loop below then never runs.
        byte length = responsebytes[10];                        //number of snapshots

        int i=12;

        // i + 2% 0xFF is just i + 2, because % binds tighter than +, and the 4% 0xFF ranges are
        // likewise i + 4. The first snapshot is a two-byte day count at 12–13 and a four-byte
        // millisecond count at 14–17.
        byte[] temp_days = Arrays.copyOfRange(responsebytes, i, (i + 2% 0xFF));         // Days
        time_days.add(AppUtility.twoBytesToInt(temp_days));
        i = i+2;

        byte[] temp_ms = Arrays.copyOfRange(responsebytes, i, (i + 4% 0xFF));            // Milliseconds
        time_ms.add(AppUtility.FourbyteArraytoInt(temp_ms));
        i = i+4;

        // Snapshots 2 up to the count repeat the six-byte day/ms layout. With a count of 2 this
        // loop reads 18–23, and the closing pair below then reads 24–27 and 28–31.
        for(int j=1;j<length;j++)
        {
            byte[] days = Arrays.copyOfRange(responsebytes, i, (i + 2% 0xFF));            // Days
            time_days.add(AppUtility.twoBytesToInt(days));
            i = i+2;

            byte[] ms = Arrays.copyOfRange(responsebytes, i, (i + 4% 0xFF));            // Milliseconds
            time_ms.add(AppUtility.FourbyteArraytoInt(ms));
            i = i+4;
        }

        // A closing pair, with a four-byte day value and a four-byte ms value, follows. Each list
        // therefore ends with count + 1 entries when the count is positive, and two entries
        // otherwise. Arrays.copyOfRange zero-pads ranges that run past the array end, but a start
        // beyond the end throws, and this method does not catch it.
        byte[] temp_days2 = Arrays.copyOfRange(responsebytes, i, (i + 4% 0xFF));            // Days
        time_days.add(AppUtility.FourbyteArraytoInt(temp_days2));
        i = i+4;

        byte[] temp_ms2 = Arrays.copyOfRange(responsebytes, i, (i + 4% 0xFF));            // Milliseconds
        time_ms.add(AppUtility.FourbyteArraytoInt(temp_ms2));
        i = i+4;

        timeList.put("SnapShot_Time_Days", time_days);
        timeList.put("SnapShot_Time_Ms", time_ms);

        return timeList;
    }

    /**
     *
     * @param graphParamsJson  - JSON text containing the graph parameters
     * @return              - Returns a HashMap<String,String>
     */

    static HashMap<String,String> decodeGraphParams(String graphParamsJson)
    {
        HashMap<String,String> hmap=new HashMap<>();
        Gson gson = new Gson();

        try {
            // Null input skips parsing and returns an empty map.
            if(graphParamsJson != null) {
                if (graphParamsJson != "") {
                    // The argument is parsed as JSON text. The expected shape is
                    // {"Parameters": {key: {"Display": text}}}, and the map goes from each key to
                    // its Display text.
                    JsonElement root = gson.fromJson(graphParamsJson, JsonElement.class);

                    if (root != null) {

                        if (!root.isJsonNull()) {
                            JsonObject rootObject = root.getAsJsonObject();

                            if (rootObject != null) {

                                if (!rootObject.isJsonNull()) {
                                    // The Parameters subtree is turned back into text and parsed
                                    // again with org.json. A non-object root, a missing Parameters
                                    // key or an entry without Display throws; the exception is
                                    // caught below, and the map keeps whatever entries were added
                                    // before it.
                                    JSONObject para = new JSONObject(rootObject.get("Parameters").toString());

                                    Iterator<?> keys = para.keys();

                                    //iterate through the graph param
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();

                                        JSONObject param = para.getJSONObject(key);

                                        String value = param.getString("Display");
                                        hmap.put(key, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hmap;
    }

    /**
     * Concatenates every packet that AppConstant.ccdtPacket yields for the file named by the
     * selectedUpgradeFile preference, in group order and then packet order.
     */
    public static byte[] getPacketsForMotOrHex(){
        String file2Upgrade = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try{
            if(AppConstant.ccdtPacket.Groups.size() > 0){
                // Groups lives on the static AppConstant.ccdtPacket and is shared between callers;
                // clearing it first stops groups left over from an earlier call from being
                // repeated here.
                AppConstant.ccdtPacket.Groups.clear();/* Memory is cleared before downloading */
            }

            // When parsing reports false, or anything throws, the method returns the bytes written
            // so far, which may be an empty array.
            if(AppConstant.ccdtPacket.ParseFileFromDownload(file2Upgrade))
            {
                for (Group grp : AppConstant.ccdtPacket.Groups)
                {
                    int pc = grp.PacketCount();
                    for (int i = 0; i < pc; ++i)
                    {
                        byte[] temp = grp.GetPacket(i);
                        bos.write(temp, 0, temp.length);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return bos.toByteArray();
    }


}
