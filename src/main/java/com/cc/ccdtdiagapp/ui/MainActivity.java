/*
 * Launch screen that holds the user until the runtime permissions the device needs are granted,
 * then prepares shared session state and hands off to ConnectActivity. Android 11 and below need
 * location permissions, and Android 12 and up need Bluetooth permissions. onCreate runs onLoad,
 * which calls checkBluetoothLocationPermission; a missing permission leads either to a system
 * request, answered in onRequestPermissionsResult, or, after two recorded denials, to a dialog
 * that opens the app's settings page. onResume repeats the check when isIntentCalled shows the
 * user was sent to a settings screen. Once permissions are held, updateViews resets preferences
 * and AppConstant statics and loads configuration, and continueToApp then starts ConnectActivity.
 */
package com.cc.ccdtdiagapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {
    /**
     * Set just before leaving for a system settings screen, so that onResume knows to re-check on
     * return; a plain resume leaves it false.
     */
    private boolean isIntentCalled = false;
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Static, so it is shared by every instance in the process; continueToApp does nothing until
     * one of the grant paths sets it true.
     */
    private static boolean isPermissionsGranted = false;
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    PrefManager.getPrefManager(getApplicationContext())
                            .setDeniedCount(0);
                    isPermissionsGranted = true;
                    updateViews();
                } else {
                    alertToAllowPermissionIntent();
                }
            });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoad();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The override must be applied before the activity's resources are first created, so it is
        // set here rather than in onCreate.
        Configuration config = AppUtility.applyDefaultScreenConfig(newBase);
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    // Re-check permissions when returning from a settings screen
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before re-checking, so later resumes without a settings trip do not
        // repeat the check.
        if (isIntentCalled) {
            isIntentCalled = false;
            checkBluetoothLocationPermission(); // check permissions after settings return
        }
    }

    private void continueToApp() {
        // Only API 29 and 30 also need location services switched on: API 30 with location off
        // shows the enable dialog, while API 28 or 31 goes straight on.
        if (isPermissionsGranted) {
            // Location services only need to be on for Android 10 and 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                farwardToNextPage();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                farwardToNextPage();
            } else if (InternetUtility.locationStatusCheck()) {
                farwardToNextPage();
            } else {
                buildAlertMessageNoGps();
            }
        }
    }

    /**
     * Not cancelable, so the dialog closes only through OK, which runs okListener.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Boolean> perms = new HashMap<>();
        // An empty grantResults means the request ended without an answer; nothing is counted in
        // that case.
        if (requestCode == MULTIPLE_PERMISSIONS && grantResults.length > 0) {
            int granted = 0;
            if (permissions != null && permissions.length > 0) {
                String deniedPermissions = "";
                // grantResults[i] is read as the answer to permissions[i], so the two arrays are
                // walked in step.
                for (int i = 0; i < permissions.length; i++) {
                    String perm = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions = deniedPermissions + "\n" + perm;
                        Log.e("permissions-->", deniedPermissions);
                        perms.put(perm, false);
                    } else {
                        granted++;
                        perms.put(perm, true);
                    }
                }
            }
            // Every requested permission must be granted. For example, three Bluetooth permissions
            // with two granted give granted = 2, which is not 3, so the denial path runs.
            if (granted == permissions.length) {
                PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                isPermissionsGranted = true;
                updateViews();
            } else {
                // The denial count is persisted through PrefManager, so it survives restarts. The
                // first denial makes it 1 and shows the in-app rationale; the second makes it 2
                // and switches to the settings-page dialog.
                int deniedCount = PrefManager.getPrefManager(getApplicationContext()).getDeniedCount();
                PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(deniedCount + 1);

                if (PrefManager.getPrefManager(getApplicationContext()).getDeniedCount() >= 2) {
                    alertToAllowPermissionIntent();
                } else {
                    alertToAllowPermission();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Close the whole task instead of returning to a previous screen
        try {
            // Sends the task to the background and finishes every activity in this affinity
            // instead of returning to a previous screen; from Lollipop on, the task is also
            // removed from recents.
            moveTaskToBack(true);
            finishAffinity();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onLoad() {

        // Exceptions are printed and swallowed, so a failure here leaves the user on this layout
        // without navigating on.
        try {
            setContentView(R.layout.activity_main);
            checkBluetoothLocationPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears both preference files entirely, not just single keys, so each session starts with no
     * stored speed limits.
     */
    private void clearPrevSessionPrefAndConstants() {
        /*Old speed data is cleared from SharedPref*/
        getApplicationContext().getSharedPreferences("CAR_MIN_SPEED", Context.MODE_PRIVATE).edit().clear().apply();
        getApplicationContext().getSharedPreferences("CAR_MAX_SPEED", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Runs only after permissions are confirmed. Each step writes shared state that the next
     * screens read, so continueToApp is kept last to navigate only after everything is set.
     */
    private void updateViews() {
        clearPrevSessionPrefAndConstants();

        // Car type defaults are reset on every launch, overwriting values left by a previous
        // session in the same process.
        AppConstant.CARTYPE = "LiG";
        AppConstant.isCartypeEnabled = false;
        DST.getInstance();

        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");

        new StorageUtil(getApplicationContext()).createCCDTLogFolders();
        InternetUtility.updateBasedOnAppInstalledFreshOrLatestOrSame(getApplicationContext());

        checkLanguage();

        loadTimeZoneList();
        assignVehicleTag();
        // The stored version string is reset to null on each setup.
        PrefManager.setStringDefaults("finalVersionString", null, this.getApplicationContext());
        continueToApp();
    }

    private void loadTimeZoneList() {
        // The DST.getInstance call in updateViews runs before this list is read.
        ArrayList timeZoneList = DST.getAllZone();
        AppUtility.setDefaultsArrList("DSTtimezonelist", new ArrayList<>(timeZoneList), getApplicationContext());
        // The periodicity setting must parse as an integer; a non-numeric value throws
        // NumberFormatException out of updateViews.
        AppConstant.PERIODICITY = Integer.parseInt(AppUtility.SettingsKeyValue("Updated Time", "Subscribe periodicity"));

        // Reset to -1 at every setup, using the application context.
        PrefManager.setIntDefaults("car_status_res", -1, CCDTDiagApp.getAppContext());
    }

    /**
     * Not cancelable and offers only the enable button, so the user cannot continue past it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.enableLocation))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Flag set before opening location settings, so returning triggers
                                // onResume, which repeats the permission check, setup and the
                                // location test.
                                isIntentCalled = true;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The chain through checkingAndInformAboutPlayStoreUpdate ends in connectToBluetooth.
     */
    private void farwardToNextPage() {
        checkingAndInformAboutPlayStoreUpdate();
    }

    private void checkNotAccessedInternetForLong() {
        long nowInMillis = System.currentTimeMillis();
        long internetLastAccessed = PrefManager.getLongDefault("lastAccessedWithInternet", this.getApplicationContext());
        if (internetLastAccessed != -1) {
            long differenceInMillis = nowInMillis - internetLastAccessed;
            if (differenceInMillis > AppConstant.STALENESS_DAYS * 24 * 60 * 60 * 1000L) {
                PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", true, this.getApplicationContext());
            }
        }
    }

    private void checkingAndInformAboutPlayStoreUpdate() {

        // If starting ConnectActivity throws, the error is only printed and the user stays on this
        // screen.
        try {
            connectToBluetooth();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showPlayStoreWarning(String alertMessage) {

        final CCDTAlertDialog builder = new CCDTAlertDialog(this);
        builder.builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(alertMessage)
                .setNegativeBtnText(getResources().getString(R.string.ccdt_update_remind_btn))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ccdt_update_btn))

                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> {
                    isIntentCalled = true;
                    InternetUtility.callPlayStoreApp(MainActivity.this);
                })

                .OnNegativeClicked(v -> {
                    PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", true, CCDTDiagApp.getAppContext());
                    connectToBluetooth();
                })
                .build();


    }


    /**
     * Asks only for what is missing and returns true only when nothing was requested; a false
     * return means the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {

        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();

        String[] permissions;

        // API 30 and below use the two location permissions, and API 31 and up use the three
        // Bluetooth permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        }

        // For example, on API 31 with only BLUETOOTH_CONNECT held, only BLUETOOTH and
        // BLUETOOTH_SCAN are requested.
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    private void checkLanguage() {

        // Spanish is the only language kept; every other device language, French for example,
        // falls back to English.
        String userLanguage = Locale.getDefault().getLanguage();
        if (userLanguage.equals("es"))
            setLocale("es");
        else
            setLocale("en");
    }

    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        // Locale.setDefault changes the JVM-wide default, so later Locale.getDefault calls return
        // the chosen locale.
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        // Only the base context's resources are updated, so strings loaded from it afterwards use
        // the new locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void connectToBluetooth() {
        final Intent i = new Intent(this, ConnectActivity.class);
        startActivity(i);
        // finish removes this screen, so pressing back in ConnectActivity does not return here.
        finish();
    }

    private void assignVehicleTag() {
        try {

            HashMap<String, Vector<Object>> carSwImages = InitializeConstantVariable.CarTypeSwImages(this.getApplicationContext(), "SWimage.json");
            // Positions 0 to 8 of the VehicleTag vector map to fixed tag fields, so the order of
            // that array in SWimage.json must match these lines.
            AppConstant.LionGolf_Tag = carSwImages.get("VehicleTag").get(0).toString();
            AppConstant.LionGolfN2_Tag = carSwImages.get("VehicleTag").get(1).toString();
            AppConstant.FLAGolf_Tag = carSwImages.get("VehicleTag").get(2).toString();
            AppConstant.Tabasco_Tag = carSwImages.get("VehicleTag").get(3).toString();
            AppConstant.LiUtil29P_Tag = carSwImages.get("VehicleTag").get(4).toString();
            AppConstant.LiUtil32P_Tag = carSwImages.get("VehicleTag").get(5).toString();
            AppConstant.LiUtil7000Wh_Tag = carSwImages.get("VehicleTag").get(6).toString();
            AppConstant.CRU_LA_Tag = carSwImages.get("VehicleTag").get(7).toString();
            AppConstant.Consumer_Briggs_Tag = carSwImages.get("VehicleTag").get(8).toString();

            // A missing key or a shorter vector throws. It is caught below, so tags set before the
            // failure keep their new values and the rest keep their old ones.
            AppConstant.EnggFile_Tag = carSwImages.get("EnggFileTag").get(0).toString();
            AppConstant.DongleUpdate_Tag = carSwImages.get("DongleTag").get(0).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void alertToAllowPermission() {
        showDialogOK(getResources().getString(R.string.permissionrequest),
                (dialog, which) -> {
                    // The dialog has only a positive button; pressing it calls checkPermissions
                    // again, which shows the system request for whatever is still missing.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            checkPermissions();
                            break;
                    }
                });

    }

    private void alertToAllowPermissionIntent() {
        final CCDTAlertDialog builder = new CCDTAlertDialog(this);
        builder.builder()
                .setTitle(getResources().getString(R.string.allow_permission))
                .setMessage(getString(R.string.allow_perm_msg))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ok))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> {
                    // Opens this app's own details page in system settings, identified by a
                    // package URI built from getPackageName.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    // On return, onResume sees this flag and re-checks whether the user granted
                    // the permissions manually.
                    isIntentCalled = true;
                })
                .build();
    }

    private void checkBluetoothLocationPermission() {
        // Activity.checkSelfPermission needs API 23, which is why this branch is limited to M and
        // up. Only one permission is tested: coarse location up to API 30, BLUETOOTH_SCAN from API
        // 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isPermissionMissing;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                isPermissionMissing = (checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
            } else {
                isPermissionMissing = (checkSelfPermission(
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED);
            }

            if (isPermissionMissing) {
                isPermissionsGranted = false;

                // After two recorded denials the system request is skipped and the user is sent
                // straight to the settings dialog.
                if (PrefManager.getPrefManager(getApplicationContext()).getDeniedCount() >= 2) {
                    alertToAllowPermissionIntent();
                } else {
                    checkPermissions();
                }

            } else {
                // The denial count is reset once the permission is held, so a later revocation
                // starts again with the system request.
                PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                isPermissionsGranted = true;
                updateViews();
            }
        } else {
            // Below API 23, checkPermissions normally returns true at once, since permissions are
            // granted at install.
            if (checkPermissions()) {
                isPermissionsGranted = true;
                updateViews();
            }
        }
    }
}
