/*
 * Holds the app's shared static values in one class: storage folder paths, expected firmware
 * version strings per vehicle type, vehicle names and file tags, message command IDs and request
 * field values, response status codes, upgrade image header fields, screen and tab titles, and two
 * enums for upgrade and cancel progress. Many fields are public, static and not final, so they act
 * as global mutable state that any code can read or overwrite, and nothing here orders or guards
 * those writes. Final array and map fields fix only the reference, so their elements can still be
 * changed.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.util.SparseArray;

import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class AppConstant {
    /**
     * Left unassigned, so it is null until some other code stores an array in it.
     */
    public static String[] OfflineFaultLogList;
    // time to disable warning for hours.....
    public static int DISABLE_WARNING_FOR_HOURS = 12;
    public static int PERIODICITY = 1;
    public static int VCM_ONLINE = 0;
    public static int VCM_OFFLINE = 2;
    public static boolean VCM_STATUS_ON=true;
    /**
     * Stored as a long because 2^32 is above Integer.MAX_VALUE (2147483647); adding it to a
     * negative 32-bit value such as -1 gives 4294967295, the same bits read as unsigned.
     */
    public static long HIGHSPEEDMAXVALUE = 4294967296L;//add 2^32
    public static boolean isCartypeEnabled = false;
    /**
     * CARTYPE starts equal to LionGolf, and vehicleTag below starts equal to LionGolf_Tag; both
     * are plain mutable fields, so they hold whichever vehicle type was last assigned.
     */
    public static String CARTYPE = "LiG";
    public static int SAVENVMDELAY = 40000;  //40 seconds delay
    public static boolean engg_files_need_to_be_cleared = false;
    /**
     * Each path starts and ends with a slash so it can sit between a base directory and a file
     * name; Internal_Folder_Name below lists five of these folders without the slashes, and the
     * snapshots folder is not among them.
     */
    public static final String Graph_File_Path = "/graph/log/";
    public static final String Graph_SnapShot_File_Path = "/graph/snapshots/";
    public static final String Subscribe_Log_Files_Path = "/subscribe/";
    public static final String Upgrade_Log_Files_Path = "/upgrade/";
    public static final String FAULTS_FOLDER = "/faultData/";
    public static final String Upgrade_Files_From_Download = "/bin/download/";
    /**
     * Size limits are given in megabytes as doubles, so any comparison against byte counts needs a
     * unit conversion first.
     */
    public static final double Log_File_Size_In_MB = 2;
    public static final double Log_Folder_Size_In_MB = 100;
    public static final String[] FileExtensions = {".bin", ".mot"};
    public static final String[] Internal_Folder_Name = {"bin/download", "graph/log", "subscribe", "upgrade", "faultData"};

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final int TOAST_VERY_SHORT = 50;
    public static final String PASSKEY = "1210";
    /**
     * Expected versions per vehicle type and module; most are three dot-separated numbers, but
     * LIGBMSVERSION and LIGN2BMSVERSION are plain digit strings with no dots, so the entries do
     * not all share one shape.
     */
    public static final String FLAMCUVERSION = "4.0.9";
    public static final String FLAVCMVERSION = "1.2.1";
    public static final String LIGMCUVERSION = "4.0.9";
    public static final String LIGVCMVERSION = "3.1.8";
    public static final String VANGUARDMCUVERSION = "4.0.9";
    public static final String VANGUARDVCMVERSION = "3.1.8";
    public static final String VANGUARDBMSVERSION = "2.8.0";
    public static final String LIGBMSVERSION = "306";
    public static final String LIGN2MCUVERSION = "4.0.9";
    public static final String LIGN2VCMVERSION = "3.1.8";
    public static final String CBRIGGSMCUVERSION = "4.0.9";
    public static final String CBRIGGSBMSVERSION = "2.9.7";
    public static final String CBRIGGSVCMVERSION = "5.0.7";
    public static final String LIUTIL32PMCUVERSION = "4.0.9";
    public static final String LIUTIL32PBMSVERSION = "3.1.8";
    public static final String LIUTIL32PVCMVERSION = "2.8.0";
    public static final String LIUTIL29PMCUVERSION = "4.0.9";
    public static final String LIUTIL29PBMSVERSION = "3.1.8";
    public static final String LIUTIL29PVCMVERSION = "2.8.0";
    public static final String LIUTIL7000WhMCUVERSION = "6.2.2";
    public static final String LIUTIL7000WhBMSVERSION = "2.9.7";
    public static final String LIUTIL7000WhVCMVERSION = "1.0.4";
    public static final String LIGN2BMSVERSION = "506";
    public static final String LATESTDONGLEVERSION = "1.8.2";
    public static String vehicleTag = "_LI_LG_Gen1_";
    public static final String CRUFLAMCUVERSION = "6.3.1";
    public static final String CRUFLAVCMVERSION = "1.2.1";
    public static  final String VCM_FOR_MAX_REVERSE_SPEED_EXISTS = "3.1.0";
    /**
     * Each vehicle type has a display name and a tag; most tags start and end with an underscore,
     * while the utility and CRU tags have no trailing underscore, and like CARTYPE all of these
     * are non-final and can be reassigned.
     */
    public static String LionGolf = "LiG";
    public static String LionGolf_Tag = "_LI_LG_Gen1_";
    public static String LionGolfN2_Tag = "_LI_LG_Gen2_";
    public static String LionGolfN2 = "LiGN2";
    public static String FLAGolf = "FLA";
    public static String FLAGolf_Tag = "_FLA_";
    public static String Tabasco = "Vanguard";
    public static String Tabasco_Tag = "_LI_Vanguard_";
    public static String Consumer_Briggs = "Consumer-Briggs";
    public static String Consumer_Briggs_Tag = "_CB_";
    public static String LiUtil29P = "Utility Lithium-29P";

    public static String LiUtil29P_Tag = "_UTIL_LI_29P";

    public static String LiUtil32P = "Utility Lithium-32P";


    public static String LiUtil32P_Tag = "_UTIL_LI_32P";

    public static String LiUtil7000Wh = "Utility Lithium";

    public static String LiUtil7000Wh_Tag = "_LI_UTILITY_7000Wh";

    public static String CRU_LA = "CRU-LA";
    public static String CRU_LA_Tag = "_CRU_LA";
    public static String DongleUpdate_Tag = "Ccdt-dongle";
    public static String EnggFile_Tag = "ENG-";
    /**
     * Null until assigned elsewhere.
     */
    public static String DiagAppVersion;

    /**
     * Some command values repeat: SUBSCRIBE_PERIODICITY_ID and UPDATE_EVENT_COMMAND_ID are both
     * 0x69, and UNSUBSCRIBE_COMMAND_ID shares 0x04 with Unsubscribe_message_ID, so a lookup from
     * value to name cannot tell those pairs apart.
     */
    public static final int SUBSCRIBE_PERIODICITY_ID = 0x69;
    public static final int SUBSCRIBE_COMMAND_ID = 0x03;
    public static final int FAULTLIST_ALL_COMMAND_ID = 0x06;
    public static final int FAULTLIST_SINCE_RESET_COMMAND_ID = 0x07;
    public static final int UNSUBSCRIBE_COMMAND_ID = 0x04;
    public static final int UPGRADE_START_COMMAND_ID = 0x14;
    public static final int UPGRADE_HEADER_COMMAND_ID = 0x15;
    public static final int UPGRADE_DOWNLOAD_COMMAND_ID = 0x16;
    public static final int UPGRADE_CANCEL_COMMAND_ID = 0x19;
    public static final int UPGRADE_COMPLETE_COMMAND_ID = 0x17;
    public static final int CAR_STATUS_COMMAND_ID = 0x6A;
    public static final int UPDATE_EVENT_COMMAND_ID = 0x69;
    public static final int ACCESSLEVEL_COMMAND_ID = 0x2;
    public static final int SESSION_COMMAND_ID = 0x01;
    public static final int HEARTBEAT_COMMAND_ID = 0x05;
    /**
     * These session fields are mutable ints rather than constants, so any code that changes one
     * affects every later reader.
     */
    public static int Session_Payload_Size = 8;
    public static int Session_Reserved = 0;
    public static int Session_Reserved2 = 0;
    public static int Session_Requester_type = 0x01;
    public static int Session_Access_Level = 0x03;
    public static int Faultlist_Payload_Size=2;

    public static final int SEED1 = 15; // 0x0F
    public static final int SEED2 = 16; // 0x10
    public static final int SEED3 = 20; // 0x14
    public static final int SEED4 = 21; // 0x15

    /**
     * Response and version-index fields start at zero and stay zero until a value is stored in
     * them.
     */
    public static int Session_Response = 0;
    public static int Session_Tool_version_Major_index = 0;
    public static int Session_Tool_version_Minor_index = 0;
    public static int Session_Tool_version_Micro_index = 0;
    public static int Session_Tool_table_version_Major_index = 0;
    public static int Session_Tool_table_version_Minor_index = 0;
    public static int AccessLevel_Payload_Size = 2;
    public static int NewAccessLevel_Payload_Size = 4;
    public static int Faultlist_Reserved=0;
    public static int Faultlist_Reserved2=0;
    public static int Faultlist_Response=0;
    public static int AccessLevel_Session_ID = 1;
    public static int AccessLevel_Reserved = 0;
    public static int AccessLevel_Reserved2 = 0;
    public static int AccessLevel_Response = 0;
    public static int Subscribe_Reserved = 0;
    public static int Subscribe_Response = 0;
    public static boolean isUpgradeProcessStarted = false;
    public static int Unsubscribe_message_ID = 0x04;
    public static int Unsubscribe_Payload_Size = 2;
    public static int Unsubscribe_Reserved = 0;
    public static int Unsubscribe_Reserved2 = 0;
    public static int Unsubscribe_Response = 0;
    public static final int ActiveFaultID = 0x112;
    public static final int TotalActiveFaultID = 16;
    public static final int TotalFaultList = 136;
    public static final int TotalFaultCount = 60;
    public static final int TotalSnapshotList = 16;
    public static final int FAULT_SNAPSHOT_LIST_COMMAND_ID = 0x09;
    public static final int FAULT_ATTRIBUTE_COMMAND_ID = 0x08;
    public static final int FAULT_SNAPSHOT_COMMAND_ID = 0x0b;
    public static final int FaultSnapshotLog_Payloadsize = 2;
    public static final int FaultSnapshot_Payloadsize = 4;
    public static final int FaultSnapshot_Reserved = 0x01;
    public static int FaultAttribute_Reserved = 0;
    public static int FaultAttribute_Reserved2 = 0;
    public static int FaultAttribute_Response = 0;
    /**
     * Request_Major_Seq starts at 1, while both response sequence fields start at 0.
     */
    public static int Request_Major_Seq = 0x01;
    public static int Response_Major_Seq = 0;
    public static int Response_Minor_Seq = 0;
    /**
     * Upgrade image header fields: one-byte vendor, format and type, a three-byte software
     * version, a four-byte start address of all zeros, and two-byte CRC slots sized for the 16-bit
     * value CRC.GenCRC16 returns. The arrays created with new start zero-filled, as Java does for
     * every new array.
     */
    public static byte vendorid = 0x01;
    public static byte imageformat = 0x01;
    public static byte imagetype = 0x01;
    public static byte[] imagesoftwareversion = new byte[3];
    public static byte[] imagestartaddress = {0x00, 0x00, 0x00, 0x00};
    public static int vendoridSize = 1;
    public static int ImageformatSize = 1;
    public static byte[] imagecrc = new byte[2];
    public static byte[] headercrc = new byte[2];
    /**
     * Null until an image is stored in it; no outer or inner length is set here.
     */
    public static byte[][] totalUpgradeImage;
    public static final int WRITE_REQUEST_COMMAND_ID = 0x0a;
    public static int imagesize = 0;
    /**
     * SparseArray maps int keys without boxing them; MCUFilecount starts at -1 rather than 0.
     */
    public static SparseArray<C13Parser.C13FileStruct> mcuSelectedFiles = new SparseArray<C13Parser.C13FileStruct>();
    public static int MCUFilecount = -1;
    public static CCDTPackets ccdtPacket;
    public static int packetnumber = 0;
    /**
     * The literal 00 is octal zero in Java, so this is the same as 0.
     */
    public static byte fileCount = 00;
    public static byte osFileType = 0x00;
    public static byte vclFileType = 0x00;
    /**
     * Four-byte size and start-address fields for two file types, all zero until filled.
     */
    public static byte[] osFileSize = {0x00, 0x00, 0x00, 0x00};
    public static byte[] vclFileSize = {0x00, 0x00, 0x00, 0x00};
    public static byte[] osStartAddress = {0x00, 0x00, 0x00, 0x00};
    public static byte[] vclStartAddress = {0x00, 0x00, 0x00, 0x00};


    public static final int REQUEST_RETRY_COUNT = 3;

    /**
     * Some status values equal command IDs above: INCORRECT_MESSAGE_SEQUENCE matches
     * WRITE_REQUEST_COMMAND_ID at 0x0a and INVALID_PARAMETER_COUNT matches
     * FAULT_SNAPSHOT_COMMAND_ID at 0x0b, so which table a byte belongs to cannot be told from its
     * value alone.
     */
    public static final int HIGHER_VERSION_ALREADY_AVAILABLE = 0x1A;
    public static final int INVALID_PARAMETER_COUNT = 0x0b;
    public static final int INCORRECT_COMMAND_ID = 0x0c;//COMMAND_ID_WRONG
    public static final int INVALID_SESSION_RESPONSE = 0x07;
    public static final int INCORRECT_SESSION_RESPONSE = 0x08;//responses other than defined
    public static final int DIAGNOSTIC_SESSION_NOT_WORKING_OR_CAR_NOT_CONNECTED = 0x05;
    public static final int INCORRECT_MESSAGE_SEQUENCE = 0x0a;
    public static final int REQUESTED_VERSION_EXISTS = 0x19;
    public static final int UPGRADE_TERMINATED_INCOMPATIBLE_VERSION = 0x25;

    public static final int IMAGE_UPGRADE_IN_PROGRESS = 0x0E;
    public static final int ECU_UPGRADE_IN_PROGRESS = 0x11;
    public static final int ECU_UPGRADE_PROGRESS_PERCENTAGE = 0x24;
    public static final int UPGRADE_TERMINATED = 0x23;
    public static final int DONGLE_HAS_IMAGE_COPY = 0x1C;
    public static final int RESPONSE_OK = 0x01;
    public static final String sUpgradeCompletedMessage = "Packet transfer Completed waiting for completion status";

    public static final int DongleMajorverion = 10;
    public static final int DongleMinorverion = 11;
    public static final int DongleMicroverion = 12;
    /**
     * 17 is the length of a MAC address written as six two-digit hex pairs with five separators,
     * for example 00:11:22:33:44:55.
     */
    public static final int DongleMacAddressLength = 17;
    /**
     * Both progress fields start at NONE and are mutable statics, so they keep their last value
     * until some code resets them.
     */
    public static UPGRADE_STATE upgradeStatus = UPGRADE_STATE.NONE;
    public static CANCEL_STATE isCancelRequested = CANCEL_STATE.NONE;

    /**
     * final fixes only the reference; entries can still be added, replaced or removed, and HashMap
     * does no locking.
     */
    public static final HashMap<String, ArrayList<Object>> hmParameterID = new HashMap<>();

    public static final String FIXED_CRC_DONGLEVERSION = "1.5.1";
    public static final String DONGLEDETACHVERSION = "1.2.0";

    public static final String bmsHome = "BMS";
    public static final String mcuHome = "MCU";
    public static final String vcmHome = "VCM";
    public static final String carHome = "Car";
    public static final String faultHome = "Fault";
    public static final String settingsHome = "Settings";
    public static final String graph = "Graph";
    public static final String customConfig = "CustomConfig";
    public static final String writeConfig = "WriteConfig";
    public static final String upgradeHome = "UpgradeHome";
    public static final String[] homemenu = {"vehicle", "battery", "motor"};
    public static boolean isSharePageOpened = false;
    /**
     * Uses a raw Vector type, so stored values are unchecked and need casts when read.
     */
    public static final HashMap<String, Vector> carTimeZones = new HashMap<String, Vector>();
    public static boolean versonCheckPopUpShowed = false;
    public static boolean isPrevOnePeriodicReq = false;
    /**
     * The first entry "  --  ", with two spaces on each side, is the same placeholder string that
     * DST.getAllZone puts at the top of its list.
     */
    public static String[] lockHighSpeed_str = new String[]{"  --  ", "Disable"};
    public static boolean isInvalidEssPopUpShowed = false;
    public static int STALENESS_DAYS = 30;
    public static boolean isStaleVersionWarningPopUpShowed = false;

    public static final String[] faultTitles = new String[]{"Active", "List All", "List Reset", "Snap Shot"};
    public static final String[] bmsTitles = new String[]{"Details", "About", "Usage"};
    public static final String[] vcmTitles = new String[]{"Details", "About", "SignalsInput", "SignalsOutput"};
    public static final String[] mcuTitles = new String[]{"Details", "About"};
    public static final String[] carTitles = new String[]{"Details", "About", "Active Config", "Usage", "Factory Config"};
    public static final String[] settingsTitles = new String[]{"CCDT Settings", "High Speed Enable", "Car Time", "Finalize Settings"};

    public enum UPGRADE_STATE {
        NONE, INITIATED, RECEIVED_HEADER_RESPONSE, DOWNLOAD_IMAGE_STATUS, ECU_PROGRESS, UPGRADE_COMPLETE_RESPONSE, NACK_RESPONSE, FILE_CORRUPTED, RESPONSE_FAIL, CANCELLED, GET_VERSION_DETAILS
    }

    public enum CANCEL_STATE {
        NONE, REQUESTED, WAITING_FOR_RESPONSE, CANCELLED, REJECTED
    }

    /**
     * Each entry in liftedVanguardConsumerVT also appears in vanguardConsumerVT; the lists are
     * ArrayList copies that can grow or shrink, while the two arrays below have a fixed length.
     */
    public static ArrayList<String> liftedVanguardConsumerVT = new ArrayList<>(Arrays.asList("FP", "FT", "DM"));
    /**
     * singletonList() returns an unmodifiable list, and copying it into a new ArrayList makes this one
     * modifiable like its neighbours.
     */
    public static ArrayList<String> liftedLGGen2VT = new ArrayList<>(Collections.singletonList("DM"));
    public static ArrayList<String> liftedFLAVT = new ArrayList<>(Arrays.asList("DV", "DX"));
    public static String[] vanguardConsumerVT = {"FP", "FR", "FS", "FT", "FV", "DK", "DL", "DM"};
    public static String[] vanguardGolfVT = {"ZT", "ZU" };
}
