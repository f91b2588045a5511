/*
 * Serves as the main menu screen of the diagnostic app. It starts the CCDTReqAndRespManager
 * service, listens for six local broadcasts, loads a Header fragment and wires ten menu buttons.
 * Button clicks go through callComponentActivity, which opens SubHome only once
 * CCDTReqAndRespManager.isSessionCreate is true; otherwise it requests a session or falls back to
 * ConnectActivity. The receiver turns upgrade progress, completion, failure and NACK broadcasts
 * into progDialog and upgradeCompleteDialog changes, and turns warning broadcasts into enabling or
 * dimming buttons. State is shared through static AppConstant fields, chiefly upgradeStatus, and
 * through PrefManager preferences.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;

public class HomePage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Played on every clicked view in onClick, fading it from full opacity to 0.8.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.8F);
    /**
     * Assigned in initViews; the receiver and the enable and disable methods dereference them with
     * no null checks.
     */
    private Button bms, car, vcm, upgrade, fault, config, vdu, dashboard, charger, mcu;

    /**
     * Application context, used for the "ResponseFor" preference writes in onLoad and
     * callComponentActivity.
     */
    private Context mContext;
    private Intent intent;
    /**
     * Created non-cancelable in initViews and set to null by cleanProgressDialog. It is created
     * again lazily by updateProgressWhenAppReopened when an ECU_PROGRESS broadcast arrives.
     */
    private ProgressDialog progDialog;
    PrefManager prefManager;

    /**
     * Non-null while a completion dialog exists; showUpdateCompleteAlertDialog builds no second
     * dialog until this is cleared.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * Built once in onCreate and reused by onResume, so a re-registration listens for the same six
     * actions.
     */
    private IntentFilter headerIntentFilter;
    /**
     * Set when the receiver is dropped for a sub screen, so that onResume registers it again.
     */
    private boolean isHeaderReceiverDropped = false;
    /**
     * Dispatches on the exact action string. Each branch either changes the upgrade button state,
     * manages the progress and completion dialogs, or resets AppConstant.upgradeStatus to NONE.
     */
    private BroadcastReceiver mHeaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID")) {

                // An invalid ESS dims and locks the upgrade button at 0.175 alpha. The warning
                // popup appears only while AppConstant.isInvalidEssPopUpShowed is false.
                if (intent.getBooleanExtra("isInvalidESS", false)) {
                    upgrade.setEnabled(false);
                    upgrade.setClickable(false);
                    upgrade.setAlpha(0.175f);
                    if (!AppConstant.isInvalidEssPopUpShowed) {
                        // The popup text is the invalid car type string, a newline, then the two
                        // Play Store warning strings joined with no separator.
                        String message = getResources().getString(R.string.invalidCarType) + "\n" + getResources().getString(R.string.playStoreUpgradeWarning) + getResources().getString(R.string.playStoreUpgradeWarning_extra);
                        showInvalidEssWarning(message);
                    }
                } else {
                    // Disable upgrade button when online and the vehicle update feature is turned off
                    if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext()) && PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
                        upgrade.setEnabled(false);
                        upgrade.setClickable(false);
                        upgrade.setAlpha(0.175f);
                    } else {
                        upgrade.setEnabled(true);
                        upgrade.setClickable(true);
                        upgrade.setAlpha(1f);
                    }
                    // The stale version warning is gated here by the static flag, and again in
                    // warnUserIfNotAccessedPlayStoreForLong by preferences and the snooze time.
                    if (!AppConstant.isStaleVersionWarningPopUpShowed) {
                        warnUserIfNotAccessedPlayStoreForLong(getResources().getString(R.string.staleVersionWarning));
                    }
                }
            } else if (intent.getAction().equals("ECU_PROGRESS")) {
                // The isFinishing check keeps a progress dialog from being shown on a window that
                // is going away.
                if (!isFinishing()) {
                    updateProgressWhenAppReopened();
                }
            } else if (intent.getAction().equals("ResponseFailure")) {
                // On a failed response the dialogs close and the upgrade is marked as no longer
                // running.
                cleanProgressDialog();
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            } else if (intent.getAction().equals("UPGRADE_COMPLETE_COMMAND_ID")) {
                // upgradeCompleted returns early, without resetting the status, when no upgrade
                // file is stored. The reset on the next line covers that path.
                upgradeCompleted();
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            } else if (intent.getAction().equals("NACKResponse")) {
                cleanProgressDialog();
                // A NACK raises a message only while an upgrade is in progress. The text is looked
                // up under "Download Image" with UpgradeFragment.nackVal as the key.
                if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    final String nackMessage = AppUtility.SettingsKeyValue("Download Image", "" + UpgradeFragment.nackVal);
                    Dialog.createMessageDialog(HomePage.this, nackMessage);
                }
            } else if (intent.getAction().equals("LOW_END_DONGLE_DETECTED")) {
                // The recommendation dialog's OK leads to the Upgrade screen, and every other menu
                // button is locked until enableButtons runs again.
                notifyLowEndDongleDetected(getString(R.string.dongle_update_recommend));
                disableButtonsExceptUpgrade();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started before anything else, so that onLoad in the following onResume
        // can find it through isServiceAvailable.
        intent = new Intent(HomePage.this, CCDTReqAndRespManager.class);
        mContext = getApplicationContext();
        startService(intent);
        headerIntentFilter = new IntentFilter();
        headerIntentFilter.addAction("LOW_END_DONGLE_DETECTED");
        headerIntentFilter.addAction("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
        headerIntentFilter.addAction("ResponseFailure");
        headerIntentFilter.addAction("ECU_PROGRESS");
        headerIntentFilter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
        headerIntentFilter.addAction("NACKResponse");

        // The receiver is registered before the layout exists. It stays registered until
        // onDestroy, or until callComponentActivity drops it for SubHome.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderReceiver, headerIntentFilter);

        // The header gets "Header" under the "homepage" argument key and is not added to the back
        // stack.
        loadHeaderFragment(new Header(), false, "Header");
        initViews();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The screen configuration from AppUtility is applied before the base context is attached,
        // so resources loaded afterwards use it.
        applyOverrideConfiguration(AppUtility.applyDefaultScreenConfig(newBase));
        super.attachBaseContext(newBase);
     }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is re-registered only after callComponentActivity dropped it.
        // LocalBroadcastManager keeps one record per registration, so registering twice would
        // deliver each broadcast twice.
        if (isHeaderReceiverDropped) {
            isHeaderReceiverDropped = false;
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderReceiver, headerIntentFilter);
        }
        // A periodic request still running from the previous screen is unsubscribed when this
        // screen comes back.
        if (AppConstant.isPrevOnePeriodicReq) {
            AppUtility.sendUnsubscribeRequest();
        }
        // The session is checked on every resume, not only on first start.
        onLoad();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed so no window outlives the activity. LocalBroadcastManager ignores
        // unregistering a receiver it does not hold, so this also works while the receiver is
        // dropped.
        super.onDestroy();
        cleanProgressDialog();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause progDialog is null, so progress only shows again when ECU_PROGRESS
        // recreates it. The "totalImages" preference is reset to 1.
        cleanProgressDialog();
        PrefManager.setIntDefaults("totalImages", 1, CCDTDiagApp.getAppContext());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished here. Instead the service gets the
        // stop action, flagged with isFromBackPress.
        Intent intent = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);
        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        intent.putExtra("isFromBackPress", true);
        CCDTDiagApp.getAppContext().startService(intent);
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(buttonClick);
        // Each button passes a fixed item name to callComponentActivity: btnVDU passes "Write" and
        // btnDashboard passes "Settings". btnCharger only shows a centred toast and opens nothing.
        switch (v.getId()) {
            case R.id.btnBMS:
                callComponentActivity("BMS");
                break;
            case R.id.btnCar:
                callComponentActivity("Car");
                break;
            case R.id.btnMCU:
                callComponentActivity("MCU");
                break;
            case R.id.btnVCM:
                callComponentActivity("VCM");
                break;
            case R.id.btnUpgrade:
                callComponentActivity("Upgrade");
                break;
            case R.id.btnFault:
                callComponentActivity("Fault");
                break;
            case R.id.btnConfig:
                callComponentActivity("Config");
                break;
            case R.id.btnVDU:
                callComponentActivity("Write");
                break;
            case R.id.btnDashboard:
                callComponentActivity("Settings");
                break;
            case R.id.btnCharger:
                AppUtility.showToastAtCenter(R.string.development_in_progress, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // The layout is set here, not in onCreate before the header load. Every findViewById below
        // depends on this call.
        setContentView(R.layout.activity_homepage);

        prefManager = PrefManager.getPrefManager(getApplicationContext());

        bms = findViewById(R.id.btnBMS);
        car = findViewById(R.id.btnCar);
        vcm = findViewById(R.id.btnVCM);
        upgrade = findViewById(R.id.btnUpgrade);
        fault = findViewById(R.id.btnFault);
        config = findViewById(R.id.btnConfig);
        vdu = findViewById(R.id.btnVDU);
        dashboard = findViewById(R.id.btnDashboard);
        charger = findViewById(R.id.btnCharger);
        mcu = findViewById(R.id.btnMCU);

        bms.setOnClickListener(this);
        car.setOnClickListener(this);
        vcm.setOnClickListener(this);
        upgrade.setOnClickListener(this);
        fault.setOnClickListener(this);
        config.setOnClickListener(this);
        vdu.setOnClickListener(this);
        dashboard.setOnClickListener(this);
        charger.setOnClickListener(this);
        mcu.setOnClickListener(this);

        // enableButtons applies the vehicle-update preference, so the upgrade button may start
        // disabled.
        enableButtons();

        progDialog = new ProgressDialog(this);
        progDialog.setCancelable(false);
    }

    /**
     * The dialog is not cancelable, so the user must press OK, which opens the Upgrade item. Any
     * exception while building is printed and ignored.
     */
    private void notifyLowEndDongleDetected(String message) {
        try {
            new CCDTAlertDialog(HomePage.this)
                    .builder()
                    .setTitle(getResources().getString(R.string.software_update_recommend))
                    .setMessage(message)
                    .setPositiveBtnBackground(R.color.colorAccent)
                    .setPositiveBtnText("Ok")
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.colorAccent)
                    .setTitleIcon(R.drawable.info, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callComponentActivity("Upgrade");
                        }
                    }).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each dialog is dismissed only if showing, and then its reference is nulled. A second call
     * with both fields null does nothing.
     */
    private void cleanProgressDialog() {

        if (this.progDialog != null) {
            if (this.progDialog.isShowing()) {
                this.progDialog.dismiss();
            }
            this.progDialog = null;
        }

        if (this.upgradeCompleteDialog != null) {
            if (this.upgradeCompleteDialog.isShowing()) {
                this.upgradeCompleteDialog.dismiss();
            }
            this.upgradeCompleteDialog = null;
        }
    }

    /**
     * The message is the upgradePercentage string followed by the stored number and "%". For
     * example, a stored 42 ends in "42%".
     */
    private void updateProgressWhenAppReopened() {
        Context context = CCDTDiagApp.getAppContext();
        int percentageV = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());
        // A new dialog is needed here because onPause, a failure or a NACK may already have nulled
        // progDialog.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setMessage(context.getResources().getString(R.string.upgradePercentage) + percentageV + "%");
        progDialog.show();
    }

    /**
     * The positive button opens the Play Store only when the PLAY_STORE_VERSION_AVAILABLE
     * preference is true; otherwise it shows an already-updated toast. The negative handler is
     * empty.
     */
    private void showInvalidEssWarning(String message) {
        new CCDTAlertDialog(HomePage.this)
                .builder()
                .setTitle("Warning")
                .setMessage(message)
                .setNegativeBtnText(getResources().getString(R.string.ccdt_update_remind_btn))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ccdt_update_btn))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(view -> {
                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(HomePage.this);
                    } else {
                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }
                }).OnNegativeClicked(v -> {
        })
                .build();
    }

    /**
     * The positive button stores -1 in DISABLED_FOR, which makes the warning eligible again on the
     * next check. The negative button stores the current time, which snoozes it.
     */
    private void showVersionCheckMessage(String message) {
        new CCDTAlertDialog(HomePage.this)
                .builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(message)
                .setNegativeBtnText(getResources().getString(R.string.disable))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(view -> {
                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(HomePage.this);
                    } else {
                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }
                    PrefManager.setLongDefaults("DISABLED_FOR", -1L, CCDTDiagApp.getAppContext());
                }).OnNegativeClicked(v -> PrefManager.setLongDefaults("DISABLED_FOR", System.currentTimeMillis(), getApplicationContext())).build();
    }

    // Shows the stale version warning unless the user dismissed it within the last DISABLE_WARNING_FOR_HOURS hours
    private void warnUserIfNotAccessedPlayStoreForLong(String message) {
        // Both preferences are read before the check; DISABLED_FOR is -1 when there is no snooze.
        boolean isNotAccessedPlayStoreForLongTime = PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", getApplicationContext());
        long disabledFor = PrefManager.getLongDefault("DISABLED_FOR", getApplicationContext());
        if (isNotAccessedPlayStoreForLongTime) {
            // The 1000L literal keeps the product in long arithmetic. For example, with 24 hours
            // the threshold is 1000 × 60 × 60 × 24 = 86,400,000 ms. A snooze set 25 hours ago
            // passes the check, and one set 23 hours ago does not.
            if (disabledFor == -1L || System.currentTimeMillis() - disabledFor > 1000L * 60 * 60 * AppConstant.DISABLE_WARNING_FOR_HOURS) {
                showVersionCheckMessage(message);
            }
        }
    }

    /**
     * Nine buttons are dimmed to 0.175 alpha and locked. The upgrade button is forced on at full
     * alpha, even when the vehicle-update preference would disable it.
     */
    public void disableButtonsExceptUpgrade() {
        for (Button view : new Button[]{bms, car, vcm, fault, config, vdu, dashboard, charger, mcu}) {
            view.setEnabled(false);
            view.setClickable(false);
            view.setAlpha(0.175f);
        }
        upgrade.setEnabled(true);
        upgrade.setClickable(true);
        upgrade.setAlpha(1f);
    }

    /**
     * Alpha is not changed here, so a button dimmed by an earlier call keeps its 0.175 alpha. The
     * upgrade button is dimmed again when IS_VEHICLE_UPDATE_FEATURE_DISABLE is set.
     */
    public void enableButtons() {
        bms.setEnabled(true);
        car.setEnabled(true);
        vcm.setEnabled(true);
        upgrade.setEnabled(true);
        fault.setEnabled(true);
        config.setEnabled(true);
        vdu.setEnabled(true);
        dashboard.setEnabled(true);
        charger.setEnabled(true);
        mcu.setEnabled(true);

        bms.setClickable(true);
        car.setClickable(true);
        vcm.setClickable(true);
        upgrade.setClickable(true);
        fault.setClickable(true);
        config.setClickable(true);
        vdu.setClickable(true);
        dashboard.setClickable(true);
        charger.setClickable(true);
        mcu.setClickable(true);

        if (PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
            upgrade.setEnabled(false);
            upgrade.setClickable(false);
            upgrade.setAlpha(0.175f);
        }
    }

    /**
     * The method takes one of three paths. With the service up and a session in place it does
     * nothing. With the service up and no session it sends a session request. With no service it
     * stops the service and moves to ConnectActivity.
     */
    private void onLoad() {
        try {
            if (CCDTReqAndRespManager.isServiceAvailable()) {
                if (!CCDTReqAndRespManager.isSessionCreate) {
                    // "ResponseFor" is stored and the major sequence is reset to 1 before the
                    // session request is sent.
                    PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                    AppConstant.Request_Major_Seq = 1;
                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.SESSION_COMMAND_ID, 0, 0, 0, 0, 0, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe", "Session Request");
                }
            } else {
                Intent intent = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);
                intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                CCDTDiagApp.getAppContext().startService(intent);
                // finish() removes this screen, so back from ConnectActivity does not return here.
                startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a session, a click only requests one; the user must click again after the session is
     * created to reach SubHome.
     */
    private void callComponentActivity(String clickedItem) {
        try {
            if (CCDTReqAndRespManager.isSessionCreate) {
                // The receiver is dropped while SubHome is on top and registered again in
                // onResume when this screen returns.
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
                isHeaderReceiverDropped = true;
                Intent intent = new Intent(HomePage.this, SubHome.class);
                // SubHome receives the current AppConstant.CARTYPE along with the clicked item
                // name.
                intent.putExtra("cartype", AppConstant.CARTYPE);
                intent.putExtra("clickedItem", clickedItem);
                startActivity(intent);
            } else {
                if (CCDTReqAndRespManager.isServiceAvailable()) {
                    PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                    AppConstant.Request_Major_Seq = 1;
                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.SESSION_COMMAND_ID, 0, 0, 0, 0, 0, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe", "Session Request");
                } else {
                    Intent intent = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);
                    intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    CCDTDiagApp.getAppContext().startService(intent);
                    startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller name is passed under "homepage" and replaces any fragment already in titleLayout.
     * commit() schedules the transaction, so it runs later on the main thread, not at once.
     */
    public void loadHeaderFragment(Fragment fragment, Boolean addToBackStack, String headerCaller) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putString("homepage", headerCaller);
        fragment.setArguments(args);
        ft.replace(R.id.titleLayout, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * The extension is the text from the last dot onward; for example, "dongle.bin" gives ".bin".
     */
    private void upgradeCompleted() {
        int index = 0;
        String selectedUpgradeFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        if (selectedUpgradeFile != null) {
            index = selectedUpgradeFile.lastIndexOf(".");
        } else {
            return;
        }

        String extension = selectedUpgradeFile.substring(index);
        // A .bin upgrade ends with a dialog whose OK restarts the app through MainActivity.
        if (extension.equalsIgnoreCase(".bin")) {
            cleanProgressDialog();
            String message = getResources().getString(R.string.dongleUpgradeCompleted);
            showUpdateCompleteAlertDialog(this, "Upgrade", message, R.drawable.info, true);
        } else if (extension.equalsIgnoreCase(".c13")) {

            // For a .c13 upgrade with an MCUFilecount of 0, the progress dialog, if one is held,
            // stays up with a new message instead of closing. Any other count ends the upgrade with
            // the completion dialog.
            if (AppConstant.MCUFilecount == 0) {
                if (progDialog != null) {
                    progDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferCompleted));
                }
            } else {
                cleanProgressDialog();
                String message = getResources().getString(R.string.upgradeCompleted);
                showUpdateCompleteAlertDialog(this, "Upgrade", message, R.drawable.info, false);
            }

        } else {
            cleanProgressDialog();
            String message = getResources().getString(R.string.upgradeCompleted);
            showUpdateCompleteAlertDialog(this, "Upgrade", message, R.drawable.info, false);
        }

        // The status is reset on every path that passed the null check.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * The dialog is built only when none is held. OK either restarts the app and ends the process
     * when isForceExit is true, or requests version information again through a subscribe on
     * VersionsID.
     */
    private void showUpdateCompleteAlertDialog(final Activity activity, String title, String message, int iconID, final boolean isForceExit) {
        try {
            if (upgradeCompleteDialog == null) {
                upgradeCompleteDialog = new CCDTAlertDialog(this);
                upgradeCompleteDialog.builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeBtnText("")
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(iconID, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(v -> {
                            // The field is cleared on OK so that the next completion can build a
                            // fresh dialog.
                            upgradeCompleteDialog = null;
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                            if (isForceExit) {
                                // MainActivity starts in a new task before this activity finishes
                                // and Runtime.exit(0) ends the process.
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                if (activity instanceof Activity) {
                                    activity.finish();
                                }
                                Runtime.getRuntime().exit(0);
                            } else {
                                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0); // Request version information
                                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                            }
                        })
                        .OnNegativeClicked(view -> {
                            // Do nothing
                        })
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
