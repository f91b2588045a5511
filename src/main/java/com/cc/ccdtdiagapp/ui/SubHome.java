/*
 * Hosts a diagnostic screen with a column of navigation buttons on the left and a center area that
 * shows one page fragment at a time. The first page comes from the "clickedItem" launch extra
 * through callHomeAction. Later button presses go through onClick. Both paths end in loadFragment,
 * which locks the navigation buttons until a "CAR_STATUS" local broadcast arrives and unlocks
 * them. Child pages report their selected tab through sendPageNumber, and sendPageRequest turns
 * the page name and tab position into request parameters that it sends to the service. Lifecycle
 * hooks track pause and resume in static flags, and two fault buttons, shown only on the fault
 * page, start a write request after the user confirms.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.customconfig.CustomConfig;
import com.cc.ccdtdiagapp.ui.graph.GraphFragment;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.ui.writeconfig.WriteConfig;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;

/**
 * Implements the two fragment callback interfaces so that ContainerFragment can report tab changes
 * through sendPageNumber and ShareFileFragment can ask for the fault page to be reloaded through
 * sendPageNoAfterShare.
 */
public class SubHome extends AppCompatActivity  implements View.OnClickListener, ContainerFragment.SendPageNumber, ShareFileFragment.SendPageNoAfterShare {
    /**
     * These buttons, together with btnAppSettings, form the ten navigation buttons.
     * cleanAllButtonStates, leftScrollDisable and leftScrollEnable set their activated, clickable
     * and enabled states together. btnUpgrade also has its enabled state and alpha set by
     * upgradeFeatureAvailabilityCheck.
     */
    private Button btnVehicle,btnBattery,btnFault,btn_subhomevcm,btn_subhomemcu,btnConfig,btnWrite,btnUpgrade,btnGraph;
    /**
     * Holds the application context, set in onCreate. The fault write requests use it to read the
     * "SessionID" preference.
     */
    private Context mContext;
    private Button btnAppSettings;
    private Button buttonthreedot;

    /**
     * Hidden at the start of every navigation in callHomeAction and onClick. sendPageRequest makes
     * them visible only when the reported page is "Fault".
     */
    public Button resetFaultsBtn,clearFaultsBtn;
    /**
     * Static, so the values outlive this instance. onPause sets isAppPaused only when the
     * container page has paused. onResume then turns that into isAppResumed, and nothing in this
     * class sets isAppResumed back to false.
     */
    public static boolean isAppResumed, isAppPaused;
    /**
     * Name of the current page, such as "Car", "BMS" or "Fault". It comes from the launch extra
     * and onClick overwrites it. It stays null when the launching intent has no extras.
     */
    public String clickedItem;
    private Intent intent;
    /**
     * Registered in initView for the "CAR_STATUS" action only and unregistered in onDestroy, so it
     * receives broadcasts for as long as the activity exists.
     */
    private BroadcastReceiver subhomeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "CAR_STATUS" is the signal that releases the navigation buttons locked by
            // loadFragment. The buttons are enabled before "CAR_STATUS_UI_UPDATE" is sent, so
            // listeners of that update already see the unlocked state.
            if(intent.getAction().equals("CAR_STATUS")) {
                leftScrollEnable();
                Intent uiUpdateIntent = new Intent("CAR_STATUS_UI_UPDATE");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(uiUpdateIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        // initView must run first because callHomeAction, reached through onLoad, reads
        // clickedItem and the button fields that initView sets.
        initView();
        onLoad();
    }
    @Override
    protected void attachBaseContext(Context context) {
        // Builds the default screen configuration from the incoming context and applies it as an
        // override before the base context attaches, so resources load with that configuration.
        Configuration configuration = AppUtility.applyDefaultScreenConfig(context);
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(context);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the request service is not available, the activity shows a toast and closes. finish
        // only schedules the close, so the pause-flag handling below still runs in this call.
        if(!CCDTReqAndRespManager.isServiceAvailable()) {
            Toast.makeText(getApplicationContext(), "Service is not available", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Converts a pause recorded by onPause into a resume, so each pause is reported as one
        // resume.
        if(isAppPaused) {
            isAppPaused = false;
            isAppResumed = true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The unsubscribe is sent only while ContainerFragment.isContainerPaused is true. Because
        // loadFragment resets that flag to false on every navigation, pausing right after a page
        // switch sends nothing until the container sets the flag again.
        if(ContainerFragment.isContainerPaused) {
            isAppPaused =true;
            AppUtility.sendUnsubscribeRequest();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same LocalBroadcastManager instance and receiver as the registration in
        // initView.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(subhomeMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        // All three static popup flags are set to true before super.onBackPressed runs, so the
        // screen reached by going back sees them already set.
        AppConstant.isInvalidEssPopUpShowed = true;
        AppConstant.isStaleVersionWarningPopUpShowed = true;
        AppConstant.versonCheckPopUpShowed = true;
        super.onBackPressed();

    }

    private void initView(){
        // The layout must be set before any findViewById call below. Otherwise the button fields
        // would be null.
        setContentView(R.layout.selectedhome);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CAR_STATUS");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(subhomeMessageReceiver, intentFilter);

        // With no extras, clickedItem stays null. The switch in callHomeAction then throws a
        // NullPointerException, its catch block swallows it, and only the header is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("cartype");
            clickedItem = extras.getString("clickedItem");
        }
        btnVehicle=findViewById(R.id.btnVehicle);
        btnBattery=findViewById(R.id.btnBattery);
        btnFault=findViewById(R.id.btnFault);
        btnConfig=findViewById(R.id.btnConfig);
        btnWrite=findViewById(R.id.btnWrite);
        btnGraph=findViewById(R.id.btnGraph);
        btnUpgrade=findViewById(R.id.btnUpgrade);
        btn_subhomevcm=findViewById(R.id.btn_subhomevcm);
        btn_subhomemcu=findViewById(R.id.btn_subhomemcu);
        btnAppSettings=findViewById(R.id.btnAppSettings);
        clearFaultsBtn = findViewById(R.id.clearFaults);
        resetFaultsBtn = findViewById(R.id.resetFaults);
        btnVehicle.setOnClickListener(this);
        btnBattery.setOnClickListener(this);
        btnFault.setOnClickListener(this);
        btnConfig.setOnClickListener(this);
        btnGraph.setOnClickListener(this);
        btnWrite.setOnClickListener(this);
        btn_subhomevcm.setOnClickListener(this);
        btn_subhomemcu.setOnClickListener(this);
        btnAppSettings.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);

        // The "No" listener does nothing, so the dialog just closes. On "YES" the "ResponseFor"
        // preference is set to "Faults_ClearFaults" before the request starts, so the value is in
        // place when the reply is handled.
        clearFaultsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder altdial = new AlertDialog.Builder(SubHome.this);

                altdial.setTitle(getResources().getString(R.string.confirmation));
                altdial.setMessage(getResources().getString(R.string.clear_faults));

                altdial.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                altdial.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaults", getApplicationContext());
                        // The label list and the data list run in parallel: label 0, "Faults Clear
                        // Faults", goes with data value 1.
                        ArrayList<Object> writeRequestLabel = new ArrayList<>();
                        writeRequestLabel.add("Faults Clear Faults");
                        ArrayList<Object> writeRequestData = new ArrayList<>();
                        writeRequestData.add(1);
                        // Starts the write through the application helper, using the current
                        // session ID from preferences. This call and the one for reset faults
                        // differ only in the label they pass.
                        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", mContext), 0, 0, 1, writeRequestLabel, writeRequestData, new byte[0], "Subscribe", "Write Request");
                    }
                });
                altdial.show();
            }
        });
            // Works the same way as clear faults, except that "ResponseFor" is set to
            // "Faults_ClearFaultCounts" and that same string is the request label.
            resetFaultsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder altdial = new AlertDialog.Builder(SubHome.this);

                    altdial.setTitle(getResources().getString(R.string.confirmation));
                    altdial.setMessage(getResources().getString(R.string.reset_fault));

                    altdial.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    altdial.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaultCounts", getApplicationContext());
                            ArrayList<Object> writeRequestLabel = new ArrayList<>();
                            writeRequestLabel.add("Faults_ClearFaultCounts");
                            ArrayList<Object> writeRequestData = new ArrayList<>();
                            writeRequestData.add(1);
                            CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", mContext), 0, 0, 1, writeRequestLabel, writeRequestData, new byte[0], "Subscribe", "Write Request");
                        }
                    });
                    altdial.show();
                }
            });
        // Runs last, after btnUpgrade is bound, so the upgrade button starts in the state the car
        // type, connectivity and preference allow.
        upgradeFeatureAvailabilityCheck();
    }

    /**
     * The car type "Invalid" always disables the upgrade button. Otherwise the button is disabled
     * only when the device is online and the "IS_VEHICLE_UPDATE_FEATURE_DISABLE" preference is
     * true. For example, offline with that preference true gives an enabled button at alpha 1.0,
     * while online with it true gives a disabled button dimmed to 0.175.
     */
    private void upgradeFeatureAvailabilityCheck() {
        /*Check For Invalid Car Type*/
        if (AppConstant.CARTYPE.equals("Invalid")) {
            btnUpgrade.setEnabled(false);
            btnUpgrade.setClickable(false);
            btnUpgrade.setAlpha(0.175f);
        }
        else {
            /*Check The Internet Connection*/
            if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext()) &&
                    PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
                /*Disable Upgrade Feature Operation*/
                btnUpgrade.setEnabled(false);
                btnUpgrade.setClickable(false);
                btnUpgrade.setAlpha(0.175f);
            } else {
                /*Enable Feature*/
                btnUpgrade.setEnabled(true);
                btnUpgrade.setClickable(true);
                btnUpgrade.setAlpha(1.0f);
            }
        }
    }

    private void onLoad() {
        try {

            // The header goes into its own container, titleLayout, and the page goes into
            // centerinside, so replacing the page never removes the header.
            loadFragment(new Header(), "Header", R.id.titleLayout);

            callHomeAction(clickedItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //call home button action based on the clicked button
    private void callHomeAction(String action) {
        // Opens the launch page without clearing other button states first, since only the chosen
        // button is marked activated. "Config", "Settings" and "Upgrade" send an unsubscribe
        // before their page loads. "Graph" has no case here, so it falls to default and no page is
        // loaded.
        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);
        CCDTDiagApp.hideKeyboard(SubHome.this);
        // One ContainerFragment is created up front. It is used only by the cases that load it
        // (Car, BMS, Fault, VCM, MCU and Settings), and the tag string tells it which page to act
        // as through the "homepage" argument.
        ContainerFragment containerFragment = new ContainerFragment();
        try {
            switch (action) {
                case "Car":
                    btnVehicle.setActivated(true);
                    loadFragment(containerFragment,"Car", R.id.centerinside);
                    break;
                case "BMS":
                    btnBattery.setActivated(true);
                    loadFragment(containerFragment,"BMS", R.id.centerinside);
                    break;
                case "Fault":
                    btnFault.setActivated(true);
                    loadFragment(containerFragment,"Fault", R.id.centerinside);

                    break;
                case "Config":
                    AppUtility.sendUnsubscribeRequest();
                    btnConfig.setActivated(true);
                    loadFragment(new CustomConfig(),"CustomConfig", R.id.centerinside);
                    break;
                case "Write":
                    btnWrite.setActivated(true);
                    loadFragment(new WriteConfig(),"WriteConfig", R.id.centerinside);
                    break;
                case "VCM":
                    btn_subhomevcm.setActivated(true);
                    loadFragment(containerFragment,"VCM", R.id.centerinside);
                    break;
                case "MCU":
                    btn_subhomemcu.setActivated(true);
                    loadFragment(containerFragment,"MCU", R.id.centerinside);
                    break;
                case "Settings":
                    AppUtility.sendUnsubscribeRequest();
                    btnAppSettings.setActivated(true);
                    loadFragment(containerFragment,"Settings", R.id.centerinside);
                    break;
                case "Upgrade":
                    AppUtility.sendUnsubscribeRequest();
                    btnUpgrade.setActivated(true);
                    loadFragment(new UpgradeFragment(),"UpgradeHome", R.id.centerinside);
                    break;
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Clears the activated state on all ten navigation buttons. onClick calls it before activating
     * the pressed button, so exactly one stays highlighted.
     */
    private void cleanAllButtonStates() {
        btnVehicle.setActivated(false);
        btnBattery.setActivated(false);
        btnFault.setActivated(false);
        btnConfig.setActivated(false);
        btnWrite.setActivated(false);
        btnGraph.setActivated(false);
        btnUpgrade.setActivated(false);
        btn_subhomevcm.setActivated(false);
        btn_subhomemcu.setActivated(false);
        btnAppSettings.setActivated(false);
    }

    @Override
    public void onClick(View v) {

        // Must run before v.setActivated(true). Otherwise the pressed button would be cleared
        // along with the rest.
        cleanAllButtonStates(); //clean pressed states of buttons

        v.setActivated(true);
        // The fault buttons are hidden on every navigation. sendPageRequest shows them again only
        // for the "Fault" page.
        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);

        CCDTDiagApp.hideKeyboard(SubHome.this);
        // Maps each button id to its page, like callHomeAction, but also handles "Graph" and
        // always builds a new fragment. For some pages clickedItem differs from the fragment tag:
        // "Config" loads with the tag "CustomConfig" and "Upgrade" with "UpgradeHome". Only the
        // ten navigation buttons use this listener, so every id here matches a case.
        switch (v.getId())
        {
            case R.id.btnVehicle:

                clickedItem = "Car";

                loadFragment(new ContainerFragment(), "Car", R.id.centerinside);
                break;

            case R.id.btnBattery:

                clickedItem = "BMS";
                loadFragment(new ContainerFragment(), "BMS", R.id.centerinside);
                break;


            case R.id.btnFault:
                clickedItem = "Fault";
                loadFragment(new ContainerFragment(),"Fault", R.id.centerinside);

                break;
            case R.id.btnGraph:
                clickedItem = "Graph";
                loadFragment(new GraphFragment(), "Graph", R.id.centerinside);
                break;
            case R.id.btnConfig:
                // Config, Settings and Upgrade send an unsubscribe before their page loads, so the
                // data subscription of the previous page is not left running.
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Config";
                loadFragment(new CustomConfig(),"CustomConfig", R.id.centerinside);
                break;
            case R.id.btnWrite:
                clickedItem = "Write";
                loadFragment(new WriteConfig(), "WriteConfig", R.id.centerinside);
                break;
            case R.id.btn_subhomevcm:
                clickedItem = "VCM";
                loadFragment(new ContainerFragment(), "VCM", R.id.centerinside);
                break;
            case R.id.btn_subhomemcu:
                clickedItem = "MCU";
                loadFragment(new ContainerFragment(), "MCU", R.id.centerinside);
                break;

            case R.id.btnAppSettings:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Settings";
                loadFragment(new ContainerFragment(), "Settings", R.id.centerinside);
                break;

            case R.id.btnUpgrade:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Upgrade";
                loadFragment(new UpgradeFragment(), "UpgradeHome", R.id.centerinside);
                break;

        }

    }
    /**
     * Sets both clickable and enabled to false on all ten buttons. loadFragment and
     * loadFragmentAfterShare call it, so after each page switch no navigation is possible until a
     * "CAR_STATUS" broadcast calls leftScrollEnable.
     */
    public void leftScrollDisable(){

        btnVehicle.setClickable(false);
        btnBattery.setClickable(false);
        btnFault.setClickable(false);
        btnConfig.setClickable(false);
        btnWrite.setClickable(false);
        btnGraph.setClickable(false);
        btnUpgrade.setClickable(false);
        btn_subhomevcm.setClickable(false);
        btn_subhomemcu.setClickable(false);
        btnAppSettings.setClickable(false);

        btnVehicle.setEnabled(false);
        btnBattery.setEnabled(false);
        btnFault.setEnabled(false);
        btnConfig.setEnabled(false);
        btnWrite.setEnabled(false);
        btnGraph.setEnabled(false);
        btnUpgrade.setEnabled(false);
        btn_subhomevcm.setEnabled(false);
        btn_subhomemcu.setEnabled(false);
        btnAppSettings.setEnabled(false);
    }

    /**
     * Enables and makes clickable all ten buttons, then calls upgradeFeatureAvailabilityCheck,
     * which may disable btnUpgrade again. For example, with car type "Invalid" the upgrade button
     * ends disabled at alpha 0.175 while the other nine stay enabled.
     */
    public void leftScrollEnable(){
        btnVehicle.setEnabled(true);
        btnBattery.setEnabled(true);
        btnFault.setEnabled(true);
        btnConfig.setEnabled(true);
        btnWrite.setEnabled(true);
        btnGraph.setEnabled(true);
        btn_subhomevcm.setEnabled(true);
        btn_subhomemcu.setEnabled(true);
        btnAppSettings.setEnabled(true);
        btnVehicle.setClickable(true);
        btnBattery.setClickable(true);
        btnFault.setClickable(true);
        btnConfig.setClickable(true);
        btnWrite.setClickable(true);
        btnGraph.setClickable(true);
        btn_subhomevcm.setClickable(true);
        btn_subhomemcu.setClickable(true);
        btnAppSettings.setClickable(true);
        btnUpgrade.setEnabled(true);
        btnUpgrade.setClickable(true);
        upgradeFeatureAvailabilityCheck();
    }

    /**
     * Returns true when at least one navigation button is enabled. Right after leftScrollDisable
     * it returns false. After leftScrollEnable it returns true even if the upgrade button was
     * disabled again.
     */
    public boolean checkForClickableOfButtons(){
        return btnVehicle.isEnabled() || btnBattery.isEnabled() || btnFault.isEnabled() || btnConfig.isEnabled() ||
                btnWrite.isEnabled() || btnGraph.isEnabled() || btnUpgrade.isEnabled() || btn_subhomevcm.isEnabled() ||
                btn_subhomemcu.isEnabled() || btnAppSettings.isEnabled();
    }

    /**
     * Every page switch resets the container pause flag and locks navigation before replacing the
     * fragment. setArguments replaces any arguments the fragment already had, and the fragment
     * receives its tag as "homepage". The transaction is not added to the back stack, so pressing
     * back leaves the activity instead of returning to the previous page.
     */
    public void loadFragment(Fragment frag, String strFragName, int fragId) {
        ContainerFragment.isContainerPaused = false;
        leftScrollDisable();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx =fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("homepage", strFragName);
        frag.setArguments(bundle);
        tx.replace(fragId, frag, strFragName);
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit schedules the transaction rather than running it at once, so the new fragment is
        // attached after this method returns.
        tx.commit();
    }

    @Override
    public void sendPageNumber(int position, String pageName) {

        sendPageRequest(position, pageName);

    }

    private void sendPageRequest(int position, String pageName) {
        Context context = getApplicationContext();

        // When the share page was open, its flag is cleared and the top back-stack entry is popped
        // before the new request is built, so the share page closes as the tab changes.
        if(AppConstant.isSharePageOpened) {
            AppConstant.isSharePageOpened = false;

            FragmentManager manager = getSupportFragmentManager();
            if(manager != null) {
                manager.popBackStack();
            }
        }

        // The fault page shows the two fault buttons. Position 0 requests active faults unless
        // "ResponseFor" is "Fault_Attribute_Download", in which case nothing is sent. Positions 1
        // to 3 each store their "ResponseFor" value, set their list command with an empty name and
        // periodicity 0, and send the request.
        if (pageName.equals("Fault")) {
            clearFaultsBtn.setVisibility(View.VISIBLE);
            resetFaultsBtn.setVisibility(View.VISIBLE);
            ArrayList<Integer> faultData = new ArrayList<>();
            faultData.add(30);
            switch (position) {
                case 0:
                    if (!PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext()).equals("Fault_Attribute_Download")) {
                        PrefManager.setStringDefaults("ResponseFor", "ActiveFault", CCDTDiagApp.getAppContext());
                        // For active faults, the parameters go through the utilities helper with
                        // AppConstant.PERIODICITY, and this branch makes no sendRequestToService
                        // call of its own.
                        CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getApplicationContext());
                    }
                    break;
                case 1:
                    PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_ALL_COMMAND_ID", CCDTDiagApp.getAppContext());
                    RequestParams.getRequestParams(getApplicationContext()).setRequestParams(AppConstant.FAULTLIST_ALL_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(context);
                    break;
                case 2:
                    PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_SINCE_RESET_COMMAND_ID", CCDTDiagApp.getAppContext());
                    RequestParams.getRequestParams(getApplicationContext()).setRequestParams(AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(context);
                    break;
                case 3:
                    PrefManager.setStringDefaults("ResponseFor", "FAULT_SNAPSHOT_LIST_COMMAND_ID", CCDTDiagApp.getAppContext());
                    RequestParams.getRequestParams(getApplicationContext()).setRequestParams(AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(context);
                    break;
            }
        }
        else {
            if (pageName.equals("BMS")) {
                // For the FLAGolf and CRU_LA car types every BMS tab is treated as position 2. For
                // example, tab 0 on those cars subscribes to "BMSUsageId" instead of
                // "BMSGeneralId".
                if(AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                    position = 2;
                }

                    // A position outside 0 to 2 matches no case, so no new parameters are set, but
                    // sendRequestToService below still runs.
                    switch (position) {
                        case 0:
                            RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "BMSGeneralId", AppConstant.PERIODICITY);
                            break;
                        case 1:
                            RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "BMSAboutId", AppConstant.PERIODICITY);
                            break;
                        case 2:
                            RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "BMSUsageId", AppConstant.PERIODICITY);
                            break;
                }
                AppUtility.sendRequestToService(context);
            }
            else {
                // MCU tabs 0 to 2 map to the general, about and usage subscriptions. As with BMS,
                // the request is sent even when the position matches no case.
                if (pageName.equals("MCU")) {
                        switch (position) {
                            case 0:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "MCUGeneralId", AppConstant.PERIODICITY);
                                break;
                            case 1:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "MCUAboutId", AppConstant.PERIODICITY);
                                break;
                            case 2:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "MCUUsageId", AppConstant.PERIODICITY);
                                break;
                    }
                    AppUtility.sendRequestToService(context);

                }
                else {
                    // VCM has four tabs: general, about, signal inputs and signal outputs, at
                    // positions 0 to 3.
                    if (pageName.equals("VCM")) {
                        switch (position) {
                            case 0:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VCMGeneralId", AppConstant.PERIODICITY);
                                break;
                            case 1:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VCMAboutId", AppConstant.PERIODICITY);
                                break;
                            case 2:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VCMSignalsInputId", AppConstant.PERIODICITY);
                                break;
                            case 3:
                                RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VCMSignalsOutputId", AppConstant.PERIODICITY);
                                break;
                        }
                        AppUtility.sendRequestToService(context);

                    }
                    else {
                        // Car has six tabs, at positions 0 to 5. Any other page name, such as
                        // "Settings", reaches no branch and no request is sent.
                        if (pageName.equals("Car")) {
                            switch (position) {
                                case 0:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarGeneralId", AppConstant.PERIODICITY);
                                    break;
                                case 1:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarAboutId", AppConstant.PERIODICITY);
                                    break;
                                case 2:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarConfigurationid", AppConstant.PERIODICITY);
                                    break;
                                case 3:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarUsageId", AppConstant.PERIODICITY);
                                    break;
                                case 4:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "FactoryConfiguration", AppConstant.PERIODICITY);
                                    break;
                                case 5:
                                    RequestParams.getRequestParams(context).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "EPS", AppConstant.PERIODICITY);
                                    break;
                            }
                            AppUtility.sendRequestToService(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the same as loadFragment but also passes the tab position and sets "fromSharePage" to
     * true, so the reloaded page can reopen the tab that was shown before sharing.
     */
    public void loadFragmentAfterShare(Fragment frag, String strFragName, int fragId, int position) {
        ContainerFragment.isContainerPaused = false;
        leftScrollDisable();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx =fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("homepage", strFragName);
        bundle.putInt("position", position);
        bundle.putBoolean("fromSharePage", true);
        frag.setArguments(bundle);
        tx.replace(fragId, frag, strFragName);
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        tx.commit();
    }

    @Override
    public void sendPageNoAfterShare(int position) {

        // Always reloads the "Fault" page in a new ContainerFragment at the tab the share page
        // reported.
        loadFragmentAfterShare(new ContainerFragment(), "Fault", R.id.centerinside, position);
    }

}
