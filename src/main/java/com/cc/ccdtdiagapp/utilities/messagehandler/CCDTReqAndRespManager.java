/*
 * Runs as an Android started service that turns request intents into framed packets for a
 * Bluetooth dongle, and turns the dongle's replies into local broadcasts for the UI. Each start
 * intent that carries a commandID is handled on a fresh thread: onHandleIntent passes it to
 * createRequestAndSend, which builds the frame in createNewRequest and sends it through
 * CCDTBluetoothManager. Replies arrive in onDataReceived, are checked for length and CRC, and are
 * then routed by processResponse. Sequence numbers, cancel state and upgrade state live in static
 * AppConstant fields shared by these threads, and the "ResponseFor" preference records which
 * screen a pending subscribe belongs to. Several replies chain the next request: session leads to
 * access level, access level leads to a version subscribe, and upgrade start leads to header,
 * packets and complete.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataManager;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataModel;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.ui.graph.GraphDataManager;
import com.cc.ccdtdiagapp.ui.graph.GraphDataObject;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.RecursiveFileObserver;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers the service as the Bluetooth manager's data listener, so each incoming dongle
 * frame reaches onDataReceived on whatever thread the manager calls from. onBind returns null, so
 * nothing binds to it and work arrives through start intents.
 */
public class CCDTReqAndRespManager extends Service implements CCDTRequestAndResponse, RecursiveFileObserver.EventListener {

    /**
     * Counts resends of a subscribe request after a sequence-error reply. Nothing in this class
     * resets it, so at most three resends happen over the life of one service instance.
     */
    private int retryCount = 0;

    /**
     * Built by initNotification and set back to null by clearNotificationAndWakeLock, so the next
     * start builds it again together with the channel deleted during teardown.
     */
    private Notification notification = null;

    /**
     * Partial wake lock taken when the foreground service starts. It is null whenever none has
     * been created, which is how initWakeLock decides whether to make one.
     */
    private PowerManager.WakeLock wakeLock;

    private static final String TAG ="CCDTReqAndRespManager";

    private CCDTBluetoothManager ccdtBluetoothManager;

    /**
     * Copied from the "isFromBackPress" extra. While it is true, a Bluetooth disconnect clears the
     * session flag but does not broadcast SESSION_DISCONNECTED.
     */
    private boolean isFromHomeBackPress = false;

    /**
     * Static session flags read from outside the service. The first is set when the session reply
     * arrives and cleared on disconnect; the second is set when the access-level reply arrives and
     * is not cleared in this class.
     */
    public static boolean isSessionCreate;
    public static boolean isAccessLevel;

    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    /**
     * Bound to the main looper so that toasts requested from request threads or from the Bluetooth
     * callback are shown on the UI thread.
     */
    private Handler handler;

    /**
     * The constant currentReqParams.
     */
    public static ArrayList<Object> currentReqParams;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any listener is registered, because the failure paths of onDataReceived
        // post toasts through it as soon as frames start arriving.
        handler = new Handler(Looper.getMainLooper());

        ccdtBluetoothManager = CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext());

        // From this point the dongle's replies are delivered to onDataReceived of this instance.
        ccdtBluetoothManager.setOnDataReceivedListener(this);
        ccdtBluetoothManager.setBluetoothConnectionListener(new CCDTBluetoothManager.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String deviceName, String deviceAddress) {

            }

            @Override
            public void onDeviceDisconnected() {

                // Any later request needs a fresh session reply before this flag is true again.
                isSessionCreate=false;

                // When the user left through the home back press, the disconnect is expected and
                // the UI is not told about it.
                if (!isFromHomeBackPress) {
                    Intent intent = new Intent("SESSION_DISCONNECTED");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onDeviceConnectionFailed() {

            }
        });

        // Watches the app's files directory recursively and reports changes to onEvent; the
        // observer is held only in this local variable.
        RecursiveFileObserver recursiveFileObserver = new RecursiveFileObserver(CCDTDiagApp.getAppContext().getFilesDir().toString(), this);

        recursiveFileObserver.startWatching();

        // onStartCommand repeats the null check before starting the foreground service, so
        // startForeground never receives a null notification on either path.
        if (notification == null)
            initNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the last raw ECU progress value. After a restart, getPercentageValueFromProgress
        // compares new progress against it to decide whether the first MCU image had already
        // finished.
        SharedPreferences sharedPreferences = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("progPercentBeforeAppKilled", progVal);
        editor.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service with no pending command; that case
        // falls through to the teardown branch below.
        if (intent != null) {
            if (notification == null)
                initNotification();

            Bundle extras = intent.getExtras();

            // Only an intent that carries the extra changes the flag; any other intent keeps the
            // last value.
            if (extras != null && extras.containsKey("isFromBackPress")) {
                isFromHomeBackPress = intent.getBooleanExtra("isFromBackPress", false);
            }

            String intentAction = intent.getAction();

            if (intentAction != null) {
                switch (intentAction) {
                    case ACTION_START_FOREGROUND_SERVICE:

                        // The foreground start comes first, so the notification is posted before
                        // the wake lock keeps the CPU running during the transfer.
                        startCCDTForegroundService();

                        initWakeLock();

                        break;

                    case ACTION_STOP_FOREGROUND_SERVICE:

                        // Teardown order: clear the session state, drop foreground status and the
                        // notification, release the wake lock and delete the channel, close the
                        // Bluetooth link, then send the UI back to the connect page.
                        AppUtility.clearCurrentSession();

                        stopCCDTForegroundService();

                        clearNotificationAndWakeLock();

                        if (ccdtBluetoothManager != null) {
                            ccdtBluetoothManager.disconnect();
                        }

                        Intent intent1=new Intent("MOVE_TO_CONNECT_PAGE");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent1);

                        break;
                }
            }

            // Every non-null intent, including the start and stop actions, is also handed to
            // onHandleIntent on its own thread. An intent without a commandID returns there
            // without sending anything, so an action-only intent costs just a short-lived thread.
            new Thread(() -> onHandleIntent(intent)).start();
        } else {
            // Restarted by the system without an intent: tear the session down.
            AppUtility.clearCurrentSession();
            stopCCDTForegroundService();
            clearNotificationAndWakeLock();
            if (ccdtBluetoothManager != null) {
                ccdtBluetoothManager.disconnect();
            }
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    private void startCCDTForegroundService() {
        // Notification ID 1 is the one that stopForeground(true) later removes.
        startForeground(1, notification);
    }

    private void initNotification() {
        // The content intent wraps an empty Intent. FLAG_IMMUTABLE is required for PendingIntents
        // on recent Android releases.
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // This channel ID must match the one created in createNotificationChannel and deleted in
        // clearNotificationAndWakeLock. On Android O and later, a notification posted to a missing
        // channel is not shown.
        notification = new NotificationCompat.Builder(this, "CCDTRequestResponseServiceChannel")
                .setContentTitle("CCDT Service")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    private void initWakeLock() {
        // Only one wake lock exists at a time. A repeated start action while the field is set
        // neither acquires again nor extends the timeout.
        if (wakeLock == null) {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CCDTApp:wakelock");

            // The timeout of 10 × 60 × 1000 = 600000 ms lets the lock release itself even if the
            // stop action never arrives. The field stays non-null until
            // clearNotificationAndWakeLock runs.
            wakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
        }
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so this check guards every use of the
        // class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel serviceChannel = new NotificationChannel("CCDTRequestResponseServiceChannel", "CCDT Service", NotificationManager.IMPORTANCE_DEFAULT);

            Objects.requireNonNull(notificationManager).createNotificationChannel(serviceChannel);
        }
    }

    private void onHandleIntent(Intent intent) {
        // Runs on the worker thread started by onStartCommand, so the request is built and sent
        // off the main thread.
        Objects.requireNonNull(intent);
        int commandID = intent.getIntExtra("commandID", -1);
        // -1 is the "no command" default; start and stop intents without this extra end here.
        if (commandID == -1) {
            return;
        }
        // Missing numeric extras default to minor 1, session 1 and zero for the rest. Missing
        // lists, arrays and strings become empty ones, so createRequestAndSend never receives
        // null. Example: an intent that sets only commandID sends with session 1, no registers and
        // an empty download buffer.
        int minorNumber = intent.getIntExtra("minorNumber", 1);
        int sessionID = intent.getIntExtra("SessionID", 1);
        int periodicity = intent.getIntExtra("periodicity", 0);
        int seedKey = intent.getIntExtra("seedKey", 0);
        int id = intent.getIntExtra("id", 0);
        ArrayList<Object> registers = (ArrayList<Object>) intent.getSerializableExtra("registers");
        registers = (registers == null) ? new ArrayList<>() : registers;
        ArrayList<Object> registerValues = (ArrayList<Object>) intent.getSerializableExtra("registerValues");
        registerValues = (registerValues == null) ? new ArrayList<>() : registerValues;
        byte[] download = intent.getByteArrayExtra("download");
        download = (download == null) ? new byte[0] : download;
        String mode = intent.getStringExtra("mode");
        mode = (mode == null) ? "" : mode;
        String sType = intent.getStringExtra("sType");
        sType = (sType == null) ? "" : sType;
        createRequestAndSend(commandID, minorNumber, sessionID, periodicity, seedKey, id, registers, registerValues, download, mode, sType);
    }

    private void stopCCDTForegroundService() {
        // Removes notification ID 1 along with the foreground state. stopSelf then ends the
        // service, which leads to onDestroy saving the progress value.
        stopForeground(true);
        stopSelf();
    }

    private void clearNotificationAndWakeLock() {
        // The timeout may already have released the lock, and releasing an unheld
        // reference-counted wake lock throws, hence the isHeld check.
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();

            wakeLock = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Deleting the channel also removes any notification still posted on it. The nulled
            // field makes initNotification rebuild both on the next start.
            notificationManager.deleteNotificationChannel("CCDTRequestResponseServiceChannel");
        }

        notification = null;
    }

    /**
     * Create first unsubscribe.
     */
    private void createUnsubscribeRequest() {
        // The request ID and session ID come from preferences saved by earlier subscribe and
        // access-level replies, not from the caller's arguments.
        int subscribeRequestID = PrefManager.getIntDefault("SubscribeReqId", CCDTDiagApp.getAppContext());

        // The major number is the last response's major plus one and the minor is the last
        // response's minor, so the unsubscribe continues the dongle's own numbering.
        // createNewRequest builds a frame only when the previous subscription was periodic;
        // otherwise a zero-length array is passed to send.
        byte[] bytUnsubscribe = createNewRequest(AppConstant.UNSUBSCRIBE_COMMAND_ID, AppConstant.Response_Major_Seq + 1,
                AppConstant.Response_Minor_Seq, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                0, 0, subscribeRequestID, new ArrayList<>(), new ArrayList<>(), new byte[0]);

        CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(bytUnsubscribe);

        Log.i("Dongle UnsubscribeReq", AppUtility.ByteArraytoHexString(bytUnsubscribe));

        // The request major moves by two after an unsubscribe, for example from 8 to 10; the send
        // itself leaves it alone.
        AppConstant.Request_Major_Seq = AppConstant.Request_Major_Seq + 2;
    }

    /**
     * Create request and send.
     *
     * @param commandID      command id
     * @param minorNumber    minor num
     * @param sessionID      session id
     * @param periodicity    periodicity
     * @param seedKey        seed key
     * @param id             requestId
     * @param registers      regIDs
     * @param registerValues regValues
     * @param download       stmByte
     * @param mode           mode
     * @param sType          sTypes
     */
    @Override
    public void createRequestAndSend(int commandID, int minorNumber, int sessionID, int periodicity,
                                     int seedKey, int id, ArrayList<Object> registers, ArrayList<Object> registerValues,
                                     byte[] download, String mode, String sType) {
        // Used only in the general branch; the unsubscribe and cancel branches build and send
        // their own frames.
        byte[] FinalRequest;

        /*Unsubscribe request*/

        if(commandID == 0){
            // Command ID 0 selects the unsubscribe path, which reads its IDs from preferences and
            // ignores every other argument.
            createUnsubscribeRequest();
        }

        else if (commandID == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
            // Upgrade cancel request
            if (AppConstant.Response_Minor_Seq>=0){
                // The response minor is moved one step away from zero before the cancel frame is
                // built: 5 becomes 6 and -3 becomes -4. The same step is repeated after sending,
                // so the next frame sees 7 or -5.
                AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
            }else {
                AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq - 1;
            }
            // Cancel frames use the current request major and do not advance it. The cancel
            // acknowledgement handled in processResponse advances the major and resets the minor
            // to 0.
            byte [] requestPacket = createNewRequest(commandID, AppConstant.Request_Major_Seq, AppConstant.Response_Minor_Seq,
                    sessionID, periodicity, seedKey, id, registers, registerValues, download);
            CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(requestPacket);
            Log.i("Dongle Cancel Request ", AppUtility.ByteArraytoHexString(requestPacket));
            // REQUESTED must be set before waitForCancelReq runs, because that method waits only
            // when it finds REQUESTED. It then loops on this request thread until processResponse,
            // on the Bluetooth side, writes CANCELLED or REJECTED.
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
            if (AppConstant.Response_Minor_Seq>=0){
                AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
            }else {
                AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq - 1;
            }
            // The result is true after either a CANCELLED or a REJECTED reply; the state itself
            // tells which one arrived.
            boolean cancelProcessSuccess = waitForCancelReq();
            if (cancelProcessSuccess) {
                if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.CANCELLED)) {

                }
            }
        } else {
            // Requests handled at the same time on their own threads take turns here, so each
            // frame is built, sent and counted before the next one reads the major sequence.
            synchronized (CCDTReqAndRespManager.class) {
                // The frame takes the current request major and the latest response minor, so the
                // minor echoes whatever the dongle last sent instead of counting locally.
                FinalRequest = createNewRequest(commandID, AppConstant.Request_Major_Seq, AppConstant.Response_Minor_Seq,
                        sessionID, periodicity, seedKey, id, registers, registerValues, download);
                // While a cancel is pending or under way, the frame is still built and the major
                // still advances, but nothing is sent. Upgrade packets queued after a cancel
                // therefore never reach the dongle.
                if (AppConstant.isCancelRequested == AppConstant.CANCEL_STATE.NONE) {
                    CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(FinalRequest);
                    Log.i("Dongle Request ", AppUtility.ByteArraytoHexString(FinalRequest));
                }

                // Keeps the major within one byte. Example: at 255 the frame is sent, (byte) 255
                // is -1, the field becomes 0 and the increment below leaves 1. The dongle's reply
                // carries 0xFF, which processResponse maps to 0, matching 1 − 1.
                if ((byte) AppConstant.Request_Major_Seq == -1) {
                    AppConstant.Request_Major_Seq = 0;
                }

                // Upgrade commands do not advance the major sequence
                if (commandID != AppConstant.UPGRADE_START_COMMAND_ID && commandID != AppConstant.UPGRADE_HEADER_COMMAND_ID
                        && commandID != AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID && commandID != AppConstant.UPGRADE_COMPLETE_COMMAND_ID) {
                    AppConstant.Request_Major_Seq++;
                }
            }
        }
    }

    /**
     * Wait for cancel req.
     *
     * @return boolean cancel req
     */
    private boolean waitForCancelReq() {
        // Returns false at once when no cancel is in progress, or when the state is already past
        // REQUESTED, for example a second caller arriving during WAITING_FOR_RESPONSE.
        boolean cancelProcessCompleted = false;

        if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.NONE)) {
            return cancelProcessCompleted;
        }
        if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REQUESTED)) {
            // The state moves to WAITING_FOR_RESPONSE before the loop starts. The loop reads the
            // static field on every pass and ends only when another thread stores REJECTED or
            // CANCELLED.
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.WAITING_FOR_RESPONSE;
            while (!cancelProcessCompleted) {
                if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REJECTED)
                        || AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.CANCELLED)) {
                    cancelProcessCompleted = true;
                }
            }
        }
        return cancelProcessCompleted;
    }

    /**
     * Is service available boolean.
     *
     * @return the boolean
     */
// -------------------------------------------- public methods -----------------------------------------------
    public static boolean isServiceAvailable() {
        // Delegates to the Bluetooth manager singleton. It is static so screens can ask without
        // holding a service instance.
        return CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).isServiceAvailable();
    }

    /**
     * Decode response string.
     *
     * @param response the response
     * @return the string
     */
    private String decodeResponse(byte[] response) {
        // Decoding relies on currentReqParams, which setRequestParameters sets when a subscribe is
        // queued, so the reply must belong to that same register list. The named JSON asset and
        // its "subscribedata" section are passed along with it.
        return CCDTReqAndResUtility.subscribeDecodedValue(currentReqParams, "CCDT_SubscribeData.json", response, "subscribedata");
    }

    /**
     * Gets connected device name.
     *
     * @return the connected device name
     */
    public static String getConnectedDeviceName() {
        // Delegates to the Bluetooth manager singleton, like isServiceAvailable.
        return CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).getConnectedDeviceName();
    }

// ------------------------------------------- private methods -------------------------------------------

    /**
     * Create new request byte [ ].
     *
     * @param commandID      commandID
     * @param majorNum       majorNum
     * @param minorNum       minorNum
     * @param sessionID      sessionID
     * @param periodicity    periodicity
     * @param seedKey        seedKey
     * @param regID          regID
     * @param registers      registers
     * @param registerValues registerValues
     * @param download       download
     * @return the byte [ ]
     */
    private byte[] createNewRequest(int commandID, int majorNum, int minorNum, int sessionID, int periodicity, int seedKey,
                                    int regID, ArrayList<Object> registers, ArrayList<Object> registerValues, byte[] download) {
        // Starts empty, so an unknown command ID, or an unsubscribe when the previous subscription
        // was not periodic, returns a zero-length array. Every frame that is built is finished by
        // CRC.CalcCRC and then written to the request log.
        byte[] FinalRequest = new byte[0];
        switch (commandID) {
            case AppConstant.SESSION_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.sessionRequestSetValue(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Subscribe", "Session Request", CCDTDiagApp.getAppContext());
                break;
            case AppConstant.ACCESSLEVEL_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.createAccessLevelRequest(commandID, majorNum, minorNum, sessionID, seedKey, CCDTDiagApp.getAppContext());
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Subscribe", "Accesslevel Request", CCDTDiagApp.getAppContext());
                break;
            case AppConstant.SUBSCRIBE_COMMAND_ID:
                // For subscribe, regID carries the register count: setRequestParameters passes
                // params.size() together with the registers themselves.
                FinalRequest = CCDTReqAndResUtility.createSubscribeRequest(commandID, majorNum, minorNum, sessionID, periodicity, regID, registers);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Subscribe", "Subscribe Request " + PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext()), CCDTDiagApp.getAppContext());
                break;
            case AppConstant.UNSUBSCRIBE_COMMAND_ID:
                // Builds a frame only when the last subscribe reply marked the subscription
                // periodic; otherwise the result stays empty.
                if (AppConstant.isPrevOnePeriodicReq) {
                    FinalRequest = CCDTReqAndResUtility.createUnsubscribeRequest(commandID, majorNum, minorNum, sessionID, regID);
                    FinalRequest = CRC.CalcCRC(FinalRequest);
                    FileWrite.Log(FinalRequest, "Log File", "UnSubscribe", "Unsubscribe Request", CCDTDiagApp.getAppContext());
                }
                break;

            case AppConstant.WRITE_REQUEST_COMMAND_ID:

                FinalRequest = CCDTReqAndResUtility.writeRequest(commandID, majorNum, minorNum, sessionID, regID, registers, registerValues);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Write", "Write Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.FAULTLIST_ALL_COMMAND_ID:
                // In both fault-list requests, regID is the fault set number (the next set when
                // chained from processResponse). registerValues holds the single value 30 that the
                // callers in this class add.
                FinalRequest = CCDTReqAndResUtility.createFaultListRequest(commandID, majorNum, minorNum, sessionID, regID, registerValues);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Fault", "Fault List Request", CCDTDiagApp.getAppContext());
                break;
            case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.createFaultSinceResetRequest(commandID, majorNum, minorNum, sessionID, regID, registerValues);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Fault", "Fault Since Reset Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.createFaultListAttribute(commandID, majorNum, minorNum, sessionID, regID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Fault", "Fault List Attribute Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.createFaultSnapshotListRequest(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Fault", "Fault Snapshot Log Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.FAULT_SNAPSHOT_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.createFaultSnapshotRequest(commandID, majorNum, minorNum, sessionID, regID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Fault", "Fault Snapshot Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.UPGRADE_START_COMMAND_ID:
                // Start and cancel use one builder and differ only in the command ID passed.
                FinalRequest = CCDTReqAndResUtility.upgradeInitiateOrCancelDownload(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Upgrade", "Upgrade Initiate Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.UPGRADE_HEADER_COMMAND_ID:
                // Receives no image data as arguments; downloadHeaderOnFileCheck fills the
                // AppConstant image fields before it queues this request.
                FinalRequest = CCDTReqAndResUtility.upgradeDownloadHeader(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Upgrade", "Upgrade Header Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID:
                // The download buffer is one chunk of AppConstant.totalUpgradeImage, chosen by
                // eachPacketUpgrade.
                FinalRequest = CCDTReqAndResUtility.downloadImage(commandID, majorNum, minorNum, sessionID, download);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Upgrade", "Upgrade Download Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.UPGRADE_COMPLETE_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.downloadImageCompleted(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Upgrade", "Upgrade Complete Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.UPGRADE_CANCEL_COMMAND_ID:
                FinalRequest = CCDTReqAndResUtility.upgradeInitiateOrCancelDownload(commandID, majorNum, minorNum, sessionID);
                FinalRequest = CRC.CalcCRC(FinalRequest);
                FileWrite.Log(FinalRequest, "Log File", "Upgrade", "Upgrade Cancel Request", CCDTDiagApp.getAppContext());
                break;
        }
        return FinalRequest;
    }

    /**
     * Process response.
     *
     * @param response the response
     */
    private void processResponse(byte[] response) {
        // Everything runs in one try block, so an index past the end of a short frame, or a
        // failure in a chained request, is logged instead of ending the callback. Offsets used
        // below: byte 0 is the command, byte 1 the status, byte 3 the major, bytes 4–5 the minor,
        // data starts at byte 10, and the last two bytes are dropped when the data is sliced.
        try {

            // Car-status frames are handled before the sequence fields are read, so they never
            // update the stored sequence numbers. Byte 10 carries the status and is forwarded
            // unchanged in the broadcast.
            if (response[0] == AppConstant.CAR_STATUS_COMMAND_ID) {
                // Going offline also resets the upgrade state and, when the pending request is the
                // version subscribe, blanks the cached versions.
                if (response[10] == AppConstant.VCM_OFFLINE) {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    AppConstant.VCM_STATUS_ON = false;
                    clearVersionDetails();
                } else {
                    AppConstant.VCM_STATUS_ON = true;
                }
                Intent intent = new Intent("CAR_STATUS");
                intent.putExtra("car_status", response[10]);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                return;
            }
            /**If car status is off while receiving response 105,
             * Then return - only the car status broadcast is needed*/
            if (!AppConstant.VCM_STATUS_ON && response[0] == AppConstant.SUBSCRIBE_PERIODICITY_ID) {
                return;
            }

            byte responseByte = response[1];
            // Stored as a signed byte, so 0xFF reads as -1, which the success branch turns into 0.
            AppConstant.Response_Major_Seq = response[3];
            // Little-endian: byte 4 = 0x34 and byte 5 = 0x12 give 0x1234 = 4660. The next request
            // copies this value as its minor.
            AppConstant.Response_Minor_Seq = ((response[5] & 0xFF) << 8) | (response[4] & 0xFF);
            String sCommand = "";
            String responseFor;
            String responseID;
            // Index of the first status byte checked for FinalizeSettings; that loop advances it
            // three bytes per setting.
            int settingStatusIndex = 14;
            byte tempInputByte;
            int periodicResponseType = 0;

            // Status 1 dispatches by command, 14 reports ECU progress, 5 marks the VCM offline,
            // and 7 and 8 reset the upgrade state. Every other value goes to the per-command
            // failure handling in the default branch.
            switch (responseByte) {
                case 1:

                    AppConstant.VCM_STATUS_ON = true;
                    // Read once here because several cases below route on it, while the upgrade
                    // handlers overwrite it.
                    responseFor = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                    // Cleared on every success. The subscribe cases set it again from the reply,
                    // so any other successful reply leaves it false.
                    AppConstant.isPrevOnePeriodicReq = false;
                    if (AppConstant.Response_Major_Seq == -1) {
                        AppConstant.Response_Major_Seq = 0;
                    }
                    // A subscribe reply is accepted only when its major equals the last major
                    // sent, which is Request_Major_Seq − 1 after the increment. Example: after
                    // sending 7 the field holds 8, so a reply with 7 passes and a late reply with
                    // 6 is dropped.
                    if ((response[0] == AppConstant.SUBSCRIBE_COMMAND_ID ||
                            response[0] == AppConstant.SUBSCRIBE_PERIODICITY_ID) &&
                            (AppConstant.Response_Major_Seq & 0xFF) != AppConstant.Request_Major_Seq - 1) {
                        return;
                    }

                    switch (response[0]) {

                        // Session reply: stores the dongle version, the security version from byte
                        // 17 and the seed key, then sends the access-level request directly on
                        // this thread instead of through a new intent.
                        case AppConstant.SESSION_COMMAND_ID:
                            isSessionCreate = true;
                            PrefManager.setStringDefaults("DongleVersion", CCDTReqAndResUtility.getDongleVersion(response), CCDTDiagApp.getAppContext());
                            PrefManager.setIntDefaults("SecurityVersion", response[17], CCDTDiagApp.getAppContext());
                            PrefManager.setIntDefaults("SeedKey", CCDTReqAndResUtility.getSeedKeys(response), CCDTDiagApp.getAppContext());
                            // The extra seed-key form is stored only for security version 1.
                            if (PrefManager.getIntDefault("SecurityVersion", CCDTDiagApp.getAppContext()) == 1) {

                                PrefManager.setByteArrDefaults("NewSeedKey", CCDTReqAndResUtility.getFinalSeedKey(response), CCDTDiagApp.getAppContext());

                            }
                            createRequestAndSend(AppConstant.ACCESSLEVEL_COMMAND_ID, AppConstant.Response_Minor_Seq, AppConstant.AccessLevel_Session_ID,
                                    0, PrefManager.getIntDefault("SeedKey", CCDTDiagApp.getAppContext()), 0,
                                    new ArrayList<>(), new ArrayList<>(),
                                    new byte[0], "Subscribe", "Access Level Request");
                            break;
                        case AppConstant.ACCESSLEVEL_COMMAND_ID:
                            // The session ID in bytes 30–31 is stored for every later request. The
                            // version check then either flags a detached dongle and broadcasts
                            // LOW_END_DONGLE_DETECTED (when VersionCompare returns 2 against
                            // 1.2.0) or starts the version subscribe.
                            PrefManager.setIntDefaults("SessionID", AppUtility.twoBytesToInt(Arrays.copyOfRange(response, 30, 32)), CCDTDiagApp.getAppContext());
                            isAccessLevel = true;
                            PrefManager.setBooleanDefaults("isDetachedDongle", false, CCDTDiagApp.getAppContext());
                            int versionCheckResults = AppUtility.VersionCompare(PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()), "1.2.0");
                            if (versionCheckResults == 2) {
                                PrefManager.setBooleanDefaults("isDetachedDongle", true, CCDTDiagApp.getAppContext());
                                Intent intent = new Intent("LOW_END_DONGLE_DETECTED");
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            } else {
                                setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0, "", "");
                            }
                            break;
                        case AppConstant.SUBSCRIBE_COMMAND_ID:
                            // Byte 11 equal to 2 marks a periodic subscription, which decides
                            // whether createNewRequest later builds an unsubscribe frame.
                            AppConstant.isPrevOnePeriodicReq = (response[11] == 2);
                            responseID = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());

                            // Active-fault replies are read from raw bytes below, so the JSON
                            // decode is skipped and sCommand stays empty for them.
                            if (!responseID.equals("ActiveFault")) {
                                sCommand = decodeResponse(response);
                            }
                            // Bytes 12–13 hold the subscription's request ID, saved for
                            // createUnsubscribeRequest.
                            PrefManager.setIntDefaults("SubscribeReqId", AppUtility.twoBytesToInt(Arrays.copyOfRange(response, 12, 14)), CCDTDiagApp.getAppContext());

                            // Routing uses the preference, not the frame, so the preference must
                            // still name the screen that queued this subscribe. Names not listed
                            // produce no broadcast.
                            switch (responseID) {

                                case "CarTime":
                                    Intent intent = new Intent("LOAD_CAR_TIME_CONFIG");
                                    intent.putExtra("responseBytes", sCommand);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                    break;

                                case "VersionsID":
                                    // A version reply shows the VCM is answering, so the flag is
                                    // raised and VCM_STATUS_UPDATE is sent once if the flag was
                                    // off.
                                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                                    if (!AppConstant.VCM_STATUS_ON) {
                                        AppConstant.VCM_STATUS_ON = true;
                                        Intent intentVal = new Intent("VCM_STATUS_UPDATE");
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentVal);
                                        AppConstant.isCartypeEnabled = false;
                                    }
                                    String loadedVersion = CCDTReqAndResUtilities.loadVersionResponse(sCommand, CCDTDiagApp.getAppContext());
                                    Intent intentVers = new Intent("VersionsID");
                                    intentVers.putExtra("responseBytes", loadedVersion);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentVers);
                                    break;

                                case "SpeedConfigID":
                                    Intent intentSpeedConfig = new Intent("LOAD_SPEED_CONFIG");

                                    intentSpeedConfig.putExtra("responseBytes", sCommand);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentSpeedConfig);
                                    break;
                                case "CustomConfigId":
                                    Intent intentCustomconfig = new Intent("CustomConfigId");
                                    intentCustomconfig.putExtra("responseBytes", sCommand);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentCustomconfig);
                                    break;
                                case "EPS":
                                case "BMSGeneralId":
                                case "BMSAboutId":
                                case "BMSUsageId":
                                case "VCMGeneralId":
                                case "VCMAboutId":
                                case "VCMSignalsInputId":
                                case "VCMSignalsOutputId":
                                case "MCUGeneralId":
                                case "MCUAboutId":
                                case "MCUUsageId":
                                case "CarGeneralId":
                                case "CarAboutId":
                                case "CarConfigurationid":
                                case "CarUsageId":
                                case "FactoryConfiguration":
                                    // All ECU screens share the "ECU" action; extractEcuData picks
                                    // the fields for the given responseID.
                                    Intent intentBMSEPS = new Intent("ECU");
                                    ArrayList<EcuDataModel> loadBMSEPSResponse = EcuDataManager.extractEcuData(responseID, sCommand);
                                    intentBMSEPS.putExtra("responseBytes", loadBMSEPSResponse);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentBMSEPS);

                                    break;

                                // Graph data goes out twice: as LIVE_VIEW values and as ECU rows
                                // under the "ECU" action.
                                case "GraphID":
                                    Intent intentGraph = new Intent("LIVE_VIEW");
                                    HashMap<String, GraphDataObject> loadedGraphElement = GraphDataManager.loadGraphValueAndType(sCommand);
                                    intentGraph.putExtra("responseBytes", loadedGraphElement);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentGraph);

                                    // Graph data is forwarded as ECU data as well
                                    Intent intentGraphEcu = new Intent("ECU");
                                    intentGraphEcu.putExtra("responseBytes", EcuDataManager.extractEcuData(responseID, sCommand));
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentGraphEcu);
                                    break;

                                case "WriteGeneralId":


                                    Intent writeGeneralBroadcastIntent=new Intent("WriteGeneralId");
                                    writeGeneralBroadcastIntent.putExtra("responseBytes",CCDTReqAndResUtilities.loadWriteConfigResponse(sCommand));
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(writeGeneralBroadcastIntent);

                                    break;
                                case "ActiveFault":
                                    // The broadcast marks these faults as a one-shot reply with
                                    // containsPeriod "No"; the offsets 12 and 14 passed to the
                                    // decoder differ from the periodic case.
                                    ArrayList<Integer> activeFaults = CCDTReqAndResUtility.decodeActiveFaultsRes(response, (byte) 12, (byte) 14);
                                    Intent activeFaultsIntent = new Intent("ActiveFault");

                                    ArrayList<FaultDataModel> activeFaultsList = CCDTReqAndResUtilities.updateActiveFaults(activeFaults);
                                    activeFaultsIntent.putExtra("activeResponseBytes", activeFaultsList);
                                    activeFaultsIntent.putExtra("containsPeriod", "No");
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(activeFaultsIntent);
                                    break;

                            }
                            break;

                        // Periodic frames carry the subscription ID at bytes 10–11, two bytes
                        // earlier than a one-shot subscribe reply, and mark the subscription
                        // periodic for the later unsubscribe.
                        case AppConstant.SUBSCRIBE_PERIODICITY_ID:
                            AppConstant.isPrevOnePeriodicReq = true;
                            PrefManager.setIntDefaults("SubscribeReqId", AppUtility.twoBytesToInt(Arrays.copyOfRange(response, 10, 12)), CCDTDiagApp.getAppContext());
                            // Like the one-shot case, this routes on the responseFor value read at
                            // the top of the method.
                            if (!responseFor.equals("ActiveFault")) {
                                sCommand = decodeResponse(response);
                            }

                            // Maps the screen name to a type code. Names not listed, such as
                            // CarTime or VersionsID, become -1 and nothing is broadcast for the
                            // decoded data.
                            switch (responseFor) {
                                case "CustomConfigId":
                                    periodicResponseType = 1;
                                    break;
                                case "GraphID":
                                    periodicResponseType = 2;
                                    break;
                                case "BMSGeneralId":
                                    periodicResponseType = 3;
                                    break;
                                case "BMSAboutId":
                                    periodicResponseType = 4;
                                    break;
                                case "BMSUsageId":
                                    periodicResponseType = 5;
                                    break;
                                case "MCUGeneralId":
                                    periodicResponseType = 6;
                                    break;
                                case "MCUAboutId":
                                    periodicResponseType = 7;
                                    break;
                                case "MCUUsageId":
                                    periodicResponseType = 8;
                                    break;
                                case "VCMGeneralId":
                                    periodicResponseType = 9;
                                    break;
                                case "VCMAboutId":
                                    periodicResponseType = 10;
                                    break;
                                case "VCMSignalsInputId":
                                    periodicResponseType = 11;
                                    break;
                                case "VCMSignalsOutputId":
                                    periodicResponseType = 12;
                                    break;
                                case "CarGeneralId":
                                    periodicResponseType = 13;
                                    break;
                                case "CarAboutId":
                                    periodicResponseType = 14;
                                    break;
                                case "CarConfigurationid":
                                    periodicResponseType = 15;
                                    break;
                                case "CarUsageId":
                                    periodicResponseType = 16;
                                    break;
                                case "FactoryConfiguration":
                                    periodicResponseType = 17;
                                    break;
                                case "EPS":
                                    periodicResponseType = 18;
                                    break;
                                case "ActiveFault":
                                    periodicResponseType = 0;
                                    break;
                                default:
                                    periodicResponseType = -1;
                                    break;
                            }
                            switch (periodicResponseType) {
                                case 0:
                                    // Offsets 10 and 12 are the one-shot reply's 12 and 14 moved
                                    // back two bytes, matching the shorter periodic header.
                                    // containsPeriod "Yes" tells receivers this is a periodic
                                    // update.
                                    ArrayList<Integer> activeFaults1 = CCDTReqAndResUtility.decodeActiveFaultsRes(response, (byte) 10, (byte) 12);
                                    ArrayList<FaultDataModel> activeFaultsList1 = CCDTReqAndResUtilities.updateActiveFaults(activeFaults1);
                                    Intent activeFaults1Intent = new Intent("ActiveFault");
                                    activeFaults1Intent.putExtra("activeResponseBytes", activeFaultsList1);
                                    activeFaults1Intent.putExtra("containsPeriod", "Yes");
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(activeFaults1Intent);
                                    break;
                                case 2:
                                    Intent intentGraph = new Intent("LIVE_VIEW");

                                    HashMap<String, GraphDataObject> loadedGraphElement = GraphDataManager.loadGraphValueAndType(sCommand);
                                    intentGraph.putExtra("responseBytes", loadedGraphElement);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentGraph);
                                    break;
                                case 1:
                                    Intent intentCustomconfig = new Intent("CustomConfigId");
                                    intentCustomconfig.putExtra("responseBytes", sCommand);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentCustomconfig);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                    // Codes 3–18 all share the "ECU" broadcast; extractEcuData
                                    // uses responseFor to pick the fields.
                                    Intent intentEcuEPS = new Intent("ECU");
                                    ArrayList<EcuDataModel> loadBMSEPSResponse = EcuDataManager.extractEcuData(responseFor, sCommand);
                                    intentEcuEPS.putExtra("responseBytes", loadBMSEPSResponse);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentEcuEPS);

                                    break;
                            }

                            break;

                        case AppConstant.WRITE_REQUEST_COMMAND_ID:

                            // Write replies are routed by the same preference, read again here.
                            String selectedResponse = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());

                            switch (selectedResponse) {

                                case "HighSpeedEnable": {

                                    // Byte 14 is forwarded as the code-validation result, then a
                                    // new subscribe reads the speed configuration again.
                                    tempInputByte = response[14];
                                    Intent codeValidationIntent = new Intent("CODE_VALIDATION");
                                    codeValidationIntent.putExtra("responseBytes", (int) tempInputByte);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(codeValidationIntent);
                                    setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                                    break;
                                }
                                case "HighSpeedDisable": {

                                    setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                                    break;
                                }
                                case "CarTime": {
                                    setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, selectedResponse, 0, "", "");
                                    break;
                                }
                                case "WriteConfigReq": {
                                    Intent responseIntent = new Intent("ConfigUpdatedResponse");
                                    responseIntent.putExtra("updatedRes", true);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(responseIntent);
                                    setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "WriteGeneralId", 0, "", "");
                                    break;
                                }
                                case "EPS": {
                                    // After an EPS write, the EPS values are subscribed again with
                                    // AppConstant.PERIODICITY instead of 0.
                                    setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, selectedResponse, AppConstant.PERIODICITY, "", "");
                                    break;
                                }
                                case "Faults_ClearFaults":

                                case "Faults_ClearFaultCounts":
                                    // Both clear actions broadcast the raw frame, using the
                                    // preference name itself as the action.
                                    Intent intentFault = new Intent(selectedResponse);
                                    intentFault.putExtra("responseBytes", response);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentFault);
                                    break;

                                case "FinalizeSettings":

                                    // Byte 10 gives the settings count, and the status bytes sit
                                    // at 14, 17, 20 and so on; the loop checks count − 1 of them.
                                    // Example: a count of 4 checks bytes 14, 17 and 20. Any status
                                    // other than 1 marks the settings as different.
                                    tempInputByte = response[10];
                                    int counter = 0, inputLength = tempInputByte;
                                    boolean isSettingsDifferent = false;
                                    // Every setting status (3 bytes apart) must be 1 for the settings to match
                                    while (counter < (inputLength - 1)) {
                                        if (response[settingStatusIndex] != 0x1) {
                                            isSettingsDifferent = true;
                                            break;
                                        }
                                        settingStatusIndex += 3;
                                        counter++;
                                    }
                                    // When the settings match, a version subscribe is queued
                                    // through RequestParams; the broadcast carries
                                    // isSettingsDifferent either way.
                                    if (!isSettingsDifferent) {
                                        AppConstant.versonCheckPopUpShowed = true;
                                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
                                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                                    }
                                    Intent intentSettings = new Intent("FINALIZE_VALIDATION");
                                    intentSettings.putExtra("responseBytes", isSettingsDifferent);
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentSettings);

                                    break;
                            }

                            break;
                        case AppConstant.FAULTLIST_ALL_COMMAND_ID:
                            // Byte 10 is the fault set just received. Sets up to 4 chain a request
                            // for the next one, so set 4 asks for set 5 and set 5 ends the chain.
                            tempInputByte = response[10];
                            ArrayList<FaultDataModel> list = CCDTReqAndResUtilities.updateListAllFaults(response, 6);
                            Intent faultListIntent = new Intent("FAULTLIST_ALL_COMMAND_ID");
                            faultListIntent.putExtra("faultAllResponseBytes", list);
                            faultListIntent.putExtra("faultSet", (int) tempInputByte);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(faultListIntent);

                            // Request the next fault set
                            if (tempInputByte <= 4) {
                                ArrayList<Object> regFaultID = new ArrayList<>();
                                regFaultID.add(30);
                                CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULTLIST_ALL_COMMAND_ID, 0, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, tempInputByte + 1, new ArrayList<>(), regFaultID, new byte[0], "", "");

                            }

                            break;
                        case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID:

                            // The data runs from byte 10 to just before the last two bytes. With
                            // the Fault_Attribute_Download preference, the list goes to a file
                            // together with unsigned byte 10 instead of being broadcast.
                            list = CCDTReqAndResUtilities.showFaultListAttribute(Arrays.copyOfRange(response, 10, response.length - 2));

                            if (responseFor.equals("Fault_Attribute_Download")) {
                                FileWrite.doFaultsDownload(response[10] & 0xFF, list);
                            } else {
                                Intent faultAttributeIntent = new Intent("FAULT_ATTRIBUTE_COMMAND_ID");
                                faultAttributeIntent.putExtra("responseBytes", list);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(faultAttributeIntent);
                            }

                            break;
                        case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID:
                            ArrayList<Integer> days = new ArrayList<>();
                            ArrayList<Integer> ms = new ArrayList<>();

                            // Byte 10 gives the entry count. Entries start at byte 12 and take six
                            // bytes each: two for days, then four for milliseconds. Example: a
                            // count of 2 reads days at 12, ms at 14, days at 18 and ms at 20.
                            tempInputByte = response[10];
                            int byteIndex = 12;

                            for (int i = 0; i < tempInputByte; i++) {
                                days.add(readTwoBytesAsIntFromGivenIndex(response, byteIndex));
                                byteIndex += 2;
                                ms.add(readFourBytesAsIntFromGivenIndex(response, byteIndex));
                                byteIndex += 4;
                            }
                            HashMap<String, ArrayList<Integer>> listSnapshotDaysMs = new HashMap<>();
                            listSnapshotDaysMs.put("SnapShot_Time_Days", days);
                            listSnapshotDaysMs.put("SnapShot_Time_Ms", ms);
                            ArrayList<FaultDataModel> listSnapshotDaysMsFault = CCDTReqAndResUtilities.updateFaultsSnapshotList(listSnapshotDaysMs);

                            Intent faultSnapshotListIntent = new Intent("FAULT_SNAPSHOT_LIST_COMMAND_ID");
                            faultSnapshotListIntent.putExtra("snapshotListResponseBytes", listSnapshotDaysMsFault);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(faultSnapshotListIntent);

                            break;
                        case AppConstant.FAULT_SNAPSHOT_COMMAND_ID:
                            list = CCDTReqAndResUtilities.showSnapshotList(Arrays.copyOfRange(response, 10, response.length - 2));

                            // Same download switch as the attribute case, except that byte 10 is
                            // passed signed here.
                            if (responseFor.equals("Fault_Attribute_Download")) {
                                FileWrite.doSnapshotsDownload(response[10], list);
                            } else {
                                Intent snapshotListIntent = new Intent("FAULT_SNAPSHOT_COMMAND_ID");
                                snapshotListIntent.putExtra("responseBytes", list);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(snapshotListIntent);
                            }

                            break;
                        case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID:

                            tempInputByte = response[10];
                            // Byte 11 greater than zero means the set holds data. Zero or a
                            // negative value broadcasts FAULT_LIST_EMPTY and stops the chain of
                            // set requests.
                            byte isData = response[11];

                            list = CCDTReqAndResUtilities.updateListAllFaults(response, 7);

                            if (isData > 0) {
                                Intent faultSinceResetIntent = new Intent("FAULTLIST_SINCE_RESET_COMMAND_ID");
                                faultSinceResetIntent.putExtra("faultSinceResetResponseBytes", list);
                                faultSinceResetIntent.putExtra("faultSet", (int) tempInputByte);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(faultSinceResetIntent);

                                if (tempInputByte <= 4) {
                                    ArrayList<Object> regFaultID = new ArrayList<>();
                                    regFaultID.add(30);
                                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, tempInputByte + 1, new ArrayList<>(), regFaultID, new byte[0], "", "");
                                }
                            } else {
                                Intent faultListEmptyIntent = new Intent("FAULT_LIST_EMPTY");
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(faultListEmptyIntent);
                            }

                            break;

                        case AppConstant.UPGRADE_START_COMMAND_ID:

                            // Start acknowledged: the selected file is turned into packets and a
                            // header request is queued. A failure inside downloadHeaderOnFileCheck
                            // is caught by this method's outer catch.
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.INITIATED;

                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE START", CCDTDiagApp.getAppContext());
                            downloadHeaderOnFileCheck();
                            break;

                        case AppConstant.UPGRADE_HEADER_COMMAND_ID:

                            // Header acknowledged: the first packet is sent. Each download
                            // acknowledgement then sends the next one, so only one packet is
                            // outstanding at a time.
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;

                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE HEADER", CCDTDiagApp.getAppContext());

                            sendUpgradeDownloadRequest();

                            break;

                        case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID:
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS;
                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE DOWNLOAD", CCDTDiagApp.getAppContext());

                            sendUpgradeDownloadRequest();
                            break;

                        case AppConstant.UPGRADE_COMPLETE_COMMAND_ID:

                            Context context = CCDTDiagApp.getAppContext();

                            // The packet counter is reset so that a following image starts from
                            // chunk 0.
                            AppConstant.packetnumber = 0;

                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE COMPLETE", context);

                            String selectedUpgradeFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
                            if (selectedUpgradeFile == null)
                                return;

                            // A file name without a dot makes lastIndexOf return -1, so substring
                            // throws, and the outer catch logs it.
                            int indexOfExtensionPoint = selectedUpgradeFile.lastIndexOf(".");
                            String extension = selectedUpgradeFile.substring(indexOfExtensionPoint);

                            if (extension.equalsIgnoreCase(".c13")) {
                                // With several .c13 images, an MCUFilecount of 0 means another
                                // image follows: the minor is bumped and an upgrade start is
                                // queued for it. Otherwise the MCU flash is recorded as done.
                                if (AppConstant.MCUFilecount == 0) {
                                    AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
                                    AppUtility.sendRequestToService(context);

                                } else {
                                    UpgradeFragment.isMCUComponentFlashed = true;
                                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;

                                }
                            } else {
                                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;
                            }

                            // The downloaded file is removed whether or not another image follows.
                            FileWrite.clearFile("/bin/download/" + selectedUpgradeFile);

                            Intent upgradeDoneIntent = new Intent("UPGRADE_COMPLETE_COMMAND_ID");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(upgradeDoneIntent);

                            break;

                        case AppConstant.UPGRADE_CANCEL_COMMAND_ID:
                            // CANCELLED ends the loop in waitForCancelReq with success. The major
                            // advances and the minor restarts at 0 for later requests.
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.CANCELLED;
                            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.CANCELLED;
                            Intent upgradeIntent = new Intent("UPGRADE_CANCEL_COMMAND_ID");

                            upgradeIntent.putExtra("cancelAckRes", (int) response[1]);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(upgradeIntent);
                            AppConstant.Request_Major_Seq++;
                            AppConstant.Response_Minor_Seq = 0;
                            break;
                    }
                    break;

                case 14:
                    // Status 14 frames go to the progress handler, which reads the code in bytes
                    // 10–11.
                    ecuUpgradeProgressToUI(response);
                    break;

                case 5:
                    // For a subscribe, the upgrade state is reset, and the cached versions are
                    // blanked when the pending request is the version subscribe.
                    if (response[0] == AppConstant.SUBSCRIBE_COMMAND_ID) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                        clearVersionDetails();
                    }
                    AppConstant.VCM_STATUS_ON = false;
                    // An offline status also unsubscribes and tells the UI with car_status 2.
                    AppUtility.sendUnsubscribeRequest();
                    Intent vcmOfflineIntent = new Intent("CAR_STATUS");
                    vcmOfflineIntent.putExtra("car_status", (byte) 2);
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(vcmOfflineIntent);
                    break;

                case 7:
                case 8:
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    break;

                default:
                    // Status values other than 1, 5, 7, 8 and 14 land here and are handled
                    // according to the frame's command byte.
                    if (response[0] == AppConstant.WRITE_REQUEST_COMMAND_ID) {
                        String selectedResponse = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                        if ("HighSpeedEnable".equals(selectedResponse)) {
                            Intent codeValidationIntent = new Intent("CODE_VALIDATION");
                            // For a high-speed enable, the raw status is passed as the validation
                            // result and the speed configuration is read again. A failed config
                            // write reports updatedRes false.
                            codeValidationIntent.putExtra("responseBytes", (int) responseByte);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(codeValidationIntent);
                            setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                        } else if ("WriteConfigReq".equals(selectedResponse)) {
                            Intent responseIntent = new Intent("ConfigUpdatedResponse");
                            responseIntent.putExtra("updatedRes", false);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(responseIntent);
                        }
                    } else if (response[0] == AppConstant.UPGRADE_HEADER_COMMAND_ID) {
                        // The NACK code is little-endian in bytes 10–11. Code 28 drops the
                        // prepared image and queues upgrade complete; 25 deletes the downloaded
                        // file; 26 calls sendUpgradeDownloadRequest, which sends the packet at the
                        // current counter. Any other code only records the value and broadcasts
                        // NACKResponse.
                        int nackVal = ((response[11] & 0xFF) << 8) | (response[10] & 0xFF);
                        if (nackVal == 28) {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                            UpgradeFragment.nackVal = nackVal;
                            AppConstant.totalUpgradeImage = null;

                            Intent intent = new Intent("NACKResponse");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_COMPLETE_COMMAND_ID, "", 0);
                            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                        } else if (nackVal == 25) {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                            UpgradeFragment.nackVal = nackVal;

                            Intent intent = new Intent("NACKResponse");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                            FileWrite.clearFile("/bin/download/" + PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()));
                        } else if (nackVal == 26) {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                            UpgradeFragment.nackVal = nackVal;

                            Intent intent = new Intent("NACKResponse");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                            sendUpgradeDownloadRequest();
                        } else if (nackVal == 37) {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                            UpgradeFragment.nackVal = nackVal;

                            Intent intent = new Intent("NACKResponse");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        } else {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                            UpgradeFragment.nackVal = nackVal;

                            Intent intent = new Intent("NACKResponse");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        }
                    } else if (response[0] == AppConstant.UPGRADE_COMPLETE_COMMAND_ID) {
                        // Failures of the complete command go through the progress handler, where
                        // code 36 still counts as progress.
                        ecuUpgradeProgressToUI(response);
                    } else if (response[0] == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
                        // REJECTED ends the loop in waitForCancelReq; the broadcast carries the
                        // status byte.
                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REJECTED;
                        Intent upgradeIntent = new Intent("UPGRADE_CANCEL_COMMAND_ID");
                        upgradeIntent.putExtra("cancelAckRes", (int) response[1]);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(upgradeIntent);
                    } else {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RESPONSE_FAIL;
                        // The major moves on so the next request does not reuse the failed number.
                        // The toast text is looked up in settings by status value and shown on the
                        // main thread.
                        AppConstant.Request_Major_Seq++;

                        Intent responseFailureIntent = new Intent("ResponseFailure");
                        final String failResponse = AppUtility.SettingsKeyValue("Response", "" + responseByte);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                AppUtility.showToastAtCenter(-1, failResponse, Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        });
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(responseFailureIntent);
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.i("CCDTReqAndRespManager", "Process response exception" + ex.getMessage());
        }
    }

    /**
     * Gets percentage value from progress.
     *
     * @param totImages the tot images
     * @param progress  the progress
     * @return the percentage value from progress
     */
    private int getPercentageValueFromProgress(int totImages, int progress) {

        // With totImages equal to 0, the raw value is returned without any mapping.
        if (totImages == 0) {
            return progress;
        }

        // A raw value of 0 marks the first image as started; until an image reports 0, the raw
        // value is returned unchanged.
        if (progress == 0) {
            PrefManager.setBooleanDefaults("isFirstImageStarted", true, CCDTDiagApp.getAppContext());
        }

        SharedPreferences sharedPreferences = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", Context.MODE_PRIVATE);

        int progressBeforeApp = -1;

        // -1 means nothing was saved. onDestroy writes progVal here, and downloadHeaderOnFileCheck
        // writes -1 when a multi-file .c13 upgrade begins.
        if (sharedPreferences.contains("progPercentBeforeAppKilled")) {
            progressBeforeApp = sharedPreferences.getInt("progPercentBeforeAppKilled", -1);
        }

        if (PrefManager.getBooleanDefault("isFirstImageStarted", CCDTDiagApp.getAppContext())) {

            // After a restart, a progress value below the saved one (which is at most 99) means
            // the counter started over, so the first image is treated as finished.
            if (progressBeforeApp != -1 && progressBeforeApp <= 99 && progress < progressBeforeApp) {
                PrefManager.setBooleanDefaults("isFirstImageEnded", true, CCDTDiagApp.getAppContext());
            }

            // First image covers 0-49%, second image 50-100%
            if (!PrefManager.getBooleanDefault("isFirstImageEnded", CCDTDiagApp.getAppContext())) {
                if (progress == 99) {
                    PrefManager.setBooleanDefaults("isFirstImageEnded", true, CCDTDiagApp.getAppContext());
                }

                return progress / 2;
            } else {
                if (progress == 99) {
                    progress = progress + 101;
                } else {
                    progress = progress + 100;
                }

                return progress / 2;
            }
        }

        return progress;
    }

    /**
     * Last raw progress value; onDestroy saves it for the restart check.
     */
    int progVal;
    /**
     * -1 means not yet read. It is loaded once from "totalImages" on the first progress frame and
     * kept for the life of this instance.
     */
    int totImages = -1;
    private void ecuUpgradeProgressToUI(byte[] response) {
        // Code 36 in bytes 10–11 marks a progress report. The percentage is read little-endian
        // from bytes 12–13, so 0x32, 0x00 gives 50.
        int nackVal = ((response[11] & 0xFF) << 8) | (response[10] & 0xFF);
        if (nackVal == 36) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.ECU_PROGRESS;

            progVal = ((response[13] & 0xFF) << 8) | (response[12] & 0xFF);

            if (totImages == -1) {
                totImages = PrefManager.getIntDefault("totalImages", CCDTDiagApp.getAppContext());
            }

            String selectedUpgradeFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());

            if (selectedUpgradeFile != null) {
                // Only file names containing "mcu" use the two-image mapping; other files store
                // the raw value.
                if (selectedUpgradeFile.toLowerCase().contains("mcu")) {
                    PrefManager.setIntDefaults("progressPercentageValue", getPercentageValueFromProgress(totImages, progVal), CCDTDiagApp.getAppContext());
                } else {
                    PrefManager.setIntDefaults("progressPercentageValue", progVal, CCDTDiagApp.getAppContext());
                }
            }

            Intent ecuProgressIntent = new Intent("ECU_PROGRESS");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(ecuProgressIntent);
        } else if (response[0] != AppConstant.SUBSCRIBE_COMMAND_ID || response[1] != 14) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
            UpgradeFragment.nackVal = nackVal;

            Intent nackResponse = new Intent("NACKResponse");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(nackResponse);
        }
    }

    private void clearVersionDetails() {
        Context context = CCDTDiagApp.getAppContext();

        // Blanks the cached version strings only while the version subscribe is the pending
        // request.
        if ("VersionsID".equals(PrefManager.getStringDefault("ResponseFor", context))) {
            PrefManager.setStringDefaults("MCUVersion", "", context);
            PrefManager.setStringDefaults("CarSerialNo", "", context);
            PrefManager.setStringDefaults("VehicleTime", "", context);
            PrefManager.setStringDefaults("VcmSerialNumber", "", context);
            PrefManager.setStringDefaults("finalVersionString", "", context);
            PrefManager.setStringDefaults("BMSVersion", "", context);
            PrefManager.setStringDefaults("VCMVersion", "", context);
            PrefManager.setStringDefaults("VehicleType", "", context);
        }
    }

    /**
     * On data received.
     *
     * @param response the response
     */
    public void onDataReceived(byte[] response) {
        // Every frame is logged before any check, whether or not it turns out valid.
        FileWrite.Log(response, "Log File", "Subscribe", "CCDT Response", CCDTDiagApp.getAppContext());

        Log.i("Dongle Response ", AppUtility.ByteArraytoHexString(response));

        boolean isChecksumVerified = false;
        int commandId = 0;

        // At least 12 bytes are needed to read the length field; shorter frames go straight to the
        // failure cleanup.
        if (response.length >= 12) {
            commandId = response[0];

            // Frame size is the data length (bytes 8-9) plus 12 header/CRC bytes
            int frameLength = (((response[9] & 0xFF) << 8) | (response[8] & 0xFF)) + 12;

            if (frameLength <= response.length) {
                // Example: bytes 8–9 = 0x05, 0x00 give a frame of 17 bytes. Extra trailing bytes
                // are cut off before the CRC check, and a frame shorter than its declared length
                // stays unverified.
                byte [] tmpResponse = Arrays.copyOfRange(response, 0, frameLength);
                isChecksumVerified = CRC.CRCValidation(tmpResponse);
            }
        }

        if (response.length < 12) {
            cleanAppFromResponseFailure(response[0]);
        } else {
            // Download acknowledgements skip the CRC requirement when VersionCompare of 1.5.1
            // against the stored dongle version returns neither 2 nor 0. Every other frame must
            // pass the CRC.
            if ((commandId == AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID && AppUtility.VersionCompare("1.5.1", PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext())) != 2 && AppUtility.VersionCompare("1.5.1", PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext())) != 0) || isChecksumVerified) {
                // Statuses 12 and 11 are shown as toasts and then handled as a failure of the
                // command in byte 0.
                if (response[1] == 12) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            AppUtility.showToastAtCenter(R.string.incorrectCommandId, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                        }
                    });

                    cleanAppFromResponseFailure(response[0]);
                } else if (response[1] == 11) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            AppUtility.showToastAtCenter(R.string.invalidParameterCount, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                        }
                    });

                    cleanAppFromResponseFailure(response[0]);
                } else if (response[1] == 10) {
                    // Status 10: a subscribe is resent with the sequence numbers from the
                    // rejecting frame, at most three times. An unsubscribe is ignored, and any
                    // other command shows a toast and fails.
                    if (commandId == AppConstant.SUBSCRIBE_COMMAND_ID) {
                        if (retryCount < 3) {
                            AppConstant.Response_Major_Seq = response[3];
                            AppConstant.Response_Minor_Seq = ((response[5] & 0xFF) << 8) | (response[4] & 0xFF);
                            String responseFor = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                            // Byte 11 of the rejecting frame is passed as the third
                            // setRequestParams argument. ResponseFor is left unchanged, so the
                            // reply routes to the same screen.
                            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, responseFor, response[11]);
                            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                            FileWrite.Log(new byte[0], "Log File", "Subscribe", "Resending Request Again", CCDTDiagApp.getAppContext());
                            retryCount++;
                        }
                    } else if (AppConstant.UNSUBSCRIBE_COMMAND_ID != response[0]) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                AppUtility.showToastAtCenter(R.string.invalidMessageSequence, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                            }
                        });

                        cleanAppFromResponseFailure(response[0]);
                    }
                } else {
                    processResponse(response);
                }
            } else {
                // CRC failures go through the same cleanup as rejected commands.
                cleanAppFromResponseFailure(response[0]);
            }
        }
    }

    private void cleanAppFromResponseFailure(byte commandId) {
        // Every failure advances the request major.
        AppConstant.Request_Major_Seq++;

        // A failed upgrade step triggers an automatic cancel, queued through RequestParams; the
        // new request thread then runs the cancel path in createRequestAndSend. A failed cancel
        // only sets RESPONSE_FAIL and reports ResponseFailure.
        if (commandId == AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID || commandId == AppConstant.UPGRADE_HEADER_COMMAND_ID
                || commandId == AppConstant.UPGRADE_COMPLETE_COMMAND_ID || commandId == AppConstant.UPGRADE_START_COMMAND_ID) {
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_CANCEL_COMMAND_ID, "", 0);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        } else if(commandId == AppConstant.UPGRADE_CANCEL_COMMAND_ID){
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RESPONSE_FAIL;
            Intent responseFailureIntent = new Intent("ResponseFailure");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(responseFailureIntent);
        }   else {
            Intent responseFailureIntent = new Intent("ResponseFailure");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(responseFailureIntent);
        }
    }

    @Override
    public void onEvent(int event, File file) {

    }

    /**
     * Sets request parameters.
     *
     * @param commandID   the command id
     * @param dataResID   the data res id
     * @param periodicity the periodicity
     * @param mode        the mode
     * @param sType       the s type
     */
    private void setRequestParameters(int commandID, String dataResID, int periodicity, String mode, String sType) {
        ArrayList<Object> regFaultID = new ArrayList<>();
        regFaultID.add(30);
        ArrayList<Object> params;

        // Only these five names are handled; any other dataResID does nothing.
        switch (dataResID) {

            case "CarTime":
            case "VersionsID":
            case "SpeedConfigID":
            case "EPS":
            case "WriteGeneralId":
                // ResponseFor is stored before the request goes out, so processResponse routes the
                // reply to this screen.
                PrefManager.setStringDefaults("ResponseFor", dataResID, CCDTDiagApp.getAppContext());
                // The register map is loaded from the JSON asset the first time it is needed.
                if (AppConstant.hmParameterID.size() == 0) {
                    InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
                }
                params = null;
                if (AppConstant.hmParameterID.containsKey(dataResID)) {
                    params = AppConstant.hmParameterID.get(dataResID);
                    // Kept for decodeResponse, which needs the same register list when the reply
                    // arrives.
                    currentReqParams = params;
                }
                // A name missing from the map, or one with no registers, sends nothing. Otherwise
                // the list size is passed as the request ID, which createNewRequest uses as the
                // register count.
                if (params != null && params.size() > 0) {
                    CCDTDiagApp.startIntentServiceWithGivenExtras(commandID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                            periodicity, 0, params.size(), params, new ArrayList<>(),
                            new byte[0], mode, sType);
                }
                break;

        }
    }

    /**
     * Read two bytes as int from given index int.
     *
     * @param inputResponse  the input response
     * @param positionToRead the position to read
     * @return the int
     */
    private int readTwoBytesAsIntFromGivenIndex(byte[] inputResponse, int positionToRead) {
        byte finalByteVal;
        byte[] finalInputValue;

        // The bytes are passed in frame order, and byte order is left to AppUtility.twoBytesToInt;
        // positionToRead + 1 must lie inside the array.
        finalByteVal = inputResponse[positionToRead];
        finalInputValue = new byte[]{finalByteVal, inputResponse[positionToRead + 1]};

        return AppUtility.twoBytesToInt(finalInputValue);
    }

    /**
     * Read four bytes as int from given index int.
     *
     * @param inputResponse  the input response
     * @param positionToRead the position to read
     * @return the int
     */
    private int readFourBytesAsIntFromGivenIndex(byte[] inputResponse, int positionToRead) {
        byte finalByteVal_A;
        byte finalByteVal_B;
        byte finalByteVal_C;
        byte finalByteVal_D;
        byte[] finalInputValue;

        // Same approach with AppUtility.FourbyteArraytoInt; positionToRead + 3 must lie inside the
        // array.
        finalByteVal_A = inputResponse[positionToRead];
        finalByteVal_B = inputResponse[positionToRead + 1];
        finalByteVal_C = inputResponse[positionToRead + 2];
        finalByteVal_D = inputResponse[positionToRead + 3];

        finalInputValue = new byte[]{finalByteVal_A, finalByteVal_B, finalByteVal_C, finalByteVal_D};

        return AppUtility.FourbyteArraytoInt(finalInputValue);
    }

    /**
     * Send upgrade download request.
     */
    public static void sendUpgradeDownloadRequest() {

        try {
            // Called once per acknowledgement. Example with three chunks: the header ack sends
            // chunk 0 and sets the counter to 1, the next two acks send chunks 1 and 2, and the
            // third ack finds the counter equal to 3, broadcasts packetTransferStatus 1 and queues
            // upgrade complete.
            if (AppConstant.totalUpgradeImage != null) {

                if (AppConstant.totalUpgradeImage.length == AppConstant.packetnumber) {
                    Intent intent = new Intent("DOWNLOAD_IMAGE_STATUS");

                    intent.putExtra("packetTransferStatus", 1);

                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_COMPLETE_COMMAND_ID, "", 0);

                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                } else {
                    // After a confirmed cancel, further acknowledgements send nothing.
                    if (AppConstant.isCancelRequested == AppConstant.CANCEL_STATE.CANCELLED) {
                        return;
                    }
                    eachPacketUpgrade(AppConstant.packetnumber);

                    // The counter moves on as soon as the send is queued, before the
                    // acknowledgement arrives; the reply to this packet triggers the next one.
                    AppConstant.packetnumber++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each packet upgrade.
     *
     * @param packetNumber the packet number
     */
    private static void eachPacketUpgrade(int packetNumber) {

        try {

            if (AppConstant.totalUpgradeImage == null) {
                return;
            } else {
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS;

                // The UI count is one-based, so sending chunk 0 shows one packet transferred.
                UpgradeFragment.transferredPackets = packetNumber + 1;

                Intent intent = new Intent("DOWNLOAD_IMAGE_STATUS");

                intent.putExtra("packetTransferStatus", 0);

                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                if (packetNumber < AppConstant.totalUpgradeImage.length) {
                    byte[] tempBuffer = AppConstant.totalUpgradeImage[packetNumber];

                    // Queued through a start intent, so the frame is built and sent on a new
                    // request thread. The empty list's size supplies 0 as the ID argument.
                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID,
                            AppConstant.Response_Minor_Seq,
                            PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                            0, 0, new ArrayList<>().size(), new ArrayList<>(),
                            new ArrayList<>(), tempBuffer, "Subscribe", "Upgrade Download Request");

                }
            }
        } catch (Exception ex) {
            Log.e("CCDT :: ", "Exception ex --->" + ex);
        }
    }

    /**
     * Download header on file check.
     */
    private void downloadHeaderOnFileCheck() throws Exception {
        byte[] byteBuffer;
        // Reads the file chosen for the upgrade, fills the AppConstant image fields and the packet
        // list according to the extension, then queues the header request. An empty name or an
        // unhandled extension does nothing.
        String selectedfile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());

        if (selectedfile == null || selectedfile.isEmpty()) {
            return;
        }

        int indexOfExtensionPoint = selectedfile.lastIndexOf(".");
        // A name without a dot makes substring throw; the exception propagates to
        // processResponse's catch.
        String extension = selectedfile.substring(indexOfExtensionPoint);
        // Twenty zero bytes serve as the software-version field for .mot, .c13 and .hex images.
        byte[] swversion = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        C13Parser.C13FileStruct c13FileStruct = null;
        JSONObject fileMcuDetails = null;

        switch (extension) {

            case ".bin":
                byteBuffer = FileWrite.BintoBytes(selectedfile);

                // A .bin image needs more than two bytes. Its size comes from bytes 2–5, and its
                // CRC and software version come from AppUtility helpers applied to the same
                // buffer.
                if (byteBuffer.length > 2) {
                    AppConstant.imagetype = 1;
                    AppConstant.imagesize = AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(byteBuffer, 2, 6));
                    AppConstant.imagecrc = AppUtility.copyTwoArrayCopyOfRange(byteBuffer);
                    AppConstant.imagesoftwareversion = AppUtility.threeByteConvertintoTwentyByte(AppUtility.copyLastThreeWithoutCRC(byteBuffer));
                    AppConstant.imagestartaddress = new byte[]{0, 0, 0, 0};
                    // The packet size comes from the "packet maximum size" setting. A non-numeric
                    // value throws NumberFormatException, which reaches processResponse's catch.
                    AppConstant.totalUpgradeImage = AppUtility.bytesplit(byteBuffer, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));

                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                }
                break;
            case ".mot":

                // Groups from an earlier parse are cleared so they are not mixed into this image.
                if (AppConstant.ccdtPacket.Groups.size() > 0)
                    AppConstant.ccdtPacket.Groups.clear();

                if (!AppConstant.ccdtPacket.ParseFileFromDownload(selectedfile)) {
                    // A failed parse broadcasts FILE_CORRUPTED but, unlike the .json and .hex
                    // cases, leaves upgradeStatus unchanged.
                    Intent intent = new Intent("FILE_CORRUPTED");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                } else {
                    byte[] motPacketBytes = CCDTReqAndResUtility.getPacketsForMotOrHex();

                    // Image type 3 is used for names containing "bms" and 2 for "vcm"; any other
                    // name keeps the previous imagetype.
                    if (AppUtility.containsIgnoreCase(selectedfile, "bms"))   //BMS FILE
                        AppConstant.imagetype = 3;
                    else if (AppUtility.containsIgnoreCase(selectedfile, "vcm"))
                        AppConstant.imagetype = 2;


                    AppConstant.imagesoftwareversion = swversion;
                    AppConstant.vendorid = 1;
                    AppConstant.imageformat = 0;
                    AppConstant.imagesize = motPacketBytes.length;
                    AppConstant.imagecrc = CRC.calcCRCWithOutAll(motPacketBytes);

                    AppConstant.totalUpgradeImage = AppUtility.bytesplit(motPacketBytes, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));

                    AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(AppConstant.ccdtPacket.StartAddress);

                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                }

                break;
            case ".json":

                // The encrypted file sits under bin/download in the app's files directory, and the
                // decrypted copy is written next to it with "test" appended.
                String filePath = "/bin/download/" + selectedfile;

                File encryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), filePath);

                String testFilePath = "/bin/download/" + selectedfile + "test";

                File decryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), testFilePath);

                String fileMcuJsonData = CryptoUtils.deCryptJson("FILE_DECRYPTION_KEY_PLACEHOLDER", encryptFile, decryptFile);

                try {
                    // Only the "CCDT-MCU" object is used. A parse failure leaves fileMcuDetails
                    // null, which leads to FILE_CORRUPTED below.
                    fileMcuDetails = new JSONObject(fileMcuJsonData).getJSONObject("CCDT-MCU");
                } catch (JSONException jsonException) {
                    Log.d("Error", jsonException.toString());
                }

                if (fileMcuDetails != null) {
                    try {

                        AppConstant.imagetype = 7;

                        // Each field is read as a string and parsed. A missing key or a bad number
                        // lands in the catch below and reports a corrupted file.
                        AppConstant.fileCount = Byte.parseByte(fileMcuDetails.getString("File Count"));
                        AppConstant.osFileType = Byte.parseByte(fileMcuDetails.getString("OS File Type"));
                        AppConstant.vclFileType = Byte.parseByte(fileMcuDetails.getString("VCL File Type"));
                        AppConstant.osFileSize = AppUtility.bigIntToByteArray(Integer.parseInt(fileMcuDetails.getString("OS File Size")));
                        AppConstant.vclFileSize = AppUtility.bigIntToByteArray(Integer.parseInt(fileMcuDetails.getString("VCL File Size")));
                        AppConstant.osStartAddress = AppUtility.bigIntToByteArray(Integer.parseInt(fileMcuDetails.getString("OS Start Address")));
                        AppConstant.vclStartAddress = AppUtility.bigIntToByteArray(Integer.parseInt(fileMcuDetails.getString("VCL Start Address")));

                        // The software-version field joins a four-byte prefix {file count, 0, OS
                        // type, VCL type} with the OS and VCL sizes and start addresses.
                        AppConstant.imagesoftwareversion = AppUtility.combineFiveByteArray(new byte[]{AppConstant.fileCount,
                                        0,
                                        AppConstant.osFileType, AppConstant.vclFileType},
                                AppConstant.osFileSize, AppConstant.vclFileSize, AppConstant.osStartAddress, AppConstant.vclStartAddress);

                        AppConstant.vendorid = 1;

                        AppConstant.imageformat = 0;
                        AppConstant.imagesize = Integer.parseInt(fileMcuDetails.getString("Image Size"));

                        String imageBytesHexString = fileMcuDetails.getString("Image Bytes");

                        // "Image Bytes" holds the image as a hex string. The CRC and packets are
                        // computed from the converted bytes, while imagesize comes from the "Image
                        // Size" field.
                        byte[] imageBytes = AppUtility.getByteArrFromString(imageBytesHexString);

                        AppConstant.totalUpgradeImage = AppUtility.bytesplit(imageBytes, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));

                        AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(0);
                        AppConstant.imagecrc = CRC.calcCRCWithOutAll(imageBytes);

                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);

                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());

                    } catch (Exception ex) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                        Intent intent = new Intent("FILE_CORRUPTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                } else {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                    Intent intent = new Intent("FILE_CORRUPTED");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                }

                break;
            case ".c13":

                // A single selected MCU file uses key 2004 with image type 4. With several files,
                // MCUFilecount is incremented and saved as totalImages, the two-image progress
                // flags and saved progress are reset, and the count then selects key 2003 with
                // type 5 when it is 0, or key 2004 with type 4 otherwise.
                if (AppConstant.mcuSelectedFiles != null && AppConstant.mcuSelectedFiles.size() == 1) {
                    AppConstant.imagetype = 4;
                    c13FileStruct = AppConstant.mcuSelectedFiles.get(2004);
                } else if (AppConstant.mcuSelectedFiles != null && AppConstant.mcuSelectedFiles.size() > 0 && AppConstant.MCUFilecount < AppConstant.mcuSelectedFiles.size()) {
                    AppConstant.MCUFilecount = AppConstant.MCUFilecount + 1;

                    PrefManager.setIntDefaults("totalImages", AppConstant.MCUFilecount, CCDTDiagApp.getAppContext());

                    PrefManager.setBooleanDefaults("isFirstImageStarted", false, CCDTDiagApp.getAppContext());
                    PrefManager.setBooleanDefaults("isFirstImageEnded", false, CCDTDiagApp.getAppContext());

                    SharedPreferences sharedPreferences = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt("progPercentBeforeAppKilled", -1);
                    editor.apply();

                    if (AppConstant.MCUFilecount == 0) {
                        AppConstant.imagetype = 5;
                        c13FileStruct = AppConstant.mcuSelectedFiles.get(2003);
                    } else {
                        AppConstant.imagetype = 4;
                        c13FileStruct = AppConstant.mcuSelectedFiles.get(2004);
                    }
                }

                // If neither branch chose a file, requireNonNull throws and processResponse's
                // catch logs it; no header is sent.
                Objects.requireNonNull(c13FileStruct);
                byteBuffer = c13FileStruct.Data;

                AppConstant.imagesoftwareversion = swversion;
                AppConstant.vendorid = 1;
                // .c13 images use image format 1, while the .mot, .json and .hex branches set 0.
                AppConstant.imageformat = 1;
                AppConstant.imagesize = byteBuffer.length;
                AppConstant.imagecrc = CRC.calcCRCWithOutAll(byteBuffer);

                AppConstant.totalUpgradeImage = AppUtility.bytesplit(byteBuffer, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));

                // The parsed Offset becomes imagestartaddress.
                AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(c13FileStruct.Offset);

                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());

                break;
            case ".hex":

                filePath = "/bin/download/" + selectedfile;

                encryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), filePath);

                testFilePath = "/bin/download/" + selectedfile + "test";

                decryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), testFilePath);

                // .hex images are decrypted the same way as .json files. A null or empty result
                // reports FILE_CORRUPTED.
                byte[] decryptData = CryptoUtils.decrypt("FILE_DECRYPTION_KEY_PLACEHOLDER", encryptFile, decryptFile);

                if (decryptData != null && decryptData.length > 0) {

                    AppConstant.imagesoftwareversion = swversion;
                    AppConstant.vendorid = 1;
                    AppConstant.imageformat = 0;
                    AppConstant.imagetype = 6;
                    AppConstant.imagecrc = CRC.calcCRCWithOutAll(decryptData);

                    // Split with bytesplitForHex rather than bytesplit. imagesize is not set in
                    // this branch, so the static field keeps its earlier value.
                    AppConstant.totalUpgradeImage = AppUtility.bytesplitForHex(decryptData, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")), CCDTDiagApp.getAppContext());
                    AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(0);

                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                } else {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                    Intent intent = new Intent("FILE_CORRUPTED");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                }
                break;
        }
    }
}
