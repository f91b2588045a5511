/*
 * Drives the Play in-app update flow for one activity. init must run first: it creates the update
 * manager, fetches update info asynchronously, starts an immediate update when one is available,
 * and registers this object for install-state events. resume checks the info again. In flexible
 * mode it shows the restart snackbar once the download is done; in immediate mode it restarts a
 * developer-triggered update that is still in progress. destroy unregisters the listener that init
 * registered.
 */
package com.cc.ccdtdiagapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdate implements InstallStateUpdatedListener {
    Activity parentActivity;
    /**
     * The flow started in startUpdate carries this code, and activityResult logs only results that
     * carry it.
     */
    private final int MY_REQUEST_CODE = 500;
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> appUpdateInfoTask;
    /**
     * Starts as IMMEDIATE and changes only in startUpdate, where it decides which check resume
     * makes.
     */
    private int currentType = AppUpdateType.IMMEDIATE;

    public InAppUpdate(Activity activity) {
        parentActivity = activity;
    }

    public void init() {
        appUpdateManager = AppUpdateManagerFactory.create(parentActivity);
        appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Runs after init has returned, once the asynchronous info request succeeds.
        appUpdateInfoTask.addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                startUpdate(info, AppUpdateType.IMMEDIATE);
            }
        });
        // Without this registration, onStateUpdate would get no download progress.
        appUpdateManager.registerListener(this);
    }

    private void startUpdate(AppUpdateInfo info, int type) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, type, parentActivity, MY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Records the type even when the SendIntentException is caught.
        currentType = type;
    }

    public void resume() {
        // init() must run first. The info is fetched again on each resume, so an update started
        // since init is seen.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (currentType == AppUpdateType.FLEXIBLE) {
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    flexibleUpdateDownloadCompleted();
                }
            } else if (currentType == AppUpdateType.IMMEDIATE) {
                // This status means an immediate update was started but not finished, so the flow
                // is started again.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdate(info, AppUpdateType.IMMEDIATE);
                }
            }
        });
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // DOWNLOADED means the package is ready to install, so the user is offered a restart.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            flexibleUpdateDownloadCompleted();
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_REQUEST_CODE) {
            Log.i("Activity Result", "" + resultCode);
        }
    }

    private void flexibleUpdateDownloadCompleted() {
        // The activity's layout must contain connectLayout as an anchor; LENGTH_INDEFINITE keeps
        // the bar shown until it is dismissed or its action is tapped.
        Snackbar snackbar = Snackbar.make(parentActivity.findViewById(R.id.connectLayout), "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded update and restarts the app.
        snackbar.setAction("Restart", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    public void destroy() {
        // Pairs with the registration in init, so the manager no longer holds this listener or its
        // activity.
        appUpdateManager.unregisterListener(this);
    }
}
