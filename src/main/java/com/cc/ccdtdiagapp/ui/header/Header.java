/*
 * Shows a header bar with the connected device name, a version text, a connection-status icon and
 * a three-dot popup menu, and reacts to local broadcasts about versions, car status and the
 * session. Two receivers have different lifetimes: the session receiver lives from onCreateView to
 * onDestroy, while the header receiver lives only from onResume to onPause. On a VersionsID
 * broadcast the header shows the version text, marks the icon online, and may compare stored
 * component versions with the expected ones for the current car type, raising a single update
 * dialog. The menu shows versions as toasts, shares or clears log files, and toggles logging
 * behind a password prompt.
 */
package com.cc.ccdtdiagapp.ui.header;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.model.SoftwareVersion;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Handles clicks for the three-dot button only. Views are bound in onLoad during onCreateView, and
 * every receiver callback and lifecycle method after that relies on those fields.
 */
public class Header extends Fragment implements View.OnClickListener {

    /**
     * The status icon's background drawable also serves as its state: the VersionsID handler reads
     * it back to tell whether the icon currently shows offline.
     */
    private ImageView btnVcmConnectionLost;
    private Button buttonThreeDot;
    /**
     * Shows either the text from a VersionsID broadcast or the stored finalVersionString
     * preference. It is blank when that preference is null.
     */
    private TextView serialNo;
    /**
     * Stays non-null while an update dialog exists, so showUpdateNotification builds at most one
     * at a time. It is cleared by the dialog's Ok button and in onDestroy.
     */
    private CCDTAlertDialog updateNotificationDialog;

    /**
     * Registered only while the fragment is resumed, so broadcasts sent while it is paused are
     * lost. onResume makes up for this by re-reading the VCM status flag and the stored version
     * string.
     */
    private BroadcastReceiver mHeaderMessageReceiver = new BroadcastReceiver() {
        //This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("VersionsID")) {
                // When the extra is missing, getStringExtra returns null and the TextView shows
                // empty text.
                serialNo.setText(intent.getStringExtra("responseBytes"));
                // getDrawable returns a new Drawable object on each call, so the icon's current
                // background is compared with the offline drawable through its ConstantState. The
                // background switches to online only when it currently shows offline, and any
                // other state is left alone.
                if(btnVcmConnectionLost.getBackground().getConstantState().equals( getResources().getDrawable(android.R.drawable.presence_offline).getConstantState())){
                    btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));}
                // This shared flag stops the version check from running on every VersionsID
                // broadcast. In this fragment it is reset to false only in the CAR_STATUS offline
                // branch, so a reconnection can raise the popup again.
                if(!AppConstant.versonCheckPopUpShowed){
                    allComponentsVersionCheck();
                }

            }
            if (intent.getAction().equals("CAR_STATUS")) {
                // The byte extra is widened to int before it is compared. A missing extra yields
                // -1, and any value that matches neither constant is ignored.
                int carStatus = intent.getByteExtra("car_status", (byte) -1);
                if(carStatus ==  AppConstant.VCM_ONLINE){
                    actionOnVCMConnectionBack();
                }else if(carStatus ==  AppConstant.VCM_OFFLINE){
                    // The flag is reset before the offline handling, so the first VersionsID
                    // broadcast after the connection returns will run the component version check
                    // again.
                    AppConstant.versonCheckPopUpShowed = false;
                    actionOnVCMConnectionLost();
                }
            }

            // No payload is read here; the icon is simply redrawn from the global VCM_STATUS_ON
            // flag.
            if (intent.getAction().equals("VCM_STATUS_UPDATE")) {
                updateVCMStatus();
            }
        }
    };

    /**
     * Registered in onCreateView and removed only in onDestroy, so session events are still
     * handled while the fragment is paused, unlike the header receiver.
     */
    private BroadcastReceiver mSessionDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SESSION_DISCONNECTED")) {
                //make sure service is stopped if its running
                Intent serviceIntent = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);
                // The stop request reaches the service as an action on a startService intent; no
                // stopService call is made here.
                serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                CCDTDiagApp.getAppContext().startService(serviceIntent);
            }
            if (intent.getAction().equals("MOVE_TO_CONNECT_PAGE")) {
                Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.Dongle_Session_Closed), Toast.LENGTH_SHORT).show();
                Intent i = new Intent(CCDTDiagApp.getAppContext(), ConnectActivity.class);
                startActivity(i);
                // The hosting activity is finished after ConnectActivity starts, so pressing back
                // does not return to the disconnected screen. getActivity() must still be attached
                // when this broadcast arrives.
                getActivity().finish();
            }
        }
    };

    /**
     * The views are bound before the session receiver is registered, because its handlers and
     * later lifecycle callbacks use the bound fields.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        onLoad(view);
        IntentFilter sessionFilter = new IntentFilter();
        sessionFilter.addAction("SESSION_DISCONNECTED");
        sessionFilter.addAction("MOVE_TO_CONNECT_PAGE");
        // The matching unregister is in onDestroy, not onPause.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSessionDisconnectionReceiver, sessionFilter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("VersionsID");
        filter.addAction("VCM_STATUS_UPDATE");
        filter.addAction("CAR_STATUS");
        // Paired with the unregister in onPause, so this receiver is added again on every resume.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderMessageReceiver,
                filter);
        // Catches up on any status change broadcast while the receiver was unregistered.
        updateVCMStatus();
        // The preference is null when no version string was ever stored, or after
        // actionOnVCMConnectionLost writes null on disconnection. In that case the field is
        // blanked.
        if(PrefManager.getStringDefault("finalVersionString", CCDTDiagApp.getAppContext()) == null)
            serialNo.setText("");
        else
            serialNo.setText(PrefManager.getStringDefault("finalVersionString", CCDTDiagApp.getAppContext()));

    }

    /**
     * Sets the icon from the global AppConstant.VCM_STATUS_ON flag. It is called on every resume
     * and on each VCM_STATUS_UPDATE broadcast.
     */
    private void updateVCMStatus() {

        if(AppConstant.VCM_STATUS_ON){
            btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));
        }else{
            btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_offline));
        }
    }

    //This method is called when the fragment is no longer resumed
    @Override
    public void onPause() {
        super.onPause();
        // Only the header receiver is removed here. The session receiver keeps running until
        // onDestroy.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so it does not outlive the fragment's activity, and the
        // field is nulled.
        if (updateNotificationDialog != null) {
            if (updateNotificationDialog.isShowing())
                updateNotificationDialog.dismiss();
            updateNotificationDialog = null;
        }
        CCDTDiagApp.hideKeyboard(getActivity());
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSessionDisconnectionReceiver);
    }

    /**
     * Binds the status views and the menu button. The device name is read once here, so later
     * changes to the connected device are not reflected until the view is created again.
     */
    private void onLoad(View view) {
        serialNo = view.findViewById(R.id.serialno);
        btnVcmConnectionLost=view.findViewById(R.id.vcmConnectionLost);
        TextView txtDevice = view.findViewById(R.id.txtDevice);
        buttonThreeDot = view.findViewById(R.id.buttonthreedot);
        buttonThreeDot.setOnClickListener(this);
        String deviceName = CCDTReqAndRespManager.getConnectedDeviceName();
        txtDevice.setText(deviceName);

    }

    @Override
    public void onClick(View view) {
        // Only the three-dot button is wired to this listener. Any other id falls through without
        // action.
        switch (view.getId()) {

            case R.id.buttonthreedot:
                ThreeDOTAction();
                break;
        }
    }

    /**
     * Runs when CAR_STATUS reports online. It marks the icon online, clears isCartypeEnabled,
     * advances Request_Major_Seq by 2 (for example 10 becomes 12), and stores a subscribe request
     * for VersionsID. It then hands that request to the service and opens HomePage. The request
     * parameters must be set before sendRequestToService, which sends whatever RequestParams
     * currently holds. The current activity is not finished.
     */
    private void actionOnVCMConnectionBack() {
        btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));
        AppConstant.isCartypeEnabled = false;
        AppConstant.Request_Major_Seq= AppConstant.Request_Major_Seq +2;
        RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
        AppUtility.sendRequestToService(getContext());
        Intent i = new Intent(CCDTDiagApp.getAppContext(), HomePage.class);
        startActivity(i);
    }

    /**
     * Runs when CAR_STATUS reports offline. It shows a centered toast, sets the icon offline and
     * writes null to finalVersionString, so the next onResume blanks the version text.
     */
    private void actionOnVCMConnectionLost() {
        Log.i("actionOnVCMConnection","lost");
        AppUtility.showToastAtCenter(R.string.noDiagnostics, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
        btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_offline));
        PrefManager.setStringDefaults("finalVersionString", null, CCDTDiagApp.getAppContext());
    }

    /**
     * Builds a SoftwareVersion from the four stored version preferences. The dongle is checked for
     * every car type; the other components are compared with the expected constants of the branch
     * matching AppConstant.CARTYPE. A comparison result other than 0 flags the component and
     * records the expected version, so a newer installed version also counts as a mismatch.
     * Flagged components go into a map of label to expected version, which is turned into the
     * dialog message.
     */
    private void allComponentsVersionCheck() {
        String vcmMessage="";
        String mcuMessage="";
        String bmsMessage="";
        String PopUpTitle="";
        SoftwareVersion swversion = new SoftwareVersion(PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()),PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext()),PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext()),PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext()));
        try {
            HashMap<String, String> map = new HashMap<>();
            // The dongle check comes before the car-type branches, so it applies even when the car
            // type matches none of them.
            if (AppUtility.VersionCompare(swversion.getDongle(), AppConstant.LATESTDONGLEVERSION) != 0) {
                swversion.setDongleavailable(true);
                map.put("CCDT-Dongle",AppConstant.LATESTDONGLEVERSION);
            }
            if (AppConstant.CARTYPE.equals(AppConstant.LionGolf)) {
                // This label is appended to the popup title after the recommendation text, giving
                // the resource string, a space and "LG Gen1 Lithium".
                String checkcarType="LG Gen1 Lithium";
                if (AppUtility.VersionCompare(swversion.getBms(), AppConstant.LIGBMSVERSION) != 0) {
                    swversion.setBMSavailable(true);
                    bmsMessage=AppConstant.LIGBMSVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.LIGVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.LIGVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.LIGMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.LIGMCUVERSION;

                }

                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                // The component messages start empty and are filled only on a mismatch, so an
                // empty string means that component is up to date and gets no map entry.
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                String checkcarType="LG Gen2 Lithium";

                if (AppUtility.VersionCompare(swversion.getBms(), AppConstant.LIGN2BMSVERSION) != 0) {
                    swversion.setBMSavailable(true);
                    bmsMessage=AppConstant.LIGN2BMSVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.LIGN2VCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.LIGN2VCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.LIGN2MCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.LIGN2MCUVERSION;

                }

                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            }
            else if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
                // BMS is not compared for this car type, so no BMS line can appear in its message.
                String checkcarType="AC-FLA";

                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.FLAVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.FLAVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.FLAMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.FLAMCUVERSION;
                }

                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }

            } else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco)) {
                String checkcarType="Vanguard Lithium Golf";

                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.VANGUARDVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.VANGUARDVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.VANGUARDMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.VANGUARDMCUVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getBms(), AppConstant.VANGUARDBMSVERSION) != 0) {
                    swversion.setBMSavailable(true);
                    bmsMessage=AppConstant.VANGUARDBMSVERSION;
                }
                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;

                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                // Unlike the other branches, this one uses the car type constant itself as the
                // title label.
                String checkcarType=AppConstant.LiUtil7000Wh;

                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.LIUTIL7000WhVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.LIUTIL7000WhVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.LIUTIL7000WhMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.LIUTIL7000WhMCUVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getBms(), AppConstant.LIUTIL7000WhBMSVERSION) != 0) {
                    swversion.setBMSavailable(true);
                    bmsMessage=AppConstant.LIUTIL7000WhBMSVERSION;
                }
                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                // BMS is never compared here, so bmsMessage stays empty and the BMS map check
                // below never adds an entry.
                String checkcarType="CRU-Lead Acid";

                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.CRUFLAVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.CRUFLAVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.CRUFLAMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.CRUFLAMCUVERSION;
                }
                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                String checkcarType="Vanguard Lithium Consumer";

                if (AppUtility.VersionCompare(swversion.getVcm(), AppConstant.CBRIGGSVCMVERSION) != 0) {
                    swversion.setVCMavailable(true);
                    vcmMessage=AppConstant.CBRIGGSVCMVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getMcu(), AppConstant.CBRIGGSMCUVERSION) != 0) {
                    swversion.setMCUavailable(true);
                    mcuMessage=AppConstant.CBRIGGSMCUVERSION;
                }
                if (AppUtility.VersionCompare(swversion.getBms(), AppConstant.CBRIGGSBMSVERSION) != 0) {
                    swversion.setBMSavailable(true);
                    bmsMessage=AppConstant.CBRIGGSBMSVERSION;
                }
                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " " + checkcarType;
                if (!vcmMessage.isEmpty()) {
                    map.put("VCM",vcmMessage);
                }
                if (!mcuMessage.isEmpty()) {
                    map.put("MCU", mcuMessage);
                }
                if (!bmsMessage.isEmpty()) {
                    map.put("BMS", bmsMessage);
                }
            } else {
                // For an unrecognised car type, the title is the recommendation text followed by a
                // space, and only a dongle mismatch can trigger the popup.
                PopUpTitle = getResources().getString(R.string.software_update_recommend) + " ";
            }
            swversion.setPopuptitle(PopUpTitle);
            // Each flag is set in the same step that fills its map entry or message, so when any
            // flag is true the map holds at least one line.
            if (swversion.isVCMavailable() || swversion.isDongleavailable() || swversion.isMCUavailable() ||swversion.isBMSavailable()) {
                StringBuffer sb=new StringBuffer();
                // HashMap iteration order is not insertion order, so the lines can appear in any
                // order. For example, dongle X and VCM Y give the two lines "CCDT-Dongle should be
                // updated to X" and "VCM should be updated to Y", each ending in a newline.
                for (Map.Entry<String, String> entry : map.entrySet()) {

                    StringBuilder messagebuilder=new StringBuilder();
                    messagebuilder.append(entry.getKey()).append(" should be updated to ").append(entry.getValue()).append("\n");
                    sb.append(messagebuilder);
                }
                swversion.setPopupmessage(sb.toString());
                showUpdateNotification(getActivity(), swversion.getPopuptitle(), swversion.getPopupmessage());
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i("upgradePopUp", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Builds the update dialog only when none exists. A call made while one is still held does
     * nothing, so its title and message are dropped. The dialog is built non-cancellable, and in
     * this code the field is cleared only by the Ok listener or onDestroy.
     */
    private void showUpdateNotification(Activity activity, String title, String message) {
        try {
            if (updateNotificationDialog == null) {
                updateNotificationDialog = new CCDTAlertDialog(activity);
                updateNotificationDialog.builder().setTitle(title).setMessage(message).setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok").isCancellable(false).setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(R.drawable.info, CCDTAlertDialog.Icon.Visible).OnPositiveClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateNotificationDialog = null;
                    }
                }).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //This hook is called whenever the options menu is being created
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // action_clear is assumed to be present whenever action_share is, because clearItem is used
        // without its own null check.
        if (menu.findItem(R.id.action_share) != null) {
            // Besides being the framework hook, this method is called directly by ThreeDOTAction
            // on the popup's menu. The Share and Clear items follow the logging preference
            // together, not whether any log file exists.
            MenuItem shareItem = menu.findItem(R.id.action_share);
            MenuItem clearItem = menu.findItem(R.id.action_clear);
            if (shareItem != null) {
                if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                    shareItem.setVisible(true);
                    clearItem.setVisible(true);
                } else {
                    shareItem.setVisible(false);
                    clearItem.setVisible(false);
                }
            }
        }
    }


    /**
     * Inflates main_menu into a popup anchored to the three-dot button and applies the
     * logging-based visibility before showing it. Every item click returns true, marking it
     * handled even for ids with no case. Exceptions thrown by the dialogs started here, such as
     * from FileProvider in showLogDialog, are caught and printed by the inner try.
     */
    public void ThreeDOTAction() {
        try {
            PopupMenu popup = new PopupMenu(getContext(), buttonThreeDot);
            popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
            onPrepareOptionsMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.action_dongle:
                                // The dongle version comes from the stored preference, so it
                                // reflects the last value saved there.
                                AppUtility.showToastAtCenter(R.string.dongle_version, PrefManager.getStringDefault("DongleVersion", getContext()), Toast.LENGTH_SHORT, Gravity.CENTER);
                                break;
                            case R.id.action_settings:
                                AppUtility.showToastAtCenter(R.string.ccdt_app_version, AppConstant.DiagAppVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                                break;
                            case R.id.action_share:
                                showLogDialog(getActivity());
                                break;
                            case R.id.action_clear:
                                clearLogDialog(getActivity());
                                break;
                            case R.id.action_loggin:
                                EnableLogWrite(getActivity());
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a three-button dialog. Null listeners are passed at build time, and the real ones are
     * attached in onShow, because the buttons exist only once the dialog is shown and a listener
     * set on them directly stops the automatic dismiss. This lets a wrong password keep the dialog
     * open.
     */
    public static void EnableLogWrite(Activity activity) {
        try {
            LayoutInflater li = activity.getLayoutInflater();
            View promptsView = li.inflate(R.layout.alert_dialog_log, null);
            final EditText userInput = promptsView.findViewById(R.id.userInputPassword);

            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setView(promptsView)
                    .setTitle(activity.getResources().getString(R.string.enable_log_pref))
                    .setPositiveButton(R.string.enable, null) //Set to null. We override the onclick
                    .setNegativeButton(R.string.disable, null).setNeutralButton(R.string.cancel, null)
                    .create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // A match enables logging and closes the dialog. A mismatch turns
                            // logging off and leaves the dialog open with an error on the input
                            // field.
                            if (userInput.getText().toString().equals(activity.getString(R.string.log_password))) {
                                PrefManager.enableLogging(true, CCDTDiagApp.getAppContext());
                                alertDialog.dismiss();

                            } else {
                                PrefManager.enableLogging(false, CCDTDiagApp.getAppContext());
                                userInput.setError("password mismatch");
                            }
                        }
                    });
                    Button negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    // When logging is already on, the Enable button and the password field are
                    // hidden, leaving Disable and Cancel. When logging is off, only Disable is
                    // hidden.
                    if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                        positive.setVisibility(View.GONE);
                        userInput.setVisibility(View.GONE);

                    } else {
                        negative.setVisibility(View.GONE);
                    }
                    negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disable turns logging off without any password check.
                            PrefManager.enableLogging(false, CCDTDiagApp.getAppContext());
                            alertDialog.dismiss();
                        }
                    });
                    Button neutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for two fixed log files under the app's files directory. Each one that exists adds a
     * FileProvider URI and a label, and "All" is added only when both exist. For example, both
     * present give the items DiagAppLog, UpgradeLog and All, while only the upgrade log gives
     * UpgradeLog alone. With neither file present, a toast is shown instead of the dialog.
     */
    public static void showLogDialog(Activity activity) {
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> logList = new ArrayList<>();
        // The leading slash in the child path still resolves under getFilesDir(), because
        // File(parent, child) treats the child as relative.
        File diagLogFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/DiagAppLog" + ".txt");
        if (diagLogFile.exists()) {
            // getUriForFile throws IllegalArgumentException if the authority or path is not
            // configured for FileProvider. No catch exists here, so the exception propagates to
            // the caller.
            Uri logUri = FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", diagLogFile);
            uris.add(logUri);
            logList.add("DiagAppLog");
        }
        File upgradeLogFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/UpgradeLog" + ".txt");
        if (upgradeLogFile.exists()) {
            Uri logUri = FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", upgradeLogFile);
            uris.add(logUri);
            logList.add("UpgradeLog");
        }
        if (logList.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.logfile_choose));
            if (logList.size() > 1) {
                logList.add("All");
            }
            final String[] items = logList.toArray(new String[logList.size()]);
            // Starts on the item that is shown as checked
            final String[] chooseditem = {items[0]};
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the label is kept. The file path is rebuilt from it when Share is
                    // pressed.
                    chooseditem[0] = items[i];
                }
            });
            builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!chooseditem[0].equals("All")) {
                        String folder;
                        // The folder is derived from the label: UpgradeLog maps to /upgrade/, and
                        // any other single label maps to /subscribe/, giving
                        // /subscribe/DiagAppLog.txt.
                        if (chooseditem[0].equals("UpgradeLog")) {
                            folder = "/upgrade/";
                        } else {
                            folder = "/subscribe/";
                        }
                        File chosenFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), folder + chooseditem[0] + ".txt");
                        try {
                            // Existence is checked again because a file can be removed, for
                            // example by clearLogDialog, between opening this dialog and pressing
                            // Share.
                            if (chosenFile.exists()) {
                                // Sharing is attempted only when an internet connection is
                                // reported; otherwise a toast explains why nothing happened.
                                if (InternetUtility.checkInternetConnection(activity)) {
                                    Objects.requireNonNull(activity);
                                    InternetUtility.callShareIntent(activity, chosenFile, "text/plain");
                                } else {
                                    AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } else {
                                AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (InternetUtility.checkInternetConnection(activity)) {
                                Objects.requireNonNull(activity);
                                // The All choice shares the URIs collected when the dialog was
                                // built, without re-checking that the files still exist.
                                InternetUtility.shareMultipleFilesIntent(activity, uris);
                            } else {
                                AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            AppUtility.showToastAtCenter(R.string.fileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }


    }

    /**
     * Asks for confirmation before calling FileWrite.clearALlLogFiles. The dialog is
     * non-cancellable and the negative action does nothing beyond closing it. Clearing files does
     * not change the menu, whose Share and Clear visibility depends only on the logging
     * preference.
     */
    public static void clearLogDialog(Activity activity) {
        CCDTAlertDialog alert = new CCDTAlertDialog(activity);
        alert.builder().setTitle(activity.getResources().getString(R.string.warning))
                .setMessage(activity.getResources().getString(R.string.alert_clear_log_files))
                .setNegativeBtnText(activity.getResources().getString(R.string.cancel))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(activity.getResources().getString(R.string.ok)).isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(view -> FileWrite.clearALlLogFiles())
                .OnNegativeClicked(view -> {
                }).build();
    }

    private void askUserForExtStorageSharedSpace() {
        String enggParentRoot = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", "");
        if (enggParentRoot != null) {
            enggParentRoot.isEmpty();
        }
    }
}
