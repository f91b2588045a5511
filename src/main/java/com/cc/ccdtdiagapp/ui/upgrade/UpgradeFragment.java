/*
 * A screen that lists upgrade image files, lets the user pick one, starts the upgrade through a
 * service request and follows its progress through local broadcasts. Pressing the file-list button
 * shows a wait dialog, asks the service for version details and runs LoadUpgradeFiles in parallel.
 * The two results, processFiles and the "VersionsID" broadcast, are joined by the gotOneResponse
 * flag. Pressing Upgrade unzips the chosen file, stores its name under the "selectedUpgradeFile"
 * preference, may ask for confirmation, and then sends the start command. The broadcast receiver
 * exists only between onResume and onPause. Every handler drives the one shared progressDialog and
 * the global AppConstant.upgradeStatus, which onResume replays.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click listener for both buttons, and the LoadUpgradeFiles callback so the loaded
 * file list comes back through processFiles.
 */
public class UpgradeFragment extends Fragment implements View.OnClickListener, LoadUpgradeFiles.LoadUpgradeFilesResponse {
    private TextView lblVcm, lblDongle, lblBms, lblMcuApp, lblVersionSubTitle;
    private RadioGroup radioBtnGroup;
    private Button btn_fileDownload, btn_Upgrade;
    /**
     * Index of the checked radio button. It equals the button's view id because createRadioButton
     * sets id to position. -1 means nothing is selected, and it is reset to -1 each time the list
     * is rebuilt.
     */
    private int clickedItemIndex = -1;
    private ProgressDialog progressDialog;
    private ProgressDialog fileExtractionProgressDialog;
    /**
     * isExtractingStopped is set by Cancel on the wait dialog, so late results clear the screen
     * instead of filling it. gotOneResponse marks that one of the two awaited results (file list
     * or version details) has arrived; the second one closes the wait dialog.
     */
    private Boolean isExtractingStopped = false,gotOneResponse = false;//for "Stop and close" functionality
    /**
     * Time of the last accepted tap on the progress dialog's cancel button; taps within 500 ms of
     * it are ignored.
     */
    private  long mPrevClickTime=0;
    /**
     * Set by the file-list button and cleared after every broadcast, so only the first broadcast
     * after the click can open the car-type prompt.
     */
    private boolean isClicked = false;
    /**
     * When true at the next version-details update, an NVM write request is sent and the flag is
     * cleared, so the request goes out once. Each Upgrade click resets it.
     */
    public static Boolean isMCUComponentFlashed = false;
    private AlertDialog cancelAlertDialog = null;
    /**
     * Last packet status given to updatePacketsTransferStatus, replayed on resume while the state
     * is DOWNLOAD_IMAGE_STATUS. The starting value -1 produces the initial progress message.
     */
    private int packetTransferedBeforePause = -1;
    /**
     * Non-null while a completion dialog exists; showUpdateCompleteAlertDialog builds a new one
     * only when this is null.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * Public statics read by the handlers. nackVal -1 means no pending negative acknowledgement,
     * and sameVersionAvailable sets it back to -1 after handling.
     */
    public static int transferredPackets = -1,nackVal=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Version labels start hidden and are shown only once a non-empty version string is known.
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        btn_fileDownload = view.findViewById(R.id.btn_fileDownload);
        btn_Upgrade = view.findViewById(R.id.btn_Upgrade);
        ScrollView scrollView = view.findViewById(R.id.fileListLayout);
        radioBtnGroup = scrollView.findViewById(R.id.fileListRadioGroup);


        lblVcm = view.findViewById(R.id.lblvcm);
        lblVcm.setVisibility(View.INVISIBLE);
        lblDongle = view.findViewById(R.id.lbldongle);
        lblDongle.setVisibility(View.INVISIBLE);
        lblBms = view.findViewById(R.id.lblbms);
        lblBms.setVisibility(View.INVISIBLE);
        TextView lblMcu_Os = view.findViewById(R.id.lblmcuos);
        // The MCU OS label uses GONE so it takes no space; the others stay INVISIBLE and keep
        // their layout slots.
        lblMcu_Os.setVisibility(View.GONE);
        lblMcuApp = view.findViewById(R.id.lblmcuapp);
        lblMcuApp.setVisibility(View.INVISIBLE);
        lblVersionSubTitle = view.findViewById(R.id.lblversionsubtitle);
        lblVersionSubTitle.setVisibility(View.INVISIBLE);

        btn_fileDownload.setOnClickListener(this);
        btn_Upgrade.setOnClickListener(this);
        // Upgrade stays disabled until a file list or a version response arrives.
        btn_Upgrade.setEnabled(false);
        // One progress dialog is reused for the whole upgrade; later handlers only change its
        // message, cancel-button visibility and shown state.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        // Empty listener. startUpgrade replaces the button's click listener after the dialog is
        // shown, which stops the default AlertDialog behaviour of dismissing on button press.
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.cancel), (dialog, which) -> {
        });
        // Starts from an empty radio list and blank labels.
        clearAllUIComponents();
        return view;
    }
    private void warnUserAboutOlderVersions() {
        // The warning appears only when the stored flag is set. The positive button opens the
        // store page if another stored flag reports a newer version, and otherwise shows a toast.
        if(PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS",CCDTDiagApp.getAppContext())){
            new CCDTAlertDialog(getActivity()).builder()
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.staleUpgradeWarning))
                    .setNegativeBtnText(getResources().getString(R.string.skip))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(view -> {
                        if(PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE",CCDTDiagApp.getAppContext()))
                            InternetUtility.callPlayStoreApp(requireActivity());
                        else
                            Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    })
                    .OnNegativeClicked(view -> {
                    }).build();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver and closes the wait dialog so no window outlives the fragment.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
        if (fileExtractionProgressDialog != null)
            fileExtractionProgressDialog.dismiss();
    }
    /**
     * Receives the file list from LoadUpgradeFiles. It may arrive before or after the version
     * details.
     */
    @Override
    public void processFiles(List<String> fileList) {
        btn_Upgrade.setEnabled(true); //enable upgrade button without waiting for version details response
        // If version details came first, gotOneResponse is already true and this result closes the
        // wait dialog; otherwise the flag is set so the version handler closes it later.
        if(gotOneResponse && fileExtractionProgressDialog!=null)
            fileExtractionProgressDialog.dismiss();

        gotOneResponse = true; //set this to true, so that the next thread donot unnecessary dismiss the progress dialog

        // After the user stopped the listing, the result is thrown away and the screen is cleared.
        if (!isExtractingStopped) {
            if(!fileList.isEmpty()) {
                // Old buttons are removed only when there is a new non-empty list to show.
                radioBtnGroup.removeAllViews();
                createRadioButton(fileList);
            }
            else
                AppUtility.showToastAtCenter(R.string.fileNotFound,"",Toast.LENGTH_SHORT,Gravity.CENTER);
        } else
            clearAllUIComponents();

    }
    @Override
    public void onResume() {
        super.onResume();

        try {
            // The receiver is registered on every resume and removed in onPause, so broadcasts
            // sent while paused are not delivered. The saved upgradeStatus is what brings the
            // screen back up to date.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("VersionsID");
            intentFilter.addAction("DOWNLOAD_IMAGE_STATUS");
            intentFilter.addAction("FILE_CORRUPTED");
            intentFilter.addAction("UPGRADE_CANCEL_COMMAND_ID");
            intentFilter.addAction("ResponseFailure");
            intentFilter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
            intentFilter.addAction("CAR_STATUS_UI_UPDATE");
            intentFilter.addAction("NACKResponse");
            intentFilter.addAction("ECU_PROGRESS");
            intentFilter.addAction("REFRESH_LIST");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mUpgradeMessageReceiver, intentFilter);

            // Requires the host activity to be SubHome; any failure here falls into the catch
            // below.
            if (!((SubHome) requireActivity()).checkForClickableOfButtons())
                ((SubHome) requireActivity()).leftScrollEnable();

            // With a detached dongle, no version request is sent: the file list loads directly,
            // file-list clicks are blocked, and createRadioButton later keeps only the dongle
            // image.
            if (PrefManager.getBooleanDefault("isDetachedDongle", CCDTDiagApp.getAppContext())) {
                ((SubHome) requireActivity()).leftScrollDisable();
                btn_fileDownload.setEnabled(false);
                btn_fileDownload.setClickable(false);

                new LoadUpgradeFiles(this).execute(); // load the files from storage list
                String dongleVersion = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                if (!dongleVersion.isEmpty()) {
                    lblDongle.setText("\t"+getResources().getString(R.string.dongleSoftware)+"\t:\t" + dongleVersion);
                    lblDongle.setVisibility(View.VISIBLE);
                }
                lblVersionSubTitle.setText("\t"+getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);
            }

            // Runs after registration, so events that arrive from now on are handled by the
            // receiver and the saved state covers the earlier ones.
            getUpdateStatusWhenAppResumes();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the dialog from the saved upgrade state after a pause. Every state except NONE and
     * GET_VERSION_DETAILS (a list request, not an upgrade) shows the progress dialog first, and
     * the matching handler below then sets its message and buttons.
     */
    private void getUpdateStatusWhenAppResumes() {
        if(AppConstant.upgradeStatus!= AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS)
            progressDialog.show();
        if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE)
            upgradeCompleted();
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.CANCELLED)
            upgradeCancelled(-1);
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.FILE_CORRUPTED)
            fileCorrupted();
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS)
            updatePacketsTransferStatus(packetTransferedBeforePause);
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RESPONSE_FAIL)
            responseFailure();
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS)
            updateVersionDetails();
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.ECU_PROGRESS)
            updateProgressPercentage();
        else if(AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NACK_RESPONSE)
            updateNACKDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialogs are closed so their windows are not leaked; getUpdateStatusWhenAppResumes
        // rebuilds the progress dialog on resume.
        if (cancelAlertDialog != null)
            cancelAlertDialog.dismiss();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
    }

    /**
     * Chooses the finish path by the extension of the selected file, for example "x.bin" gives
     * ".bin", the dongle path.
     */
    private void upgradeCompleted() {
        // NONE also lifts the block in onClick.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE; //Set to None to enable the progress dialog cancel button in next upgrade
        isExtractingStopped = false;
        String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        if (fileName == null)
            return;
        // Extension taken from the last dot, dot included; the comparison ignores case.
        String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        if (fileExtension.equalsIgnoreCase(".bin")) { //then it is a Dongle Image.Upgrade completed successfully
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            // Passing true makes the dialog's OK button restart the app.
            showUpdateCompleteAlertDialog(getActivity(),"Upgrade", getResources().getString(R.string.dongleUpgradeCompleted), R.drawable.info, true);
        } else if (fileExtension.equalsIgnoreCase(".c13")) {
            // For .c13, MCUFilecount 0 means the OS part has finished, so the dialog stays open
            // with a completion message. Any other count, including -1 and 1, ends the upgrade.
            if(AppConstant.MCUFilecount == 0) { // Mcu version files sent successfully
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferCompleted));
                progressDialog.show();
            } else {
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                showUpdateCompleteAlertDialog(getActivity(),"Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
            }
        }
        else {
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            showUpdateCompleteAlertDialog(getActivity(),"Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
        }
    }

    /**
     * ackVal 1 ends the upgrade and 15 keeps it running. Any other value, such as the -1 passed on
     * resume, only resets the cancel flag.
     */
    private void upgradeCancelled(int ackVal) {
        // Cleared for every ack value so the next press of Cancel can send a request again.
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;//Set to None to enable the progress dialog cancel button in next upgrade
        if (ackVal == 1) { //Positive Ack, Upgrade cancelled
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;//Set to None to enable the progress dialog cancel button in next upgrade
            progressDialog.dismiss();
            // Drops the loaded image and deletes the extracted file before the selected name is
            // cleared, because the path is built from that name.
            AppConstant.totalUpgradeImage = null;
            FileWrite.clearFile("/bin/download/" + PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()));
            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());
            btn_Upgrade.setEnabled(true);//Enabling the button here, to allow the user to select the different file without refreshing the list

        } else if (ackVal == 15) {//Negative Ack, Upgrade cancellation rejected
            // The cancel button is hidden because the device refused to stop; the dialog is shown
            // again to keep following progress.
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            progressDialog.show();
            AppUtility.showToastAtCenter(R.string.cancelRejected,"",Toast.LENGTH_SHORT,Gravity.CENTER);
        }
    }

    private void fileCorrupted() {
        Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.ecuFileCorrupted));//Message Dialog
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);//Enable the Okay button in the Messge Dialog
        progressDialog.dismiss();//dismiss the progress dialog, so, the message dialog will become visible
        // NONE stops onClick from blocking the buttons and stops resume from replaying the
        // failure.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * -1 is the start of transfer, 0 a data packet acknowledgement and 1 the end of transfer.
     * Other values only re-show the dialog. The value is kept for replay on resume.
     */
    private void updatePacketsTransferStatus(int packetVal) {
        if (packetVal == -1) { //Before Packet Transfer Status Ack Set the Message, Make CANCEL Button Visible
            progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
            progressDialog.setCancelable(false);
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

        } else if (packetVal == 0) {//Data Packet Transfer Status Ack. Set the Message with packet numbers, Make CANCEL Button Visible
            String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            // The 0 case reads AppConstant.totalUpgradeImage for the total. For example, with 40
            // packets sent out of 120 on an MCU app file, the message ends with "40 / 120".
            if (!fileName.isEmpty()) {
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                if (fileExtension.equalsIgnoreCase(".c13")) {
                    // MCUFilecount -1 matches neither branch, so a .c13 file keeps its previous
                    // message until the count is set.
                    if (AppConstant.MCUFilecount == 0) {//0 for Os file
                        progressDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                    }
                    if (AppConstant.MCUFilecount == 1) { //1 for App file
                        progressDialog.setMessage(getResources().getString(R.string.mcuAppPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                    }
                }
                else
                    progressDialog.setMessage(getResources().getString(R.string.packetsTransferringMsg) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
            }
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else if (packetVal == 1) {//After all Data Packet Transfer, Make CANCEL Button Invisible
            // Cancelling is no longer offered once every packet is out.
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            progressDialog.setMessage(getResources().getString(R.string.packetsTransferCompletesMsg));
        }
        // Saved before show so the same status can be replayed after a pause.
        packetTransferedBeforePause = packetVal;
        progressDialog.show();
    }

    /**
     * Handles the version response. It fills the labels from preferences and forms the second half
     * of the wait-dialog join.
     */
    private void updateVersionDetails() {
        if (!isExtractingStopped) {
            // The wait dialog closes only if the file list arrived first; otherwise the flag tells
            // processFiles to close it.
            if(gotOneResponse)
                fileExtractionProgressDialog.dismiss();
            gotOneResponse = true; //set this to true, so that the next thread donot unnecessary dismiss the progress dialog

            // Clears the previous selection so a finished or abandoned file name is not used
            // again.
            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());//Clear the selected file name
            String mcuVersion = PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext());
            if (!mcuVersion.isEmpty()) {
                lblMcuApp.setText("\t"+getResources().getString(R.string.mcuSoftwareApp) + "\t:\t" + mcuVersion);
                lblMcuApp.setVisibility(View.VISIBLE);
            }
            String vcmVersion = PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext());
            if (!vcmVersion.isEmpty()) {
                lblVcm.setVisibility(View.VISIBLE);
                lblVcm.setText("\t"+getResources().getString(R.string.vehicleSoftware) + "\t:\t" + vcmVersion);
            }

            String bmsVersion = PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext());
            if (!bmsVersion.isEmpty()) {
                lblBms.setVisibility(View.VISIBLE);
                lblBms.setText("\t"+getResources().getString(R.string.bmsSoftware) + "\t\t\t:\t" + bmsVersion);
            }
            // The dongle line and subtitle are shown only when at least one vehicle-side version
            // string is non-empty.
            if(!bmsVersion.isEmpty() || !vcmVersion.isEmpty() || !mcuVersion.isEmpty()) {
                String dongleVersion = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                if (!dongleVersion.isEmpty()) {
                    lblDongle.setText("\t"+getResources().getString(R.string.dongleSoftware)+"\t:\t" + dongleVersion);
                    lblDongle.setVisibility(View.VISIBLE);
                }
                lblVersionSubTitle.setText("\t"+getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);
            }
            // Upgrade is enabled once versions are in, whether or not any label was filled.
            btn_Upgrade.setEnabled(true); //enable upgrade btn with dongle version+ one more response

            // After an MCU component was flashed, the fresh version response triggers one NVM
            // write; the flag is cleared so later responses don't repeat it.
            if(isMCUComponentFlashed) {
                sendNVMRequest();
                isMCUComponentFlashed = false;
            }
        } else{
            btn_Upgrade.setEnabled(false);//On Stop, disable the upgrade button
            radioBtnGroup.removeAllViews();
        }
        // Set in both branches so a replay on resume does nothing more.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    private void responseFailure() {
        // A failure during an upgrade (any state other than NONE and GET_VERSION_DETAILS) is
        // reported as a failed upgrade. Otherwise it came from the list request, so only the
        // waiting dialogs close.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            cleanUpgradeProgress();
        } else { //Dismiss the progress dialog initiated in file download button click
            if (fileExtractionProgressDialog != null) {
                if (fileExtractionProgressDialog.isShowing())
                    fileExtractionProgressDialog.dismiss();
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            btn_Upgrade.setEnabled(true);
        }
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Shows the percentage stored in preferences, for example 42 gives the upgradePercentage text
     * followed by "42%". Cancelling is hidden at this stage.
     */
    private void updateProgressPercentage() {
        Context context = CCDTDiagApp.getAppContext();
        // getButton can return null when the dialog has not yet been shown, hence the check.
        if (progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE) != null)
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        int progressValue = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());
        progressDialog.setMessage(context.getResources().getString(R.string.upgradePercentage) + progressValue + "%");
        progressDialog.show();
    }

    /**
     * Codes 25, 26 and 28 go through sameVersionAvailable. The state then becomes
     * RECEIVED_HEADER_RESPONSE, which still allows cancelling, except after 25, which ends the
     * upgrade. Codes 35 and 37 end it too: they close the dialog and show the text stored for that
     * code. Other codes do nothing.
     */
    private void updateNACKDetails() {
        // -1 means no NACK is pending, for example on resume after it was already handled.
        if(nackVal == -1)
            return;
        switch (nackVal) {
            case 25:
            case 26:
            case 28:
                AppConstant.upgradeStatus = nackVal == 25 ? AppConstant.UPGRADE_STATE.NONE : AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;
                sameVersionAvailable(nackVal);
                break;
            case 35:
            case 37:
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                progressDialog.dismiss();
                // The text is looked up under "Download Image" with the code as its key, for
                // example "35".
                String reason = AppUtility.SettingsKeyValue("Download Image", "" + nackVal);
                Dialog.createMessageDialog(getActivity(), reason);
                break;
        }
    }

    /**
     * Builds a one-item write request (value 1 with its data-type label). It marks ResponseFor as
     * "Upgrade" and sends it with the stored session ID and an empty payload.
     */
    private void sendNVMRequest() {
        ArrayList<Object> nvmDataset = new ArrayList<>();
        ArrayList<Object> nvmDataType = new ArrayList<>();

        nvmDataset.add(1);
        nvmDataType.add("VCM NV Memory Write");
        PrefManager.setStringDefaults("ResponseFor", "Upgrade", CCDTDiagApp.getAppContext());
        // The count argument is the dataset size, here 1.
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0,
                nvmDataset.size(), nvmDataType, nvmDataset, new byte[0], "", "");

    }

    private final BroadcastReceiver mUpgradeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an action are ignored.
            if (intent == null || intent.getAction() == null)
                return;

            switch (intent.getAction()) {
                case "VersionsID":
                    updateVersionDetails();
                    break;
                case "DOWNLOAD_IMAGE_STATUS":
                    // A missing extra gives -1, the initial transfer message.
                    updatePacketsTransferStatus(intent.getIntExtra("packetTransferStatus", -1));
                    break;
                case "UPGRADE_COMPLETE_COMMAND_ID":
                    upgradeCompleted();
                    break;
                case "UPGRADE_CANCEL_COMMAND_ID":
                    // A missing extra gives -1, which upgradeCancelled treats as neither accepted
                    // nor rejected.
                    upgradeCancelled(intent.getIntExtra("cancelAckRes", -1));
                    break;
                case "FILE_CORRUPTED":
                    fileCorrupted();
                    break;
                case "ResponseFailure":
                    responseFailure();
                    // After a failure, side scrolling is enabled again unless the host activity
                    // reports its buttons as blocked.
                    if (!((SubHome) getActivity()).checkForClickableOfButtons())
                        ((SubHome) getActivity()).leftScrollEnable();

                    break;
                case "CAR_STATUS_UI_UPDATE":
                    // A vehicle status change closes all dialogs and resets the list. If it is the
                    // first broadcast after a file-list click and the VCM is off, the car-type
                    // prompt opens.
                    if (fileExtractionProgressDialog != null)
                        fileExtractionProgressDialog.dismiss();
                    if (progressDialog != null) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    btn_Upgrade.setEnabled(false);
                    clearAllUIComponents();

                    if (isClicked && !AppConstant.VCM_STATUS_ON) {
                        selectCarTypeAsVcmNotFound();
                    }
                    break;
                case "NACKResponse":
                    updateNACKDetails();
                    break;
                case "ECU_PROGRESS":
                    updateProgressPercentage();
                    break;
                case "REFRESH_LIST":
                    // Runs the full file-list flow again.
                    actionOnFileListClick();
                    break;
            }
            // Cleared after every action, related or not.
            isClicked = false;
        }
    };

    /**
     * Sets the failure text and makes the cancel button visible again before dismissing, so the
     * next showing of the dialog starts with Cancel available.
     */
    private void cleanUpgradeProgress() {
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        btn_Upgrade.setEnabled(true);//Enabling the button here, to allow the user to select the different file without refreshing the list
        progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }

    /**
     * 28 keeps the dialog open with Cancel hidden, 25 ends the upgrade and allows a new selection,
     * and any other code (26 here) just re-shows the dialog.
     */
    private void sameVersionAvailable(int nackResponse) {
        if (nackResponse == 28) {
            if (progressDialog != null) {
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.setMessage(getResources().getString(R.string.imageAlreadyExists));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else if (nackResponse == 25) {
            Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.sameImageExists));
            if (progressDialog != null) {
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
            btn_Upgrade.setEnabled(true);
        } else {
            if (progressDialog != null)
                progressDialog.show();
        }
        // Cleared so the same code is not handled again on resume.
        nackVal = -1;
    }

    /**
     * Label texts are emptied, but only the subtitle is hidden; the other labels keep their
     * visibility.
     */
    private void clearAllUIComponents() {
        radioBtnGroup.removeAllViews();
        lblVcm.setText("");
        lblDongle.setText("");
        lblBms.setText("");
        lblMcuApp.setText("");
        lblVersionSubTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Scans the app's persisted URI grants and returns true for the first entry that the == check
     * pairs with uri and that allows writing. It returns false if the list is empty or nothing
     * passes.
     */
    private boolean checkStoragePermissions(Uri uri) {
        List<UriPermission> list = CCDTDiagApp.getAppContext().getContentResolver().getPersistedUriPermissions();
        for (int count = 0; count < list.size(); count++) {
            if (list.get(count).getUri() == uri) {
                if (list.get(count).isWritePermission())
                    return true;
            }
        }
        return false;
    }

    private void actionOnFileListClick() {
        // Resets both join flags before the two requests start, so neither result sees the state
        // of a previous listing.
        clearAllUIComponents();
        AppConstant.versonCheckPopUpShowed = false;
        isExtractingStopped = false;//Reset the stop flag
        gotOneResponse = false;
        fileExtractionProgressDialog = new ProgressDialog(getActivity());//Progress bar till the response came for version details
        fileExtractionProgressDialog.setCancelable(false);
        fileExtractionProgressDialog.setMessage(getResources().getString(R.string.wait));
        // Cancel does not stop the requests; it only sets the stop flag so their results are
        // dropped when they arrive.
        fileExtractionProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            isExtractingStopped = true;//Set the stop flag to true, to stop extracting file
            clearAllUIComponents();
        });
        fileExtractionProgressDialog.show();
        // Set before sending so responseFailure treats a failure as a listing error, and onClick
        // still accepts clicks.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
        // Subscribes for "VersionsID"; the reply reaches updateVersionDetails through the
        // receiver.
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());// Request service for Versions information Response

        // Runs in parallel with the version request; its result comes back through processFiles.
        new LoadUpgradeFiles(this).execute(); // load the files from storage list
    }

    @Override
    public void onClick(View v) {
        // While an upgrade runs (any state other than NONE or GET_VERSION_DETAILS) both buttons
        // only show a toast.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            AppUtility.showToastAtCenter(R.string.ecuUpgradeProgressMsg, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_fileDownload) {//Retrieve the BIN files from SD Card
            isClicked = true;
            // Without VCM status, the user first picks a car type, and that dialog's OK button
            // loads the files.
            if(AppConstant.VCM_STATUS_ON)
                actionOnFileListClick();
            else
                selectCarTypeAsVcmNotFound();
        }
        else if (id == R.id.btn_Upgrade) { //File to read from Specified Path through the radio Button selection button
            try {
                // Shared upgrade counters and the packet builder are reset before every attempt,
                // so nothing from a previous run leaks into this one.
                AppConstant.MCUFilecount = -1;
                isMCUComponentFlashed = false;
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE; //Reset the upgrade status flag
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                AppConstant.ccdtPacket = new CCDTPackets();
                AppConstant.packetnumber = 0;
                PrefManager.setIntDefaults("progressPercentageValue", 0, CCDTDiagApp.getAppContext());
                // -1 means no radio button has been checked since the list was built.
                if (clickedItemIndex == -1)
                    AppUtility.showToastAtCenter(R.string.noFileSelected,"",Toast.LENGTH_SHORT,Gravity.CENTER);
                else {
                    // Child index and id are the same, so the checked id locates the button.
                    final RadioButton radioButton = (RadioButton) radioBtnGroup.getChildAt(clickedItemIndex);
                    boolean isUpgFromEnggFolder = false;
                    String fileName;
                    String releaseFileName = radioButton.getText().toString();
                    // The display tag is turned back into the stored file name prefix.
                    if(releaseFileName.contains(AppConstant.DongleUpdate_Tag))
                        releaseFileName = releaseFileName.replace(AppConstant.DongleUpdate_Tag,"Ccdt");
                    // Engineering files are unzipped from a URI location; other files are unzipped
                    // from the download folder after the vehicle tag is replaced by "_".
                    if(releaseFileName.contains(AppConstant.EnggFile_Tag)) {
                        releaseFileName = releaseFileName.replace(AppConstant.EnggFile_Tag, "");
                        isUpgFromEnggFolder = true;
                        fileName = StorageUtil.unzipFromUriAndRetFileName(releaseFileName);
                        PrefManager.setStringDefaults("selectedUpgradeFile", fileName, CCDTDiagApp.getAppContext());
                    }
                    else {
                        releaseFileName = releaseFileName.replace(AppConstant.vehicleTag,"_");
                        fileName = FileWrite.unzipAndReturnFileName("/bin/download/", "/bin/download/" + releaseFileName);
                        PrefManager.setStringDefaults("selectedUpgradeFile", fileName, CCDTDiagApp.getAppContext());
                    }
                    // A null name means unzipping gave no file, so the upgrade stops here.
                    if(PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()) == null){
                        AppUtility.showToastAtCenter(R.string.UpgradeEnggFileNotfound,"",Toast.LENGTH_SHORT,Gravity.CENTER);
                        return;
                    }

                    if(releaseFileName.isEmpty())
                        return;
                    // The extension is removed, for example "name.zip" becomes "name", before the
                    // MCU and FLA checks.
                    releaseFileName = releaseFileName.substring(0,releaseFileName.lastIndexOf("."));

                    if(AppConstant.CARTYPE.equals("FLA") && releaseFileName.contains("[FLA]")){
                        releaseFileName = releaseFileName.replace("[FLA]","");
                    }
                    // On FLA cars an MCU file needs an extra confirmation. The copies are made
                    // because the lambda needs effectively final values.
                    if(AppConstant.CARTYPE.equals("FLA") && releaseFileName.contains("MCU")){
                        String finalFileName = releaseFileName;
                        boolean finalIsUpgFromEnggFolder = isUpgFromEnggFolder;
                        new CCDTAlertDialog(getActivity()).builder()
                                .setTitle(getResources().getString(R.string.warning))
                                .setMessage(getResources().getString(R.string.mcuUpgradeWarning))
                                .setNegativeBtnText(getResources().getString(R.string.cancel))
                                .setPositiveBtnBackground(R.color.red)
                                .setPositiveBtnText(getResources().getString(R.string.ok))
                                .isCancellable(false)
                                .setTitlebgcolor(R.color.red)
                                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                                .OnPositiveClicked(view -> {
                                    checkEnggFile(finalFileName, finalIsUpgFromEnggFolder);
                                })
                                .OnNegativeClicked(view -> {
                                }).build();
                    }else {
                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;//Reset the Cancel flag
                        checkEnggFile(releaseFileName, isUpgFromEnggFolder);
                    }

                }
            }  catch (Exception e) {
                e.printStackTrace();
                // Errors are also written to the app's log file, since the printed stack trace is
                // easy to miss.
                FileWrite.Log(new byte[0], "Log File", "Subscribe", "upgrade error" + e.getMessage(), CCDTDiagApp.getAppContext());
            }
        }
    }

    private void sendCancelReq() {
        // Set before the request is sent, so the "don't cancel" button in cancelAction leaves it
        // untouched.
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED; //Set the flag to cancel the upgrade
        //Send the Cancel Request Command
        RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.UPGRADE_CANCEL_COMMAND_ID, "", 0);
        AppUtility.sendRequestToService(getContext());
    }

    private void checkEnggFile(String releaseFileName, boolean isUpgFromEnggFolder) {
        // Engineering files need one more yes before the upgrade starts; No leaves everything as
        // it is.
        if(isUpgFromEnggFolder){
            new CCDTAlertDialog(getActivity()).builder()
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.enggFileSelectedWarning))
                    .setNegativeBtnText(getResources().getString(R.string.no))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.yes))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(view -> {
                        startUpgrade(releaseFileName);
                    })
                    .OnNegativeClicked(view -> {
                    }).build();
        }else{
            startUpgrade(releaseFileName);
        }
    }
    private void startUpgrade(String fileName) {
        if (fileName == null)
            return;
        // Back must not close the dialog, because Cancel is the only way to stop.
        progressDialog.setCancelable(false);//Cancel the progress Dialog when click on the backkey should not dismiss the dailog
        progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
        // Shown before getButton is used, since the buttons exist only once the dialog has been
        // shown.
        progressDialog.show(); //Show progress
        progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);//To change the visiblility of the cancel button if it is hidden in previous actions
        // Replacing the listener keeps the dialog open when Cancel is tapped. The 500 ms debounce
        // ignores a second tap, for example taps at 1000 and 1300 ms open only one confirmation.
        progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mPrevClickTime < 500){
                return;
            }
            mPrevClickTime = SystemClock.elapsedRealtime();
            cancelAction();
        });
        AppConstant.Response_Minor_Seq = 0;// Set dymanic to zero in start upgrade.
        // The file name check ignores case, so "MCU" and "mcu" both take the MCU path, which
        // parses the image first.
        if (AppUtility.containsIgnoreCase(fileName, "mcu")) {
            OnMCUFileSelect(); // MCU Upgrade
        } else {
            RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
            AppUtility.sendRequestToService(getContext());//Call to send Command request data by intent service
        }
    }

    private void OnMCUFileSelect() {
        try {
            // Drops the parts of any previous MCU file.
            if (AppConstant.mcuSelectedFiles.size() > 0)
                AppConstant.mcuSelectedFiles.clear();

            String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            // Only non-JSON files are split into their parts; for a JSON name the list stays
            // empty.
            if (!fileName.contains(".json"))
                AppConstant.mcuSelectedFiles = C13Parser.DeFragment("/bin/download/" + fileName);
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        } catch (Exception e) {
            // If parsing fails, no start command is sent; the dialog closes and a toast reports
            // it.
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            AppUtility.showToastAtCenter(R.string.defragmentIssue, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    // Cancel Dialog is shown when the BTN_CANCEL is clicked
    private void cancelAction() {
        // Asks for confirmation. Cancelling is sent only in states NONE, INITIATED,
        // RECEIVED_HEADER_RESPONSE and DOWNLOAD_IMAGE_STATUS; in any later state the cancel button
        // is hidden and a toast is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getResources().getString(R.string.upgradeCancelTitle));
        builder.setMessage(getResources().getString(R.string.upgradeCancelConfirmation));
        //NegativeButton - Action to send request to cancel the upgradation
        builder.setNegativeButton(getResources().getString(R.string.upgradeCancel), (dialog, which) -> {
            dialog.dismiss();
            if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.INITIATED && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS) {
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);//To make the CANCEL button invisible when the already upgrade starts
                // The progress dialog is shown again because the confirmation dialog replaced it
                // on screen.
                progressDialog.show();//To make the progress dialog visible when all the packets are transferred
                AppUtility.showToastAtCenter(R.string.upgradeAlreadyStarted,"",Toast.LENGTH_SHORT,Gravity.CENTER);
            } else {
                sendCancelReq();
            }
        });
        //PositiveButton - Action to cancell the cancelrequest in the progress dialog
        builder.setPositiveButton(getResources().getString(R.string.upgradeCancelNot), (dialog, whichButton) -> {
            // Declining does not undo a cancel request that was already sent.
            if (!AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REQUESTED)) //Dont set the status to none, Cancel Request already initiated
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);//Enable Cancel button on the progress bar
            progressDialog.show();
        });

        // Kept so onPause can close it.
        cancelAlertDialog = builder.show();
    }

    //Create radio buttons depending upon the fileList
    private void createRadioButton(List<String> fileList) {
        // With a detached dongle, the list is cut down to the first name containing "dongle". If
        // there is none, the list is left as it is. The break is needed because the list changes
        // inside the for-each loop.
        if (PrefManager.getBooleanDefault("isDetachedDongle", CCDTDiagApp.getAppContext())){
            for(String dongleFile : fileList){
                if(!dongleFile.contains("dongle"))
                    continue;
                fileList.clear();
                fileList.add(dongleFile);
                break;
            }
        }

        // Reset because old positions don't match the new list.
        clickedItemIndex = -1; // reset clicked position
        RadioButton[] radioButtons = new RadioButton[fileList.size()];
        radioBtnGroup.setOrientation(RadioGroup.VERTICAL);
        for (int count = 0; count < fileList.size(); count++) {
            radioButtons[count] = new RadioButton(getContext());
            radioButtons[count].setTextColor(requireContext().getResources().getColor(R.color.white));
           /* Setting the color for the radio button. Since, the version is greater than 21, we can directly use the tint list in the code*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                radioButtons[count].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white)));//Set the Tint Color
            radioButtons[count].setHighlightColor(getResources().getColor(R.color.white));
            radioButtons[count].setText(fileList.get(count));
            radioButtons[count].setTextSize(14);
            // The id is the position, which the checked-change listener relies on.
            radioButtons[count].setId(count);
            radioBtnGroup.addView(radioButtons[count]);
        }
        radioBtnGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is the position set above, so it indexes radioButtons directly.
            clickedItemIndex = checkedId;
            radioButtons[clickedItemIndex].setChecked(true);//Make radio button checked by default
        });
    }

    public void selectCarTypeAsVcmNotFound() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(getResources().getString(R.string.selectCarType));
            // Each tap writes AppConstant.CARTYPE at once; the default check is on item 0.
            builder.setSingleChoiceItems(new String[]{"LG Gen1 Lithium", "AC-FLA", "Vanguard Lithium Golf","LG Gen2 Lithium","Vanguard Lithium Consumer", "Utility Lithium","CRU -Lead Acid"}, 0, (dialog, which) -> {
                switch (which) {
                    //If 0 then, LG Gen1 Lithium => Lion Golf Car is selected
                    case 0:
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                        break;
                    //If 1 then, FLA => Golf Car is selected
                    case 1:
                        AppConstant.CARTYPE = AppConstant.FLAGolf;
                        break;
                    case 2:
                        AppConstant.CARTYPE = AppConstant.Tabasco;
                        break;
                        //If 3 then, LG Gen2 Lithium => Lion Golf N2
                    case 3:
                        AppConstant.CARTYPE = AppConstant.LionGolfN2;
                        break;
                    case 4:
                        AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
                        break;
                    case 5:
                        AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
                        break;
                    case 6:
                        AppConstant.CARTYPE = AppConstant.CRU_LA;
                        break;
                }

            });

            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                try {
                    dialog.dismiss();
                    int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition(); // get selected
                    // Position -1 or 0 falls back to the first car type, because with no tap
                    // CARTYPE would otherwise keep its old value.
                    if (pos == -1 || pos == 0) {
                        // default will be lion
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                    }
                    // Inside the lambda, this is the fragment, so LoadUpgradeFiles reports back to
                    // processFiles.
                    new LoadUpgradeFiles(this).execute(); // load the files from storage list
                    if (!((SubHome) requireActivity()).checkForClickableOfButtons())
                        ((SubHome) requireActivity()).leftScrollEnable();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            // The button is styled in the show listener because getButton returns it only once the
            // dialog is shown.
            alertDialog.setOnShowListener(dialogInterface -> {

                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setBackground(getResources().getDrawable(R.drawable.alert_button));
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateCompleteAlertDialog(Activity activity, String title, String message, int iconID, boolean isDongleUpgrade) {
        try {
            // A completion dialog is built only when none is pending, so repeated completion
            // events (for example a replay on resume) don't stack dialogs.
            if (upgradeCompleteDialog == null) {
                upgradeCompleteDialog = new CCDTAlertDialog(getActivity());
                upgradeCompleteDialog.builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeBtnText("")
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(iconID, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(view -> {
                            upgradeCompleteDialog = null;
                            // After a dongle upgrade, MainActivity is restarted on a cleared task
                            // and the process exits.
                            if(isDongleUpgrade){
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                activity.finish();
                                Runtime.getRuntime().exit(0);
                            }
                            else {
                                // Otherwise a new request sequence starts. State
                                // GET_VERSION_DETAILS passes the onClick guard, so the simulated
                                // click refreshes the list and versions.
                                AppConstant.Request_Major_Seq++;
                                AppConstant.upgradeStatus= AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
                                btn_fileDownload.callOnClick();//Refresh the list
                            }
                        })
                        .OnNegativeClicked(view -> {
                        }).build();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
