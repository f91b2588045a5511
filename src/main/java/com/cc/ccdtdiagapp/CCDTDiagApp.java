/*
 * Keeps the application context in a static field so static helpers can reach it, and relaunches
 * the app after any uncaught exception. On create it stores the context, installs a default crash
 * handler, and registers an activity lifecycle tracker. The crash handler schedules MainActivity
 * to start about 100 ms later through AlarmManager and then ends the process. The tracker asks the
 * request/response service to leave foreground mode when a HomePage activity is destroyed while
 * Bluetooth is connected. A static helper packs command parameters into an Intent for that
 * service, and another hides the soft keyboard.
 */
package com.cc.ccdtdiagapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

import java.util.ArrayList;

/**
 * This class is used to initialize the context and restarts the application
 * on any uncaught exceptions.
 */

public class CCDTDiagApp extends Application {
    private static final String TAG = "CCDTDiagApp";
    /**
     * Null until onCreate runs, so getAppContext and both static helpers depend on the Application
     * having been created first.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the handler is installed because the handler builds its Intent and alarm from
        // this context.
        context = getApplicationContext();
        // Replaces the default handler for every thread, so a crash on any thread ends up here;
        // the previous handler is not called.
        Thread.setDefaultUncaughtExceptionHandler(ccdtDiagAppExceptionHandler);
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    public static Context getAppContext() {
        return context;
    }

    private Thread.UncaughtExceptionHandler ccdtDiagAppExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable e) {
            Log.e(TAG, "UncaughtException.  Exiting CCDTDiagApp.", e);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An explicit mutability flag is required for PendingIntents on recent Android
            // versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is held by the system, so it still fires after the process has exited and
            // starts MainActivity again.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, pendingIntent);
            Runtime.getRuntime().exit(0);
        }
    };

    /**
     * numStarted rises on each start and falls on each stop, so it equals the number of activities
     * currently started.
     */
    class AppLifecycleTracker implements ActivityLifecycleCallbacks {
        private int numStarted = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            numStarted++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            numStarted--;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Stops the foreground service when the home page goes away while the service state is 3
            if (activity.getLocalClassName().contains("HomePage") &&
                    CCDTBluetoothManager.getCCDTBluetoothManager(getAppContext()).getServiceState() == CCDTBluetoothManager.STATE_CONNECTED) {
                Intent intent = new Intent(getAppContext(), CCDTReqAndRespManager.class);
                intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(intent);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    }

    public static final String CHANNEL_ID = "CCDTRequestResponseServiceChannel";

    /**
     * Starts ccdtReqAndRespService intent service.
     */

    public static void startIntentServiceWithGivenExtras(int commandID, int minorNumber, int SessionID, int periodicity, int seedKey, int id,
                                                         ArrayList<Object> registers, ArrayList<Object> registerValues, byte[] download, String mode, String sType) {
        Intent ccdtReqAndRespService = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);

        ccdtReqAndRespService.putExtra("commandID", commandID);
        // For example, commandID 1 sends ACTION_START_FOREGROUND_SERVICE, while commandID 5 sends
        // an Intent with no action.
        if(commandID == 1){
            ccdtReqAndRespService.setAction("ACTION_START_FOREGROUND_SERVICE");
        } else {
            ccdtReqAndRespService.setAction(null);
        }

        ccdtReqAndRespService.putExtra("minorNumber", minorNumber);
        ccdtReqAndRespService.putExtra("SessionID", SessionID);
        ccdtReqAndRespService.putExtra("periodicity", periodicity);
        ccdtReqAndRespService.putExtra("seedKey", seedKey);
        ccdtReqAndRespService.putExtra("id", id);
        // Both lists are stored through the Serializable overload of putExtra.
        ccdtReqAndRespService.putExtra("registers", registers);
        ccdtReqAndRespService.putExtra("registerValues", registerValues);
        ccdtReqAndRespService.putExtra("download", download);
        ccdtReqAndRespService.putExtra("mode", mode);
        ccdtReqAndRespService.putExtra("sType", sType);
        // A new Intent is built on every call, so extras from earlier commands are never carried
        // over.
        getAppContext().startService(ccdtReqAndRespService);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) CCDTDiagApp.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focussedView = activity.getCurrentFocus();
            // When nothing has focus, a new unattached view is used so that getWindowToken has an
            // object to be called on.
            if (focussedView == null) {
                focussedView = new View(CCDTDiagApp.getAppContext());
            }
            inputMethodManager.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
        }
    }
}
