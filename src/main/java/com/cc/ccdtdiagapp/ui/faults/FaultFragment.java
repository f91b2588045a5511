/*
 * Shows one page of fault data (all faults, faults since reset, snapshots or active faults) as a
 * table in a RecyclerView, and runs a fault-data download and share through floating buttons.
 * onCreateView reads the page title and number from the arguments, sizes the header columns for
 * that title, and registers a failure receiver that stays until onDestroyView. The data receiver
 * is registered in onResume and removed in onPause, so list updates only arrive while the page is
 * visible. Incoming lists either replace dataList, which the adapter displays, or are gathered
 * page by page in dataAllList until fault set 5. A download starts in onClick, reports progress
 * through the progress dialog, and records its state in FileWrite.downloadStatus so onResume can
 * finish one that ended while paused.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.CCDTProgressDialog;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.CCDTProgressBar;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class FaultFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, CCDTProgressDialog.ProgressDialogListener {

    /**
     * Header cells whose weights setColumnPerPage sets per page; they and the panel also send
     * clicks to onClick, which acts on none of them.
     */
    private TextView ecu, dtc, desc, countTotal, sinceReset, severity;
    private String title, homePage;
    /**
     * The list handed to the adapter; it is final and only changed in place, followed by
     * notifyDataSetChanged, so the adapter and this field stay the same object.
     */
    private final ArrayList<FaultDataModel> dataList = new ArrayList<>();
    /**
     * Gathers paged results across broadcasts until fault set 5 arrives, then is emptied so the
     * next request starts from nothing.
     */
    private final ArrayList<FaultDataModel> dataAllList = new ArrayList<>();
    private FaultPageAdapter faultPageAdapter;
    private CCDTProgressBar mCCDTProgressBar;
    private RecyclerView recyclerView;
    private LinearLayout panel;
    /**
     * Parsed from the "pageNo" argument and passed on to the share page by loadFragment.
     */
    private int page;
    private FloatingActionButton floatingActionButton, fabShare, fabDownload;
    /**
     * True while the fab menu is expanded; because the field outlives the view, initFabButtons
     * replays it when the view is rebuilt.
     */
    private boolean isRotate = false;
    /**
     * Set only when this page starts a download; progress and outcome broadcasts skip the dialog
     * updates while it is null.
     */
    private CCDTProgressDialog downloadDialog;
    /**
     * Non-null while a completion dialog exists that neither of its buttons has closed;
     * showDownloadCompleteDialog builds a new one only when this is null.
     */
    private CCDTAlertDialog faultDownloadCompleteDialog;
    private static final String TAG = "FaultFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faults, container, false);
        recyclerView = view.findViewById(R.id.listallRecycler);
        ecu = view.findViewById(R.id.ecu);
        dtc = view.findViewById(R.id.dtccode);
        desc = view.findViewById(R.id.description);
        countTotal = view.findViewById(R.id.counttotal);
        sinceReset = view.findViewById(R.id.countreset);
        severity = view.findViewById(R.id.severity);
        panel = view.findViewById(R.id.rowPanel);

        ecu.setOnClickListener(this);
        dtc.setOnClickListener(this);
        desc.setOnClickListener(this);
        countTotal.setOnClickListener(this);
        sinceReset.setOnClickListener(this);
        severity.setOnClickListener(this);
        panel.setOnClickListener(this);

        initFabButtons(view);

        // The arguments must carry "title" and a numeric "pageNo"; Integer.parseInt throws
        // NumberFormatException on a non-numeric string.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            String page_no = args.getString("pageNo");
            setColumnPerPage(page_no, title);
            page = Integer.parseInt(page_no);
            homePage = args.getString("pageName");
        }

        // Runs after the title is read because the adapter is built with it.
        initRecyclerViewForListAllFaults();
        // dataList is a field and survives view recreation, so rows from a previous view are
        // dropped here.
        clearFaultList();
        // hideProgressBar nulls this field, so the spinner is shown at most once per created view,
        // not on every resume.
        mCCDTProgressBar = CCDTProgressBar.getInstance();

        // Registered for the whole view lifetime, unlike the data receiver, so failures hide the
        // spinner even while the page is paused.
        IntentFilter intentFilterFailure = new IntentFilter();
        intentFilterFailure.addAction("ResponseFailure");
        intentFilterFailure.addAction("CAR_STATUS_UI_UPDATE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mFaultsFailureResponseReceiver, intentFilterFailure);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause; broadcasts sent while paused are lost, apart from
        // the download outcome, which survives through the static downloadStatus.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAULTLIST_ALL_COMMAND_ID");
        intentFilter.addAction("FAULTLIST_SINCE_RESET_COMMAND_ID");
        intentFilter.addAction("FAULT_SNAPSHOT_LIST_COMMAND_ID");
        intentFilter.addAction("ActiveFault");
        intentFilter.addAction("FAULT_LIST_EMPTY");
        intentFilter.addAction("Faults_ClearFaults");
        intentFilter.addAction("Faults_ClearFaultCounts");
        intentFilter.addAction("FAULT_DOWNLOAD_COMMAND_ID");
        intentFilter.addAction("FAULT_DOWNLOAD_PROGRESS_COMMAND_ID");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mFaultsMessageReceiver, intentFilter);

        // Skipped while the share page is open, which also covers returning from it.
        if (mCCDTProgressBar != null && !AppConstant.isSharePageOpened) {
            mCCDTProgressBar.showProgress(requireParentFragment().getActivity());
        }

        // A one-shot static flag: the spinner is hidden and the flag consumed so the next resume
        // behaves normally.
        if (ContainerFragment.isContainerResumed) {
            hideProgressBar();
            ContainerFragment.isContainerResumed = false;
        }

        // downloadStatus is static and outlives this fragment, so it catches a download that ended
        // while the page was paused. FAILED is reset to NONE here. SUCCESS stays until a button on
        // the completion dialog resets it. The progress dialog is the shared instance, so a page
        // that did not start the download (another tab, a recreated page) closes it too.
        if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.SUCCESS || FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.FAILED) {

            if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.SUCCESS) {
                CCDTProgressDialog.getInstance().setMessage("Downloaded data successfully");
                showDownloadCompleteDialog();
            } else if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.FAILED) {
                CCDTProgressDialog.getInstance().setMessage("Data Download Unsuccessful");
                FileWrite.deleteFaultsFile();
                FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
            }
            CCDTProgressDialog.getInstance().hideProgress();
            // The Active page asks for active faults again with AppConstant.PERIODICITY after a
            // download finishes.
            if (title.equals("Active"))
                CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the data receiver is removed here; the failure receiver stays until onDestroyView.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mFaultsMessageReceiver);
    }

    private void initFabButtons(View view) {
        floatingActionButton = view.findViewById(R.id.fabplus);
        floatingActionButton.setOnClickListener(this);
        fabShare = view.findViewById(R.id.fabshare);
        fabShare.setOnClickListener(this);
        fabDownload = view.findViewById(R.id.fabdownload);
        fabDownload.setOnClickListener(this);

        Dialog.init(fabShare);
        Dialog.init(fabDownload);

        // Restores the expanded menu after the view is rebuilt; isRotate is flipped by the call,
        // so it is passed as the toggle to reach.
        if (isRotate) {
            expandAndCollapseMenuIcon();
        }
    }

    private void expandAndCollapseMenuIcon() {
        // Dialog.rotateFab receives the requested state and its return value becomes the stored
        // state, which then chooses whether both child buttons are shown or hidden.
        isRotate = Dialog.rotateFab(floatingActionButton, !isRotate);
        if (isRotate) {
            Dialog.showIn(fabDownload);
            Dialog.showIn(fabShare);
        } else {
            Dialog.showOut(fabDownload);
            Dialog.showOut(fabShare);
        }
    }

    private void initRecyclerViewForListAllFaults() {
        // On failure the error is logged and faultPageAdapter stays null; every later notify
        // checks for null before calling it.
        try {
            LinearLayoutManager mLayoutManager;
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            faultPageAdapter = new FaultPageAdapter(dataList, title, getActivity());
            recyclerView.setAdapter(faultPageAdapter);
        } catch (Exception e) {
            Log.e(TAG, "ListAllFaultUpdate -->" + e);
        }
    }

    /**
     * A null list leaves the display unchanged. A non-null list replaces the contents, so the
     * items are copied into dataList. The adapter is notified either way, so an empty list also
     * empties the shown rows.
     */
    private void updateNewFaultList(ArrayList<FaultDataModel> fault) {
        if (fault != null) {
            if (dataList.size() > 0) {
                dataList.clear();
            }
            dataList.addAll(fault);
            if (faultPageAdapter != null) {
                faultPageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each page is appended to dataAllList and the whole gathered list is copied into dataList, so
     * the rows grow as pages arrive. Example: five sets of 10 faults show 10, 20, 30, 40, then 50
     * rows; at set 5 dataAllList is emptied and the spinner hidden. A missing "faultSet" extra
     * reads as 0, so the spinner stays up.
     */
    private void updateAllFaultList(ArrayList<FaultDataModel> fault, int faultSet) {
        if (fault != null) {
            dataAllList.addAll(fault);
            updateNewFaultList(dataAllList);
            // fault set 5 closes the accumulated list
            if (faultSet == 5) {
                clearFaultAllList();
                hideProgressBar();
            }
        }
    }

    /**
     * Idempotent for the spinner, since the field is nulled after the first hide, but every call
     * re-enables left scrolling. The parent fragment must exist and its activity must be a
     * SubHome, or the cast throws.
     */
    private void hideProgressBar() {
        try {
            if (mCCDTProgressBar != null) {
                mCCDTProgressBar.hideProgress();
                mCCDTProgressBar = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((SubHome) requireParentFragment()
                .requireActivity()).leftScrollEnable();
    }

    /**
     * Emptying dataList in place keeps the adapter's list object; the notify clears the shown
     * rows.
     */
    private void clearFaultList() {
        if (dataList.size() > 0)
            dataList.clear();

        if (faultPageAdapter != null) {
            faultPageAdapter.notifyDataSetChanged();
        }
    }

    private void clearFaultAllList() {
        dataAllList.clear();
    }

    /**
     * The weights of each layout add up to the sum set on the panel: Snap Shot 1+1=2, List
     * 0.75+0.25+2.5+1+1+0.5=6, Active 0.8+0.4+2.4+0.4=4. A weight of 0 collapses a column. Any
     * other title hides the header row.
     */
    private void setColumnPerPage(String page_no, String pageTitle) {
        panel.setVisibility(View.VISIBLE);
        switch (pageTitle) {
            case "Snap Shot":
                ecu.setLayoutParams(setParams(ecu, 1));
                dtc.setLayoutParams(setParams(dtc, 1));
                desc.setLayoutParams(setParams(desc, 0));
                countTotal.setLayoutParams(setParams(countTotal, 0));
                sinceReset.setLayoutParams(setParams(sinceReset, 0));
                severity.setLayoutParams(setParams(severity, 0));
                // Snapshot pages reuse the first two header cells for the snapshot id and logged
                // time.
                ecu.setText(CCDTDiagApp.getAppContext().getString(R.string.snapshotId));
                dtc.setText(getContext().getString(R.string.loggedTime));
                panel.setWeightSum(2);
                break;
            case "List All":
            case "List Reset":
                ecu.setLayoutParams(setParams(ecu, 0.75f));
                dtc.setLayoutParams(setParams(dtc, 0.25f));
                desc.setLayoutParams(setParams(desc, 2.5f));
                countTotal.setLayoutParams(setParams(countTotal, 1));
                sinceReset.setLayoutParams(setParams(sinceReset, 1));
                severity.setLayoutParams(setParams(severity, 0.5f));
                panel.setWeightSum(6);
                break;
            case "Active":
                ecu.setLayoutParams(setParams(ecu, 0.8f));
                dtc.setLayoutParams(setParams(dtc, 0.4f));
                desc.setLayoutParams(setParams(desc, 2.4f));
                countTotal.setLayoutParams(setParams(countTotal, 0));
                sinceReset.setLayoutParams(setParams(sinceReset, 0));
                severity.setLayoutParams(setParams(severity, 0.4f));
                panel.setWeightSum(4);
                break;
            default:
                panel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Changes the view's current LayoutParams in place and returns the same object, so the parent
     * of each header cell must be a LinearLayout for the cast to hold.
     */
    private LinearLayout.LayoutParams setParams(TextView textView, float value) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.weight = value;
        return params;
    }

    /**
     * Does nothing when there is no parent fragment; a parent of another type fails the cast.
     */
    private void setCurrentFragment(int position) {
        ContainerFragment containerFragment = ((ContainerFragment) getParentFragment());
        if (containerFragment != null) {
            containerFragment.setCurrentFragment(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabplus:
                expandAndCollapseMenuIcon();
                break;
            case R.id.fabdownload:
                // The stored dongle and VCM versions gate the download; the alert is shown only
                // when both comparisons return 2, otherwise the download starts.
                String currentDongleVersion = PrefManager.getStringDefault("DongleVersion", (requireActivity()).getApplicationContext());
                String currentVCMVersion = PrefManager.getStringDefault("VCMVersion", (getActivity()).getApplicationContext());
                // Reset before every attempt so a cancel from an earlier download does not carry
                // over.
                PrefManager.setStringDefaults("cancelClicked", "false", CCDTDiagApp.getAppContext());

                if (AppUtility.VersionCompare(currentDongleVersion, "1.2.2") == 2
                        && AppUtility.VersionCompare(currentVCMVersion, "01.02.00") == 2) {
                    AlertDialog.Builder alertschemaBuilder = new AlertDialog.Builder(getActivity());
                    alertschemaBuilder.setMessage("Feature requires Dongle SW version 1.2.2 or above and VCM version 1.2.0 or above. Use UPGRADE screen to update Dongle\n");
                    alertschemaBuilder.setNegativeButton("Ok", (dialog, which) -> {
                        dialog.cancel();
                    });
                    AlertDialog alert = alertschemaBuilder.create();
                    alert.show();
                } else {
                    // Both static result lists are emptied from the last index down before a new
                    // download, so removal never shifts the items not yet removed.
                    for (int index = FileWrite.faultsListDownloaded.size() - 1; index >= 0; index--)
                        FileWrite.faultsListDownloaded.remove(index);
                    for (int index = FileWrite.snapshotListDownloaded.size() - 1; index >= 0; index--)
                        FileWrite.snapshotListDownloaded.remove(index);
                    PrefManager.setStringDefaults("ResponseFor", "Fault_Attribute_Download", (getActivity()).getApplicationContext());
                    // The dialog is shown and this page set as its listener before the request is
                    // sent, so progress broadcasts find downloadDialog already set and cancels
                    // reach OnClicked.
                    downloadDialog = CCDTProgressDialog.getInstance();
                    downloadDialog.setOnClickListener(this);
                    // The maximum of 152 matches the last message id that
                    // displayProgressForDownload treats as the end of the snapshot stage.
                    downloadDialog.showProgress(getContext(), "Downloading Fault Data...", 152, "Do you want really cancel the Download? ", "Download Cancel?");
                    RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID, "Fault_Attribute_Download", 0);
                    AppUtility.sendRequestToService(getContext());
                    // Marked STARTED after the request is sent; onResume acts only once it becomes
                    // SUCCESS or FAILED.
                    FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.STARTED;
                }
                break;
            case R.id.fabshare:
                Fragment fragment = new ShareFileFragment();
                // The share page replaces the activity-level container and is added to the back
                // stack, so Back returns here.
                loadFragment(fragment, R.id.frameLayoutHead, "share_fault", true);
                break;
        }
    }

    /**
     * Maps the message id to a stage: below 136 the faults stage, 136 faults done, 152 snapshots
     * done, and any other value above 136 the snapshot stage. The 152 test has to come before the
     * greater-than test; for example 140 gives "Downloading Snapshot Details".
     */
    private void displayProgressForDownload(int msgId, int missedId) {
        if (downloadDialog == null) {
            return;
        }
        if (msgId < 136) {
            downloadDialog.setMessage("Downloading Faults Details");
        } else if (msgId == 136) {
            downloadDialog.setMessage("Completed Downloading Faults Details");
        } else if (msgId == 152) {
            downloadDialog.setMessage("Completed Downloading Snapshot Details");
        } else if (msgId > 136) {
            downloadDialog.setMessage("Downloading Snapshot Details");
        }
    }

    /**
     * The share target is filesDir/faultData/ plus the name of
     * FileWrite.currentFaultDataDownloadFile; if that file is null, getName throws and the error
     * is only logged.
     */
    private void showDownloadCompleteDialog() {
        try {
            File current = FileWrite.currentFaultDataDownloadFile;
            String url;
            url = "/faultData/" + current.getName();
            File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), url);
            // Guards against stacking a second dialog when both the receiver and onResume report
            // the same success.
            if (faultDownloadCompleteDialog == null) {
                faultDownloadCompleteDialog = new CCDTAlertDialog(getActivity());
                faultDownloadCompleteDialog
                        .builder()
                        .setTitle(getResources().getString(R.string.completed_download))
                        .setMessage(current.getName())
                        .setNegativeBtnText(getResources().getString(R.string.share))
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(true)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(R.drawable.doc, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(view -> {
                            // Both buttons return the download state to NONE and clear the field,
                            // so the next completion builds a new dialog.
                            FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                            faultDownloadCompleteDialog = null;
                        })
                        .OnNegativeClicked(view -> {
                            FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                            Context context = CCDTDiagApp.getAppContext();
                            try {
                                // Sharing needs both the file on disk and an internet connection;
                                // either missing gives a centred toast instead.
                                if (file.exists()) {
                                    if (InternetUtility.checkInternetConnection(context)) {
                                        // Sent as application/json through the share intent.
                                        InternetUtility.callShareIntent(requireActivity(), file, "application/json");
                                    } else
                                        AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                } else
                                    AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            faultDownloadCompleteDialog = null;
                        }).build();

            }
        } catch (Exception e) {
            Log.e("CCDT :: ", "Dialog Class Exception -->" + e);
        }
    }

    /**
     * Progress dialog callback; closed=true is handled as a cancelled download, so the partial
     * file is deleted, a toast shown, and the Active page requests active faults again with 2.
     */
    @Override
    public void OnClicked(boolean closed) {
        if (closed) {
            FileWrite.deleteFaultsFile();
            Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.download_not_success), Toast.LENGTH_SHORT).show();
            if (title.equals("Active"))
                CCDTReqAndResUtilities.setRequestParametersForActiveFaults(2, getContext());
        }
    }

    private void loadFragment(Fragment fragment, int layout, String tag, boolean ifBackStack) {
        Bundle args;
        args = new Bundle();
        // The share page receives its origin, the home page name and page number through these
        // arguments.
        args.putString("shared_from", "fault");
        args.putString("homepage", homePage);
        args.putInt("page", page);
        fragment.setArguments(args);

        // Uses the activity's fragment manager, not the parent's child manager, so the share page
        // covers the whole head frame.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(layout, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (ifBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private final BroadcastReceiver mFaultsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // intent.getAction must be non-null; Objects.requireNonNull throws otherwise.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "FAULTLIST_ALL_COMMAND_ID":
                    int faultSet = intent.getIntExtra("faultSet", 0);
                    // The extra is cast unchecked to a list of FaultDataModel; a null list ends
                    // the paged load by hiding the spinner.
                    ArrayList<FaultDataModel> faultAll = (ArrayList<FaultDataModel>) intent.getSerializableExtra("faultAllResponseBytes");
                    if (faultAll != null) {
                        updateAllFaultList(faultAll, faultSet);
                    } else {
                        hideProgressBar();
                    }
                    break;
                case "FAULTLIST_SINCE_RESET_COMMAND_ID":
                    int resetFaultSet = intent.getIntExtra("faultSet", 0);
                    ArrayList<FaultDataModel> faultsListSinceReset = (ArrayList<FaultDataModel>) intent.getSerializableExtra("faultSinceResetResponseBytes");
                    if (faultsListSinceReset != null) {
                        updateAllFaultList(faultsListSinceReset, resetFaultSet);
                    } else {
                        hideProgressBar();
                    }
                    break;
                case "FAULT_SNAPSHOT_LIST_COMMAND_ID":
                    // A null snapshot list leaves the rows unchanged, but the spinner is hidden
                    // regardless.
                    ArrayList<FaultDataModel> snapshotList = (ArrayList<FaultDataModel>) intent.getSerializableExtra("snapshotListResponseBytes");
                    updateNewFaultList(snapshotList);
                    hideProgressBar();
                    break;
                case "ActiveFault":
                    ArrayList<FaultDataModel> active = (ArrayList<FaultDataModel>) intent.getSerializableExtra("activeResponseBytes");
                    // A null or empty active list empties the table instead of keeping old rows.
                    if (active != null && active.size() > 0) {
                        updateNewFaultList(active);
                    } else {
                        clearFaultList();
                        if (faultPageAdapter != null) {
                            faultPageAdapter.notifyDataSetChanged();
                        }

                        // containsPeriod must be present on empty results, as requireNonNull
                        // throws otherwise; only "No" shows the toast.
                        switch (Objects.requireNonNull(intent.getStringExtra("containsPeriod"))) {
                            case "No":
                                Toast.makeText(context, "No Active Faults", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    // Hidden after every active result, whether or not it had rows.
                    hideProgressBar();
                    break;
                case "FAULT_LIST_EMPTY":
                    hideProgressBar();
                    AppUtility.showToastAtCenter(R.string.faultNotFound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    break;
                case "Faults_ClearFaults":
                case "Faults_ClearFaultCounts":
                    // After clearing faults or counts the container switches to position 0 and
                    // this page's rows are emptied.
                    setCurrentFragment(0);
                    clearFaultList();
                    break;
                case "FAULT_DOWNLOAD_PROGRESS_COMMAND_ID":
                    // Progress marks the download STARTED even on pages without a dialog, keeping
                    // the state current for every page.
                    FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.STARTED;
                    int msgId = intent.getIntExtra("progressVal", 0);
                    if (downloadDialog != null) {
                        displayProgressForDownload(msgId, intent.getIntExtra("missedId", 0));
                        (downloadDialog).updateProgress(msgId);
                    }
                    break;
                case "FAULT_DOWNLOAD_COMMAND_ID":
                    // Only the page holding downloadDialog shows the outcome; any other page skips
                    // straight to the Active re-request below.
                    if (downloadDialog != null) {
                        boolean result = intent.getBooleanExtra("isDownloaded", false);
                        if (result) {
                            (downloadDialog).setMessage("Downloaded data successfully");
                            showDownloadCompleteDialog();
                        } else {
                            (downloadDialog).setMessage("Data Download Unsuccessful");
                            // A failed download removes the partial file and resets the state at
                            // once, while success waits for a button on the completion dialog.
                            FileWrite.deleteFaultsFile();
                            FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                        }
                        (downloadDialog).hideProgress();
                    }
                    // After any outcome the Active page requests active faults again with
                    // AppConstant.PERIODICITY.
                    if (title.equals("Active"))
                        CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getContext());
                    break;
            }
        }
    };

    private final BroadcastReceiver mFaultsFailureResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case "ResponseFailure":
                case "CAR_STATUS_UI_UPDATE":
                    // A failed response or a car status update ends the wait, so the spinner is
                    // hidden for both.
                    hideProgressBar();
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so a rebuilt view does not leave a second
        // failure receiver registered.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mFaultsFailureResponseReceiver);
    }
}
